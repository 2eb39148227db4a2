/*
 * Describes a scheduled event with open and close times, an owner, a team and a participant list,
 * and answers questions about the current user's place in it. Ownership and membership are
 * resolved through the UserIndex singleton, and a null contact stands for the current user both as
 * owner and as participant. Time checks compare System.currentTimeMillis with timeOpen and
 * timeClose, so those fields are in milliseconds.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

import app.index.UserIndex;

import java.util.List;

public class Schedule {
    @Keep protected Integer category;
    @Keep protected String description;
    @Keep protected long id;
    @Keep protected Integer iframe;
    @Keep protected Integer contributed;
    @Keep protected List<Participant> participants;
    @Keep protected Team team;
    @Keep protected long timeClose;
    @Keep protected long timeOpen;
    @Keep protected String title;
    @Keep protected Contact user;

    protected Schedule() {}

    public Contact getUser() {
        return this.user;
    }

    /**
     * With no owner contact the current user's name is returned, which matches isOwnedByMe.
     */
    public String getOwnerName() {
        return this.user != null ? this.user.getName() : UserIndex.getInstance().getCurrentUserName();
    }

    public boolean isAccepted() {
        Participant me = findMyParticipant();
        return me != null && me.getStatus() == 1;
    }

    /**
     * Holds only before closing; a status-0 participant of a closed schedule is not pending.
     */
    public boolean isPending() {
        return !isClosed()
                && findMyParticipant() != null
                && findMyParticipant().getStatus() == 0;
    }

    /**
     * The owner counts as joined even without a participant entry.
     */
    public boolean isJoined() {
        return isOwnedByMe()
                || (findMyParticipant() != null && findMyParticipant().getStatus() == 1);
    }

    public boolean isDeclined() {
        return findMyParticipant() != null && findMyParticipant().getStatus() == 4;
    }

    /**
     * Strictly after timeClose. Example: with timeOpen 1000 and timeClose 2000, at 1000 and at
     * 2000 the schedule is neither open nor closed, from 1001 to 1999 it is open, and from 2001 it
     * is closed.
     */
    public boolean isClosed() {
        return System.currentTimeMillis() > this.timeClose;
    }

    public boolean isOpen() {
        long time = System.currentTimeMillis();
        return time > this.timeOpen && time < this.timeClose;
    }

    public boolean isOwnedByMe() {
        return this.user == null || UserIndex.getInstance().isCurrentUser(this.user.getUid());
    }

    /**
     * Null and 0 both mean no iframe.
     */
    public boolean hasIframe() {
        return this.iframe != null && this.iframe != 0;
    }

    /**
     * Milliseconds between opening and closing.
     */
    public long getDuration() {
        return this.timeClose - this.timeOpen;
    }

    public String getId() {
        return String.valueOf(this.id);
    }

    /**
     * Null or any value except 3 allows contribution.
     */
    public boolean isContributable() {
        return this.contributed == null || this.contributed != 3;
    }

    public Integer getCategory() {
        return this.category;
    }

    public Integer getContributed() {
        return this.contributed;
    }

    public String getDescription() {
        return this.description;
    }

    public Integer getIframe() {
        return this.iframe;
    }

    public long getNumericId() {
        return this.id;
    }

    /**
     * Returns the first participant whose contact uid equals userId, or whose contact is null when
     * userId is the current user; returns null for a missing or empty list.
     */
    public Participant findParticipant(String userId) {
        if (this.participants != null && this.participants.size() > 0) {
            for (Participant p : this.participants) {
                Contact pcon = p.getUser();

                if ((pcon != null && pcon.uid.equals(userId))
                        || (pcon == null && UserIndex.getInstance().isCurrentUser(userId))) {
                    return p;
                }
            }
        }
        return null;
    }

    public List getParticipants() {
        return this.participants;
    }

    /**
     * Returns the first participant with a null contact or the current user's uid, so list order
     * decides when several match; returns null when none does.
     */
    public Participant findMyParticipant() {
        if (this.participants != null && this.participants.size() > 0) {
            for (Participant p : this.participants) {
                Contact pcon = p.getUser();
                if (pcon == null || UserIndex.getInstance().isCurrentUser(pcon.getUid())) {
                    return p;
                }
            }
        }
        return null;
    }

    public Team getTeam() {
        return this.team;
    }

    public long getTimeClose() {
        return this.timeClose;
    }

    public long getTimeOpen() {
        return this.timeOpen;
    }

    public String getTitle() {
        return this.title;
    }
}
