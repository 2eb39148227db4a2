/*
 * Shows a timeline entry for an overlay asset. A Media asset shows its image through Glide when
 * the path is accessible, and an asset of type 9 shows a fixed blur icon. Trimming is allowed only
 * for type 6.
 */
package app.builder;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Media;

import app.media.MediaUtil;

public class TimelineOverlayItemView extends TimelineItemView {

    private ImageView imageView;

    public TimelineOverlayItemView(Context context, Asset asset) {
        super(context, asset);

        this.imageView = findViewById(R.id.image);
        setBackground(context.getDrawable(R.drawable.timeline_overlay_background));
        bindContent();
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_timeline_overlay;
    }

    @Override
    public void bindContent() {
        // Any other asset type leaves the image view empty.
        if (asset instanceof Media) {
            String path = ((Media) asset).getPath();
            if (MediaUtil.isAccessible(getContext(), path)) {
                Glide.with(imageView)
                        .load(path)
                        .into(imageView);
            }
        } else if (asset.getType() == 9) {
            // 35 px of top padding pushes the icon down inside the clip.
            imageView.setPadding(0, 35, 0, 0);
            imageView.setImageResource(R.drawable.ic_blur_on_white_32dp);
        }
    }

    @Override
    public boolean canEdit() {
        // The base constructor calls this before imageView is set. It reads only the asset, which
        // is already assigned by then.
        return asset.getType() == 6;
    }
}
