/*
 * Holds a user's profile details plus two nested parts: Counters with a friend count and Relations
 * with friendship and leader states. Fields are package-private, so Contact, in the same package,
 * reads and writes counters and relations directly. The init methods create these nested parts,
 * whose values start at zero.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

import java.util.List;

public class Profile {
    /**
     * Boxed, so birthday and gender can be null when unset.
     */
    @Keep Long birthday;
    @Keep Counters counters;
    @Keep String description;
    @Keep String firstName;
    @Keep Integer gender;
    @Keep List<Integer> interests;
    @Keep String lastName;
    @Keep String nick;
    @Keep Profile.Relations relations;
    @Keep List<Team> teams;

    public Long getBirthday() {
        return this.birthday;
    }

    public Counters getCounters() {
        return this.counters;
    }

    public String getDescription() {
        return this.description;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public Integer getGender() {
        return this.gender;
    }

    /**
     * Replaces any existing counters with a fresh one at friends 0; Contact calls this only when
     * counters is null.
     */
    public void initCounters() {
        this.counters = new Counters();
    }

    /**
     * A fresh Relations starts with friendship and leader at 0, which is NONE.
     */
    public void initRelations() {
        this.relations = new Relations();
    }

    public List getInterests() {
        return this.interests;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getNick() {
        return this.nick;
    }

    public Profile.Relations getRelations() {
        return this.relations;
    }

    public List getTeams() {
        return this.teams;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public void setInterests(List interests) {
        this.interests = interests;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public static class Counters {
        @Keep public int friends;
    }

    /**
     * friendship and leader each hold one of these codes: NONE 0, ACTIVE 1, PENDING 2, BLOCKED 3.
     */
    public static class Relations {
        public static int ACTIVE = 1;
        public static int BLOCKED = 3;
        public static int NONE = 0;
        public static int PENDING = 2;
        @Keep public int friendship;
        @Keep public int leader;
    }
}
