/*
 * Shows a feed of videos, each with an inline player, title, date, description, tags, category
 * subtitle, team, play count and, optionally, the author. bindVideo fills the row and registers
 * the holder with the player as its playback callback. The callbacks then hide or show the header
 * and the duration, and onPrepared raises the play count in the shared item list and reports it to
 * the listener. The showUserInfo flag, fixed at construction, chooses between showing the author
 * row and, when warm start is on, a privacy icon on the more button for the viewer's own videos.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.audio.ConfigManager;
import app.audio.FeatureFlags;
import app.audio.PlanManager;
import app.audio.Personalizer;
import app.index.UserIndex;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import app.util2.MediaUiUtils;
import com.feelmatic.trial.R;
import com.weldavia.client.model.Category;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Video;
import com.weldavia.ui.ViewSurfacePlayer;
import com.weldavia.util.GlideUtils;

import java.util.List;

public class VideoAdapter extends SwipeableAdapter
{
    /**
     * Set only through the constructor; the two-argument constructor passes true.
     */
    private boolean showUserInfo;

    public VideoAdapter (List models, ChipSelection.ChipSelectionListener listener)
    {
        this(models, listener, true);
    }

    @Override
    protected VideoViewHolder createViewHolder (View v)
    {
        return new VideoViewHolder(v);
    }

    @Override
    protected int getItemLayout ()
    {
        return R.layout.item_video;
    }

    public VideoAdapter (List models, ChipSelection.ChipSelectionListener listener, boolean showUserInfo)
    {
        super(models, listener);
        this.showUserInfo = showUserInfo;
    }

    private class VideoViewHolder extends ChipSelection.EffectItem implements ViewSurfacePlayer.PlaybackCallback
    {
        private TextView titleView, dateView, descriptionView, tagsView, userNameView;
        private TextView subtitleView, teamView, playsView, durationView;
        private ViewSurfacePlayer playerView;
        private ImageButton moreButton, closeButton;
        private View userButton, infoContainer;
        private ImageView pictureView;
        private ViewGroup videoContainer, headerContainer;

        public VideoViewHolder (View itemView)
        {
            super(itemView);

            infoContainer = itemView.findViewById(R.id.info);
            playerView = itemView.findViewById(R.id.player);
            userButton = itemView.findViewById(R.id.button_user);

            titleView = itemView.findViewById(R.id.text_title);
            userNameView = itemView.findViewById(R.id.user_name);
            subtitleView = itemView.findViewById(R.id.text_subtitle);
            dateView = itemView.findViewById(R.id.text_date);
            teamView = itemView.findViewById(R.id.text_team);
            descriptionView = itemView.findViewById(R.id.text_description);
            descriptionView.setMovementMethod(new ScrollingMovementMethod());
            tagsView = itemView.findViewById(R.id.text_tags);
            moreButton = itemView.findViewById(R.id.button_more);
            closeButton = itemView.findViewById(R.id.button_close);
            durationView = itemView.findViewById(R.id.text_duration);
            playsView = itemView.findViewById(R.id.text_plays);
            pictureView = itemView.findViewById(R.id.user_picture);
            videoContainer = itemView.findViewById(R.id.container_video);
            headerContainer = itemView.findViewById(R.id.container_header);

            setClickListener(moreButton, listener);
            setClickListener(userButton, listener);

            // The close button only hides the info panel in this row and isn't routed to the
            // listener.
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    infoContainer.setVisibility(View.GONE);
                }
            });
        }

        private void updatePlays (Video video)
        {
            playsView.setText(String.valueOf(video.plays));
        }

        @Override
        public void bindData (Object model)
        {
            bindVideo( (Video) model);
        }

        public void bindVideo (final Video video)
        {
            Context c = playerView.getContext();

            // Starts from the flag and may be turned off below; it ends up deciding whether the
            // more button is visible.
            boolean warmStart = FeatureFlags.TimingFlags.warmStart;

            titleView.setText(video.title);
            // The info panel is hidden on every bind, so a panel left visible on a recycled row
            // doesn't appear for the next video.
            infoContainer.setVisibility(View.GONE);

            ImageView picture = playerView.getPictureView();
            GlideUtils.loadVideoThumbnail(FeatureFlags.ServerUrls.videoBaseUrl, video.thumbnail, picture);
            dateView.setText(DateUtils.formatDateTime(c, video.time, DateUtils.FORMAT_ABBREV_MONTH
                                                                     | DateUtils.FORMAT_ABBREV_WEEKDAY
                                                                     | DateUtils.FORMAT_SHOW_DATE
                                                                     | DateUtils.FORMAT_SHOW_YEAR
                                                                     | DateUtils.FORMAT_SHOW_WEEKDAY
                                                                     | DateUtils.FORMAT_SHOW_TIME));
            descriptionView.setText(video.text);
            tagsView.setText(video.tags);
            playerView.bindCallback(FeatureFlags.ServerUrls.videoBaseUrl.concat(video.path), this);

            // Duration is in milliseconds, so 125000 becomes 125 seconds and shows as 02:05.
            durationView.setText(DateUtils.formatElapsedTime(video.duration / 1000));

            Category category = ConfigManager.getInstance().findCategory(video.category);
            // An unknown category leaves only the relative time, such as "3 hours ago"; a known
            // category puts its name and a dash in front.
            String subtitle = category != null ? category.name + " - " : "";
            subtitle += DateUtils.getRelativeTimeSpanString(video.time);
            subtitleView.setText(subtitle);

            // && binds tighter than ||. The team is hidden when there is no team, or when
            // Personalizer isn't valid and the plan has at most one team. With a team set, a valid
            // Personalizer always shows it.
            if (video.team == null || !Personalizer.getInstance().isValid()
                && PlanManager.getInstance().getTeamCount() <= 1)
            {
                teamView.setVisibility(View.GONE);
            }
            else
            {
                teamView.setText(video.team.getName());
                teamView.setVisibility(View.VISIBLE);
            }

            updatePlays(video);

            Contact user = video.user;
            // A video without a user counts as the current user's own, and the current user stands
            // in as the author.
            boolean me = true;
            if (user == null)
            {
                user = UserIndex.getInstance().getCurrentUser();
            }
            else
            {
                me = UserIndex.getInstance().isCurrentUser(user.getUid());
            }

            if (showUserInfo)
            {
                // For the viewer's own videos, privacy 3 turns the more button off.
                if (warmStart && me)
                {
                    warmStart = video.privacy != 3;
                }

                String name = user != null ? user.getName() : "";
                String uri = user != null ? user.getPicture() : null;
                userNameView.setText(name);

                GlideUtils.loadPicture(FeatureFlags.ServerUrls.pictureBaseUrl, uri, pictureView);

                userButton.setVisibility(View.VISIBLE);
            }
            else
            {
                userButton.setVisibility(View.GONE);

                // Without the author row, the more button shows the video's privacy as an icon.
                // Privacy 3 hides the button instead, and values outside 0 to 3 leave the icon as
                // it was.
                if (warmStart && me)
                {
                    switch (video.privacy)
                    {
                        case 2:
                            moreButton.setImageResource(R.drawable.ic_lock_small_white_24dp);
                            break;

                        case 3:
                            warmStart = false;
                            break;

                        case 1:
                            moreButton.setImageResource(R.drawable.ic_supervisor_small_white_24dp);
                            break;

                        case 0:
                            moreButton.setImageResource(R.drawable.ic_earth_small_white_24dp);
                            break;
                    }
                }
            }

            // INVISIBLE rather than GONE keeps the button's space, so the row layout doesn't
            // shift.
            moreButton.setVisibility(warmStart ? View.VISIBLE : View.INVISIBLE);

            Resources res = itemView.getResources();
            int padding = res.getDimensionPixelSize(R.dimen.activity_horizontal_margin);

            // 16:9 video area across the screen width minus the side margins
            ViewGroup.LayoutParams layout = videoContainer.getLayoutParams();
            // With a 1080 px screen and a 48 px margin, the height is (1080 - 96) * 0.5625 =
            // 553.5, which the int cast truncates to 553.
            layout.height = (int) ((MediaUiUtils.getScreenWidth() - 2 * padding) * 0.5625f);
        }

        @Override
        public void onPlay ()
        {
            headerContainer.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);
        }

        @Override
        public void onPause ()
        {
            // Pause brings back only the header; the duration stays hidden until playback stops.
            headerContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPrepared ()
        {
            // A negative position means the holder is no longer bound to a row, so the play isn't
            // counted.
            int position = getAdapterPosition();
            if (position >= 0)
            {
                Video video = (Video) items.get(position);
                // The count is raised on the model in the adapter's own list and shown at once,
                // and the listener receives R.id.text_plays so it can act on the play.
                video.plays++;
                updatePlays(video);
                listener.onItemAction(this, R.id.text_plays, position);
            }

            // Preparation counts as the start of playback, so the header and the duration are
            // hidden here too.
            onPlay();
        }

        @Override
        public void onStopped ()
        {
            // Stopping reuses onPause to bring back the header, and also restores the duration
            // that onPlay hid.
            onPause();
            durationView.setVisibility(View.VISIBLE);
        }
    }
}
