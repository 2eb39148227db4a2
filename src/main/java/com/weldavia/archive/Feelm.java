/*
 * Keeps a schedule locally together with its own recorded clips and the contributions received
 * from others, and gives both lists out as one transfer collection. Changing the schedule's
 * details goes through updateDetails, which cancels any pending close alarm and then sets a new
 * one for the new close time. Access checks compare timestamps with the open and close window and
 * look up the current user through UserIndex. Changes are written through FeelmIndex, which also
 * supplies the Context the alarm service needs.
 */
package com.weldavia.archive;

import android.content.Context;

import androidx.annotation.Keep;

import app.audio.FeatureFlags;
import app.index.FeelmIndex;
import app.index.UserIndex;

import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Cut;
import com.weldavia.client.model.Participant;
import com.weldavia.client.model.Schedule;
import com.weldavia.client.model.Team;
import com.weldavia.service.ScheduleFeelmService;
import com.weldavia.shared.client.transfer.TransferCollection;
import com.weldavia.shared.client.transfer.TransferStorage;

import java.util.ArrayList;
import java.util.List;

public class Feelm extends Schedule implements TransferStorage, TransferCollection {
    @Keep
    private List<Clip> clips;

    @Keep
    private List<Contribution> contributions;

    @Keep
    private Feelm() {

    }

    public Feelm(long id) {
        this.id = id;
    }

    public Feelm(String id, String title, String description, long startTime, long stopTime, Integer category, Team team, boolean contributable) {
        this.id = Long.parseLong(id);
        // The contributable flag is stored as code 0 or 3 in contributed.
        contributed = contributable ? 0 : 3;
        updateDetails(title, description, startTime, stopTime, category, team);
    }

    public void addClip(Clip clip) {
        if (this.clips == null) {
            this.clips = new ArrayList<>();
        }
        this.clips.add(clip);
        // Adding a clip saves at once; addContribution does not, so callers of createContribution
        // must save the result themselves.
        this.save();
    }

    public Contribution createContribution(Cut remote) {
        Contribution contribution = new Contribution(
                remote.getCid(),
                getId(),
                remote.getUrl(),
                remote.getSize(),
                remote.getWidth(),
                remote.getHeight(),
                remote.getDuration(),
                remote.getTime(),
                remote.isPoster(),
                remote.getThumbnail(),
                remote.getUser());
        addContribution(contribution);
        return contribution;
    }

    public void addContribution(Contribution contribution) {
        if (this.contributions == null) {
            this.contributions = new ArrayList<>();
        }
        this.contributions.add(contribution);
    }

    public void scheduleUpdate() {
        if (this.isContributable()) {
            // The alarm is cancelled only while the close time is still ahead, so there can still
            // be one to cancel.
            if (System.currentTimeMillis() < timeClose) {
                ScheduleFeelmService.cancel(getContext(), this);
            }
        }
    }

    public Clip findClip(String id) {
        if (this.clips != null) {
            String archived;
            for (Clip clip : this.clips) {
                archived = clip.getSessionId();
                // Clips are matched by session id, not by getId, and clips without a session are
                // skipped.
                if (archived != null && archived.equals(id)) {
                    return clip;
                }
            }
        }
        return null;
    }

    public Contribution findContribution(String id) {
        if (this.contributions != null) {
            for (Contribution contribution : this.contributions) {
                // id must not be null, since equals is called on it.
                if (id.equals(contribution.getId())){
                    return contribution;
                }
            }
        }
        return null;
    }

    public int getClipCount() {
        return clips != null ? clips.size() : 0;
    }

    public List getClips() {
        return clips;
    }

    public int getContributionCount() {
        return contributions != null ? contributions.size() : 0;
    }

    public List getContributions() {
        return contributions;
    }

    public int getHashId() {
        // Folds the long id into int range, for example 2147483650 gives 3; a negative id gives a
        // negative result.
        return (int) (id % Integer.MAX_VALUE);
    }

    public boolean canViewAt(long timestamp) {
        // Both bounds are exclusive, so a timestamp equal to timeOpen or timeClose is refused.
        if (timestamp > timeOpen && timestamp < timeClose) {
            if (isOwnedByMe()) {
                return true;
            }
            Participant participant = findMyParticipant();
            // If the current user is not the owner, access needs a participant entry with status
            // 1.
            return participant != null && participant.getStatus() == 1;
        }
        return false;
    }

    public boolean canShowActions() {
        return isContributable() && (FeatureFlags.TimingFlags.preloadEnabled || !isOwnedByMe());
    }

    @Override
    public boolean isOwnedByMe() {
        // A Feelm with no user is treated as belonging to the current user.
        if (user == null) {
            return true;
        } else {
            return UserIndex.getInstance().isCurrentUser(user.getUid());
        }
    }

    public void removeClip(Clip clip) {
        if (this.clips != null) {
            // Saves only when the clip was actually in the list.
            if (this.clips.remove(clip)) {
                save();
            }
        }
    }

    public void updateBasics(String title, String description, long timeOpen, long timeClose, Integer category) {
        updateDetails(title, description, timeOpen, timeClose, category, null);
    }

    @Override
    public List getTransfers() {
        List transfers = new ArrayList<>();
        if (this.clips != null) {
            // Clips come first, then contributions; the result is a new list, and it is empty when
            // neither list exists.
            transfers.addAll(clips);
        }
        if (this.contributions != null) {
            transfers.addAll(contributions);
        }
        return transfers;
    }

    public void copyFrom(Schedule remote) {
        updateDetails(remote.getTitle(),
                remote.getDescription(),
                remote.getTimeOpen(),
                remote.getTimeClose(),
                remote.getCategory(),
                remote.getTeam());
        // Fields that updateDetails does not cover are copied directly, and no save happens here.
        user = remote.getUser();
        participants = remote.getParticipants();
        contributed = remote.getContributed();
        iframe = remote.getIframe();
    }

    public boolean setParticipantStatus(String uid, int status) {
        if (participants != null) {
            for (Participant participant : participants) {
                Contact user = participant.getUser();
                // The first participant whose user uid matches is updated and saved; uid must not
                // be null.
                if (user != null && uid.equals(user.getUid())) {
                    participant.setStatus(status);
                    save();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public synchronized void save() {
        FeelmIndex.getInstance().saveItem(this);
    }

    private Context getContext() {
        return FeelmIndex.getInstance().getContext();
    }

    private void scheduleCloseAlarm() {
        // An alarm is set only for a contributable Feelm whose close time is still ahead.
        if (isContributable() && timeClose > System.currentTimeMillis()) {
            ScheduleFeelmService.schedule(getContext(), this);
        }
    }

    private void updateDetails(String title, String description, long timeOpen, long timeClose, Integer category, Team team) {
        // The old alarm is cancelled before timeClose changes, and a new one is set afterwards
        // from the new times, so at most the current close time has an alarm.
        scheduleUpdate();
        this.title = title;
        this.description = description;
        this.timeOpen = timeOpen;
        this.timeClose = timeClose;
        this.category = category;
        // updateBasics passes null here, so it also clears the team.
        this.team = team;
        scheduleCloseAlarm();
    }
}
