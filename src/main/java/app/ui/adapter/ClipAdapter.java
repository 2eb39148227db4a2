/*
 * Shows clips as rows with thumbnail, author, time, length, size and a transfer status, and lets
 * the user pick clips in a numbered order. Clips are either Uploadable items without an author or
 * contributions with one. The order is held in the base class's per-position state: picked rows
 * carry group numbers 1, 2, 3 and so on in the order chosen. removeState keeps those numbers
 * contiguous, getSelectedTransfers reads them back in order, and moveDownloadedClips appends
 * accessible unpicked clips. Binding reads selectionMode, indicatorPadding and longClickEnabled,
 * so these should be set before rows are bound.
 */
package app.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.feelmatic.trial.R;
import com.weldavia.archive.Contribution;
import com.weldavia.archive.Feelm;
import com.weldavia.archive.Record;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Cut;
import com.weldavia.shared.client.transfer.AbstractTransferrer;
import com.weldavia.shared.client.transfer.Transfer;
import com.weldavia.shared.client.transfer.TransferRequest;
import com.weldavia.shared.client.transfer.Upload;
import com.weldavia.shared.client.transfer.Uploadable;
import com.weldavia.util.GlideUtils;

import app.index.UserIndex;
import app.log.Log2;
import app.audio.FeatureFlags;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import app.media.MediaUtil;
import app.util2.FormatUtil;

import java.util.ArrayList;
import java.util.List;

public class ClipAdapter extends SwipeableAdapter<TransferRequest, ClipAdapter.ClipHolder> {

    /**
     * Length in milliseconds of the thumbnail padding animation in animateCounter.
     */
    private static long animDuration = 150L;

    /**
     * Read only when an idle upload that is not a Record has a local file. If canShowActions
     * holds, the upload is marked not uploaded; otherwise it stays ready.
     */
    private Feelm feelm;
    private boolean selectionMode;
    /**
     * Top and right inset in pixels given to the thumbnail of a picked row. A value of 0 also
     * makes animateCounter toggle at once, with no animation.
     */
    private int indicatorPadding = 0;
    /**
     * When true, a long press on the play button outside selection mode switches to selection mode
     * and picks that row.
     */
    private boolean longClickEnabled = false;

    public ClipAdapter(List<TransferRequest> list, ChipSelection.ChipSelectionListener chipSelectionListener) {
        super(list, chipSelectionListener);
    }

    /**
     * The removed row's group is read before the base call. Every row with a higher group then
     * moves down by one, so the numbers stay 1 to n without gaps. Example: rows hold 1, 2 and 3;
     * clearing the row with 2 leaves 1 alone and turns 3 into 2.
     */
    @Override
    public void removeState(int position) {
        int groupNumber = getState(position);
        super.removeState(position);
        int itemCount = getItemCount();
        for (int j = 0; j < itemCount; j++) {
            int group = getState(j);
            if (group > groupNumber) {
                group--;
                setState(j, group);
            }
        }
        logStates();
    }

