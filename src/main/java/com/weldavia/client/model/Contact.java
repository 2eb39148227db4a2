/*
 * Represents another user: name, picture, uid and an optional Profile carrying relation states,
 * teams and counters. Every query reads through the profile with null checks, so a contact with no
 * profile or relations answers false or null instead of failing. The setters create the profile,
 * relations and counters on demand through the ensure helpers before writing to them.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

import java.util.Iterator;
import java.util.List;

public class Contact {
    @Keep protected String name;
    @Keep protected String picture;
    @Keep protected Profile profile;
    @Keep protected String uid;

    @Keep
    protected Contact() {}

    public String getName() {
        return this.name;
    }

    public String getPicture() {
        return this.picture;
    }

    public Profile getProfile() {
        return this.profile;
    }

    /**
     * Null when there is no profile.
     */
    public Profile.Relations getRelations() {
        return this.profile != null ? this.profile.relations : null;
    }

    public List getTeams() {
        return this.profile != null ? this.profile.teams : null;
    }

    public String getUid() {
        return this.uid;
    }

    /**
     * Linear scan comparing each team's numeric id; false when the profile or its team list is
     * absent.
     */
    public boolean hasTeam(long id) {
        List teams = getTeams();
        if (teams != null) {
            Iterator it = teams.iterator();
            while (it.hasNext()) {
                if (((Team) it.next()).getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when either relation is anything but NONE, so a pending or blocked friendship counts;
     * e.g. friendship PENDING with leader NONE gives true.
     */
    public boolean isConnected() {
        return this.profile != null
                && this.profile.relations != null
                && (this.profile.relations.leader != Profile.Relations.NONE
                        || this.profile.relations.friendship != Profile.Relations.NONE);
    }

    public boolean isFriend() {
        return this.profile != null
                && this.profile.relations != null
                && this.profile.relations.friendship == Profile.Relations.ACTIVE;
    }

    public boolean isFriendshipBlocked() {
        return this.profile != null
                && this.profile.relations != null
                && this.profile.relations.friendship == Profile.Relations.BLOCKED;
    }

    public boolean isFriendshipPending() {
        return this.profile != null
                && this.profile.relations != null
                && this.profile.relations.friendship == Profile.Relations.PENDING;
    }

    public boolean isLeader() {
        return this.profile != null
                && this.profile.relations != null
                && this.profile.relations.leader == Profile.Relations.ACTIVE;
    }

    /**
     * Compares names with equals, so this contact's name must be non-null, then compares pictures
     * with null-aware matching.
     */
    public boolean isSameIdentity(Contact contact) {
        return this.name.equals(contact.name) && isSamePicture(contact);
    }

    /**
     * Two null pictures match; one null and one set never match.
     */
    public boolean isSamePicture(Contact contact) {
        if (this.picture == null && contact.picture == null) return true;
        if (this.picture == null || contact.picture == null) return false;
        return this.picture.equals(contact.picture);
    }

    /**
     * The counter moves by +1 only for ACTIVE and by -1 for every other value; e.g. friends 5
     * followed by setFriendship(BLOCKED, true) leaves 4, and counters created fresh at zero would
     * go to -1.
     */
    public void setFriendship(int friendship, boolean updateCounters) {
        ensureRelations();
        this.profile.relations.friendship = friendship;
        if (updateCounters) {
            ensureCounters();
            this.profile.counters.friends += friendship == Profile.Relations.ACTIVE ? 1 : -1;
        }
    }

    /**
     * Also makes sure counters exist, but leaves their values unchanged.
     */
    public void setLeader(int leader) {
        ensureRelations();
        this.profile.relations.leader = leader;
        ensureCounters();
    }

    protected void ensureCounters() {
        // The profile has to exist before its counters can be checked; ensureRelations follows the
        // same order.
        ensureProfile();
        if (this.profile.getCounters() == null) {
            this.profile.initCounters();
        }
    }

    protected void ensureProfile() {
        if (this.profile == null) {
            this.profile = new Profile();
        }
    }

    protected void ensureRelations() {
        ensureProfile();
        if (this.profile.getRelations() == null) {
            this.profile.initRelations();
        }
    }

    /**
     * Adds one to friends, creating counters at zero first when they are missing.
     */
    public void incrementFriends(boolean excludeMe) {
        ensureCounters();
        this.profile.counters.friends++;
    }
}
