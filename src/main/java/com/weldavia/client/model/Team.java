/*
 * Team identity made of an id, a name and an optional organizer flag. toString yields only the
 * name.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

@Keep
public class Team {
    @Keep
    protected long id;
    @Keep
    protected String name;
    @Keep
    private Integer organizer;
    public Team(long id, String name) {
        this.id = id;
        this.name = name;
    }
    public long getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    /**
     * A null organizer, or any value other than 1, counts as not organizer.
     */
    public boolean isOrganizer() {
        return this.organizer != null && this.organizer == 1;
    }

    /**
     * A null team or a null name here throws. withStatus additionally requires equal organizer
     * flags.
     */
    public boolean isSame(Team team, boolean withStatus) {
        boolean same = this.id == team.id && this.name.equals(team.name);
        if (!same || !withStatus) {
            return same;
        }
        return this.isOrganizer() == team.isOrganizer();
    }

    @Override
    public String toString() {
        return this.name;
    }
}