    /**
     * Runs only with ChipSelection.debug on. It logs every stored state entry, then the row
     * indexes in group order, found by the same search for 1, 2, and so on that
     * getSelectedTransfers uses.
     */
    @Override
    public void logStates() {
        if (ChipSelection.debug) {
            for (int i = 0; i < states.size(); i++) {
                int k = states.keyAt(i);
                Log2.debug("AdapterClips", "State " + k + " " + states.get(k, defaultPosition));
            }
            int itemCount = getItemCount();
            for (int i = 0; i < itemCount; i++) {
                for (int j = 0; j < itemCount; j++) {
                    if (getState(j) == i + 1) {
                        Log2.debug("AdapterClips", "add " + j);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_clip;
    }

    @Override
    protected ClipHolder createViewHolder(View itemView) {
        return new ClipHolder(itemView);
    }

    /**
     * Gives every unpicked row whose clip is reachable on the device a new number after the
     * current highest group, in list order. Example: with a highest group of 2 and accessible
     * unpicked rows 0 and 4, row 0 gets 3 and row 4 gets 4.
     */
    public void moveDownloadedClips(Context context) {
        int groupNumber = getMaxGroup() + 1;
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if (getState(i) == defaultPosition) {
                if (MediaUtil.isAccessible(context, ((TransferRequest) items.get(i)).getUri())) {
                    setState(i, groupNumber);
                    groupNumber++;
                }
            }
        }
        logStates();
    }

    /**
     * Builds the list in group order: for each number from 1 to itemCount it scans all rows for
     * the one holding that number. A number no row holds is skipped. The nested scan costs item
     * count squared.
     */
    public List<TransferRequest> getSelectedTransfers() {
        List<TransferRequest> requests = new ArrayList<>();
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            for (int j = 0; j < itemCount; j++) {
                if (getState(j) == i + 1) {
                    TransferRequest transfer = getItem(j);
                    requests.add(transfer);
                    break;
                }
            }
        }
        return requests;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setFeelm(Feelm feelm) {
        this.feelm = feelm;
    }

    public void setLongClickEnabled(boolean longClickEnabled) {
        this.longClickEnabled = longClickEnabled;
    }

    /**
     * Does not rebind anything. Clearing runs before moving, so when both flags are set the
     * accessible clips are numbered after whatever group remains.
     */
    public void setSelectionMode(Context context, boolean selectionMode, boolean resetPositions, boolean moveDownloadedClips) {
        this.selectionMode = selectionMode;
        if (resetPositions) {
            clearStates();
        }
        if (moveDownloadedClips) {
            moveDownloadedClips(context);
        }
    }

    public void setIndicatorPadding(int indicatorPadding) {
        this.indicatorPadding = indicatorPadding;
    }

    /**
     * Only the more button gets the shared listener in the constructor. The play button's
     * listeners are set on each bind because they depend on selectionMode.
     */
    public class ClipHolder extends ChipSelection.EffectItem<TransferRequest> {

        private final TextView userNameView;
        private final ImageView userPictureView;
        private final TextView sizeView;
        private final TextView timeView;
        private final TextView durationView;
        private final TextView statusView;
        private final ProgressBar progressBar;
        private final ImageView thumbnailView;
        private final ImageView tagsView;
        private final View playButton;
        private final ImageButton moreButton;
        private final ImageView typeView;
        private final TextView counterView;

        private ClipHolder(View itemView) {
            super(itemView);
            userNameView = (TextView) itemView.findViewById(R.id.text_username);
            userPictureView = (ImageView) itemView.findViewById(R.id.user_picture);
            timeView = (TextView) itemView.findViewById(R.id.text_time);
            statusView = (TextView) itemView.findViewById(R.id.text_status);
            sizeView = (TextView) itemView.findViewById(R.id.text_size);
            durationView = (TextView) itemView.findViewById(R.id.text_duration);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            thumbnailView = (ImageView) itemView.findViewById(R.id.picture);
            tagsView = (ImageView) itemView.findViewById(R.id.image_tags);
            playButton = itemView.findViewById(R.id.button_play);
            moreButton = (ImageButton) itemView.findViewById(R.id.button_more);
            typeView = (ImageView) itemView.findViewById(R.id.image_type);
            counterView = (TextView) itemView.findViewById(R.id.text_counter);
            setClickListener(moreButton, listener);
        }

        @Override
        public void bindData(TransferRequest item) {
            bindTransfer((TransferRequest) item);
        }

        /**
         * Holders are recycled, so every view is set or reset here. statusText starts as ready and
         * is replaced by the status branches below, and each of those branches assigns
         * statusColor.
         */
        public void bindTransfer(TransferRequest transfer) {
            Context context = itemView.getContext();
            String statusText = context.getString(R.string.ready);
            int statusColor;
            long time;
            long duration;
            long size;
            String userName;
            String userPicture;
            String uri = transfer.getUri();
            boolean upload = transfer instanceof Uploadable;
            boolean transferred = transfer.isTransferred();
            // localFile is taken from the clip's own uri before the contribution branch may
            // replace uri with a server thumbnail address, so it reflects the device copy, not the
            // thumbnail.
            boolean localFile = MediaUtil.isAccessible(context, uri);
            int group = getState(getPosition());
            // A positive group means the row is picked. Its number is shown in the counter and the
            // thumbnail is inset by indicatorPadding to make room for it.
            boolean groupValid = group > 0;
            String groupName = groupValid ? String.valueOf(group) : "";
            counterView.setText(groupName);
            counterView.setSelected(groupValid);
            int padding = groupValid ? indicatorPadding : 0;
            thumbnailView.setPadding(0, padding, padding, 0);
            // Progress and tags start hidden, and only the branches below show them.
            progressBar.setVisibility(View.GONE);
            tagsView.setVisibility(View.GONE);
            moreButton.setVisibility(selectionMode ? View.INVISIBLE : View.VISIBLE);
            if (upload) {
                Uploadable uploadable = (Uploadable) transfer;
                time = uploadable.getTime();
                duration = uploadable.getDuration();
                size = uploadable.getSize();
                userName = null;
                userPicture = null;
                // Records with at least one chapter show the tags icon.
                if (transfer instanceof Record) {
                    Record record = (Record) transfer;
                    if (record.getChapters() != null && record.getChapters().size() > 0) {
                        tagsView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Anything not Uploadable is cast to Contribution and read as a Cut, and its user
                // falls back to the current user.
                Cut clip = (Contribution) transfer;
                time = clip.getTime();
                Contact user = clip.getUser();
                if (user == null) {
                    user = UserIndex.getInstance().getCurrentUser();
                }
                userName = user.getName();
                userPicture = user.getPicture();
                duration = clip.getDuration();
                size = clip.getSize();
                // Without a local copy, the thumbnail comes from the file server: the explicit
                // thumbnail path when there is one, otherwise, for poster clips, the file name of
                // the clip URL. In any other case uri is left unchanged.
                if (!MediaUtil.isAccessible(context, uri)) {
                    if (clip.getThumbnail() != null) {
                        uri = FeatureFlags.ServerUrls.fileBaseUrl + clip.getThumbnail();
                    } else if (clip.isPoster()) {
                        uri = FeatureFlags.ServerUrls.fileBaseUrl + FormatUtil.getFileName(clip.getUrl());
                    }
                }
            }
            // The type icon is only updated under this flag. When the flag is off, the view keeps
            // whatever image it already had.
            if (FeatureFlags.TimingFlags.cacheFlag) {
                boolean image = MediaUtil.isImageFile(context, uri);
                typeView.setImageResource(image ? R.drawable.ic_md_image_outline_grey_20dp : R.drawable.ic_play_box_outline_grey_20dp);
            }
            // If the load fails, the video drawable is shown instead.
            Glide.with(itemView.getContext()).load(uri)
                    .error(R.drawable.video)
                    .into(thumbnailView);
            // Uploads have no user, so the name is GONE while the picture is only INVISIBLE, which
            // keeps its space in the layout.
            if (userName != null) {
                userNameView.setText(userName);
                userNameView.setVisibility(View.VISIBLE);
                GlideUtils.loadPicture(FeatureFlags.ServerUrls.pictureBaseUrl, userPicture, userPictureView);
                userPictureView.setVisibility(View.VISIBLE);
            } else {
                userNameView.setVisibility(View.GONE);
                userPictureView.setVisibility(View.INVISIBLE);
            }
            timeView.setText(DateUtils.formatDateTime(context, time,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
            // Duration is in milliseconds but formatElapsedTime takes seconds. Example: 95000
            // becomes 95 and shows as 1:35. A duration of zero shows nothing.
            durationView.setText(duration != 0 ? DateUtils.formatElapsedTime(duration / 1000) : "");
            sizeView.setText(FormatUtil.formatSize(size, true));
            // Status order of precedence: a parent transfer decides first, then the local and
            // remote checks; finished transfers just show uploaded or downloaded.
            if (!transferred) {
                Transfer parent = transfer.getParent();
                if (parent != null) {
                    int state = parent.getState();
                    int innerState = parent.getInnerState();
                    statusText = AbstractTransferrer.getNotificationMessage(context, state, innerState, parent.getMessage());
                    // The color follows the parent's state code. Only state 1 with inner state 11
                    // shows the progress bar, and, for uploads, a percentage.
                    switch (state) {
                        case 1:
                            if (innerState == 11) {
                                progressBar.setVisibility(View.VISIBLE);
                                if (parent instanceof Upload) {
                                    Upload up1 = (Upload) parent;
                                    long offset = up1.getOffset();
                                    long totalSize = up1.getTotalSize();
                                    // The percentage appears only once some bytes are sent and the
                                    // total is non-zero. The float division keeps the fraction
                                    // from truncating to 0. Example: offset 512 of 2048 gives 0.25
                                    // * 100, shown as 25%.
                                    if (offset > 0 && totalSize != 0) {
                                        statusText += " " + (int) ((float) offset / totalSize * 100) + "%";
                                    }
                                }
                            }
                            statusColor = R.color.color_secondary_dark;
                            break;
                        case 2:
                            statusColor = R.color.color_secondary_light;
                            break;
                        case 4:
                            statusColor = R.color.color_accent;
                            break;
                        default:
                            statusColor = R.color.color_track_speech;
                            break;
                    }
                    Log2.debug("AdapterClips", statusText + " " + state + " " + innerState);
                } else {
                    // Idle upload: a missing local file reads invalid. A Record while compression
                    // is disabled stays ready. Any other upload stays ready unless feelm is set
                    // and can show actions, in which case it reads not uploaded.
                    if (upload) {
                        if (!localFile) {
                            statusText = context.getString(R.string.invalid);
                            statusColor = R.color.color_accent;
                        } else if (transfer instanceof Record
                                ? !FeatureFlags.TimingFlags.compressEnabled
                                : !(feelm != null && feelm.canShowActions())) {
                            statusColor = R.color.color_track_speech;
                        } else {
                            statusText = context.getString(R.string.not_uploaded);
                            statusColor = R.color.color_secondary_dark;
                        }
                    } else {
                        // Idle download: without a local copy, the play button gets a dimmed
                        // background and the row reads not downloaded.
                        if (!localFile) {
                            statusText = context.getString(R.string.not_downloaded);
                            playButton.setBackgroundResource(R.color.color_black_20);
                            statusColor = R.color.color_secondary_dark;
                        } else {
                            statusColor = R.color.color_track_speech;
                        }
                    }
                }
            } else {
                statusText = upload ? context.getString(R.string.uploaded) : context.getString(R.string.downloaded);
                statusColor = R.color.color_track_speech;
            }
            statusView.setTextColor(ContextCompat.getColor(context, statusColor));
            statusView.setText(statusText);
            // The counter shows only in selection mode and only for clips on the device, which are
            // exactly the rows a tap can toggle.
            counterView.setVisibility(selectionMode && localFile ? View.VISIBLE : View.GONE);
            // Listeners are reassigned on every bind because the holder may last have been bound
            // in the other mode. In selection mode the long-press handler is cleared and a tap
            // toggles the row's number.
            if (selectionMode) {
                playButton.setOnLongClickListener(null);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log2.debug("AdapterClips", "onClick");
                        if (localFile) {
                            animateCounter(getPosition());
                        }
                    }
                });
            } else {
                // Outside selection mode taps go to the shared listener. With long clicks enabled,
                // a long press enters selection mode, clearing all numbers, and then picks this
                // row if its file is local.
                setClickListener(playButton, listener);
                if (longClickEnabled) {
                    playButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Log2.debug("AdapterClips", "onLongClick");
                            int position = getPosition();
                            setSelectionMode(itemView.getContext(), true, true, false);
                            if (localFile) {
                                animateCounter(position);
                            }
                            return true;
                        }
                    });
                }
            }
        }

        /**
         * Toggles the row's number. An unpicked row gets one more than the highest group; a picked
         * row loses its number through removeState, which renumbers the rest. The listener is then
         * told, with the counter's view id and the position.
         */
        private void animateCounter(final int position) {
            // With no padding set, the toggle happens at once. Otherwise it waits for the padding
            // animation to finish.
            if (indicatorPadding == 0) {
                if (getState(position) == defaultPosition) {
                    setState(position, getMaxGroup() + 1);
                } else {
                    removeState(position);
                }
                listener.onItemAction(this, R.id.text_counter, position);
            } else {
                // Animates the inset from its current value to the other one: an unpicked row
                // grows from 0 to indicatorPadding, and a picked row shrinks back to 0.
                int padding1 = getState(position) == defaultPosition ? 0 : indicatorPadding;
                int padding2 = getState(position) == defaultPosition ? indicatorPadding : 0;
                ValueAnimator valueAnimator = ValueAnimator.ofInt(padding1, padding2);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int value = (Integer) animator.getAnimatedValue();
                        thumbnailView.setPadding(0, value, value, 0);
                    }
                });
                // The state is read again when the animation ends, so the toggle acts on the row's
                // state at that moment rather than at the start.
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (getState(position) == defaultPosition) {
                            setState(position, getMaxGroup() + 1);
                        } else {
                            removeState(position);
                        }
                        listener.onItemAction(ClipHolder.this, R.id.text_counter, position);
                    }
                });
                valueAnimator.setDuration(animDuration);
                valueAnimator.start();
            }
        }
    }
}
