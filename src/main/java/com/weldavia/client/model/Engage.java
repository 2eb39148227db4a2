/*
 * Records one engagement: status, an inverse direction value, the contact, one team and a list of
 * teams, along with a network and time. It meets TransferStorage by exposing its numeric id as a
 * string and saving itself through the EngageIndex singleton. isSameAs compares two records by
 * status, direction, contact identity and teams, and copyFrom takes over those same fields from
 * another record while keeping this one's id, network and time.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

import app.index.EngageIndex;

import com.weldavia.shared.client.transfer.TransferStorage;

import java.util.ArrayList;
import java.util.List;

public class Engage implements TransferStorage {
    @Keep private long id;
    @Keep private Network network;
    @Keep private int status;
    @Keep private Team team;
    @Keep private List<Team> teams;
    @Keep private Contact user;
    @Keep private int inverse;
    @Keep private long time;

    /**
     * Assigns references, so afterwards both records share the same Team, Contact and teams list
     * objects.
     */
    public void copyFrom(Engage engage) {
        this.status = engage.status;
        this.team = engage.team;
        this.user = engage.user;
        this.teams = engage.teams;
        this.inverse = engage.inverse;
    }

    @Override
    public String getId() {
        return String.valueOf(this.id);
    }

    public long getTime() {
        return this.time;
    }

    public Network getNetwork() {
        return this.network;
    }

    public long getNumericId() {
        return this.id;
    }

    public int getStatus() {
        return this.status;
    }

    public Team getTeam() {
        return this.team;
    }

    public List getTeams() {
        return this.teams;
    }

    public Contact getUser() {
        return this.user;
    }

    /**
     * Two nulls are equal and one null is not; otherwise Team.isSame with false decides.
     */
    private boolean isTeamSame(Engage engage) {
        if (this.team == null && engage.team == null) {
            return true;
        }
        if (this.team == null || engage.team == null) {
            return false;
        }
        return this.team.isSame(engage.team, false);
    }

    /**
     * Order-insensitive check that each team in either list has a match in the other; counts are
     * not compared, so [A, A] and [A] count as the same.
     */
    private boolean isTeamsSame(Engage engage) {
        if (this.teams == null && engage.teams == null) {
            return true;
        }
        if (this.teams == null || engage.teams == null) {
            return false;
        }

        List left = new ArrayList(this.teams);
        List right = new ArrayList(engage.teams);

        for (Team t1 : this.teams) {
            boolean hasMatch = false;

            for (Team t2 : engage.teams) {
                if (t1.isSame(t2, false)) {
                    hasMatch = true;
                    break;
                }
            }

            if (!hasMatch) {
                return false;
            }
        }

        for (Team t1 : engage.teams) {
            boolean hasMatch = false;

            for (Team t2 : this.teams) {
                if (t1.isSame(t2, false)) {
                    hasMatch = true;
                    break;
                }
            }

            if (!hasMatch) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when inverse is 0.
     */
    public boolean isDirect() {
        return this.inverse == 0;
    }

    /**
     * Needs both records to have a user, since isSameIdentity is called on this one and reads the
     * other's name.
     */
    public boolean isSameAs(Engage engage) {
        return this.status == engage.status
                && this.inverse == engage.inverse
                && this.user.isSameIdentity(engage.user)
                && isTeamSame(engage)
                && isTeamsSame(engage);
    }

    @Override
    public void save() {
        EngageIndex.getInstance().saveItem(this);
    }

    /**
     * Status 1 with a team set appends that team to teams, creating the list if needed; calling it
     * again appends the team again.
     */
    public void setStatus(int status) {
        this.status = status;
        if (status == 1 && this.team != null) {
            if (this.teams == null) {
                this.teams = new ArrayList();
            }
            this.teams.add(this.team);
        }
    }
}
