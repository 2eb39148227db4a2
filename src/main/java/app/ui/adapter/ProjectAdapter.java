/*
 * Fills swipeable list rows with editing projects: title, an icon for feelm projects, creation
 * time, media count, size, duration and a thumbnail. Count, size and duration each go invisible
 * when not positive, and the thumbnail comes from the first suitable asset in the media track, or
 * a default video image when the track is empty.
 */
package app.ui.adapter;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Media;
import com.weldavia.archive.project.Project;
import com.weldavia.util.GlideUtils;

import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import app.util2.FormatUtil;
import app.util2.MediaUiUtils;

import java.util.List;

public class ProjectAdapter extends SwipeableAdapter {

    private final String tag = "AdapterHomeProjects";

    public ProjectAdapter(final List items,
                          final ChipSelection.ChipSelectionListener listener) {
        // Passes the projects and the click listener to SwipeableAdapter.
        super(items, listener);
    }

    public class ProjectViewHolder extends ChipSelection.EffectItem {
        private TextView titleText;
        private TextView subtitleText;
        private TextView clipsText;
        private TextView sizeText;
        private TextView durationText;
        private ImageButton moreButton;
        private ImageView thumbnail;

        private ProjectViewHolder(final View item) {
            super(item);
            titleText = item.findViewById(R.id.text_title);
            subtitleText = item.findViewById(R.id.text_subtitle);
            clipsText = item.findViewById(R.id.text_clips);
            sizeText = item.findViewById(R.id.text_size);
            durationText = item.findViewById(R.id.text_duration);
            moreButton = item.findViewById(R.id.button_more);
            // Only the more button reports clicks to the adapter's listener; it is set once per
            // holder.
            thumbnail = item.findViewById(R.id.pictures);
            // set click listeners
            setClickListener(moreButton, ProjectAdapter.this.listener);
        }

        @Override
        public void bindData(final Object object) {
            // Items that are not a Project fail here with a ClassCastException.
            bindProject((Project) object);
        }

        public void bindProject(final Project project) {
            titleText.setText(project.getTitle());
            // show icon in case this is a feelm project
            int drawable = project.isFeelm() ? R.drawable.ic_supervisor_account_grey_24dp : 0;
            // The icon drawable is 0 for other projects; the call is made on every bind, reused
            // rows included.
            MediaUiUtils.setLeftDrawable(subtitleText, drawable);
            subtitleText.setText(DateUtils.getRelativeTimeSpanString(project.getTimeCreated()));
            // prepare count
            int count = project.getMediaCount();
            // INVISIBLE rather than GONE keeps the text's space, so the other texts on the row
            // don't shift when the count is 0.
            if (count > 0) {
                clipsText.setText(String.valueOf(count));
                clipsText.setVisibility(View.VISIBLE);
            } else {
                clipsText.setVisibility(View.INVISIBLE);
            }
            // prepare size
            long size = project.getSize();
            if (size > 0) {
                sizeText.setText(FormatUtil.formatSize(size, true));
                sizeText.setVisibility(View.VISIBLE);
            } else {
                sizeText.setVisibility(View.INVISIBLE);
            }
            // prepare duration
            long duration = project.getDuration();
            if (duration > 0) {
                // Duration is in milliseconds: 90000 is shown as "01:30".
                durationText.setText(DateUtils.formatElapsedTime(duration / 1000));
                durationText.setVisibility(View.VISIBLE);
            } else {
                durationText.setVisibility(View.INVISIBLE);
            }
            // prepare image
            bindThumbnail(project);
        }

        /**
         * Picks the asset to preview: the first one, unless it is type 2 and another asset follows
         * it.
         */
        private void bindThumbnail(final Project project) {
            Asset media = null;
            // first get media count
            List<Asset> assets = project.getMediaTrack();
            int count = assets != null ? assets.size() : 0;
            if (count > 0) {
                media = assets.get(0);
                // skip the first asset of type 2 when there is another one
                if (media.getType() == 2 && count > 1) {
                    media = assets.get(1);
                }
            }
            // update view
            if (media != null) {
                // The chosen asset is cast to Media for its path; an asset of another class throws
                // here.
                GlideUtils.loadThumbnail(((Media) media).getPath(), thumbnail);
            } else {
                // Default image when the project has no media track or it is empty.
                thumbnail.setImageResource(R.drawable.video);
            }
        }
    }

    /**
     * Row layout; it must contain every id looked up in ProjectViewHolder.
     */
    @Override protected int getItemLayout() {
        return R.layout.item_home_project;
    }

    /**
     * Supplies a project holder for each row the base adapter creates.
     */
    @Override protected ProjectViewHolder createViewHolder(View view) {
        return new ProjectViewHolder(view);
    }
}
