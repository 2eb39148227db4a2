/*
 * Shows a timeline entry for a Subtitle or Lottie asset, using its text as the label; any other
 * asset leaves the label unset. A Lottie always gets the up-to-two-line ellipsized setup, and a
 * Subtitle gets it only when UiFlags.subtitleLines is above 1. Multiline text also gets a 6 dp top
 * margin and 0.75 line spacing.
 */
package app.builder;

import android.content.Context;
import android.text.TextUtils;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Lottie;
import com.weldavia.archive.project.Subtitle;

import app.audio.FeatureFlags.UiFlags;
import app.util2.FormatUtil;

import app.ui.ViewUtils;

public class TimelineSubtitleItemView extends TimelineItemView {

    public TimelineSubtitleItemView(Context context, Asset asset) {
        super(context, asset);
        setBackground(context.getDrawable(R.drawable.timeline_subtitle_background));
        bindContent();
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_timeline_subtitle;
    }

    @Override
    public void bindContent() {

        String text;
        boolean materialized = false;

        if (asset instanceof Subtitle) {
            Subtitle subtitle = (Subtitle) asset;
            text = subtitle.getText();

            // Because materialized starts false, this is the same as a plain assignment.
            materialized |= UiFlags.subtitleLines > 1;

        } else if (asset instanceof Lottie) {
            Lottie lottie = (Lottie) asset;
            text = lottie.getText();

            materialized = true;

        } else
            return;

        if (materialized) {

            // Config
            boolean multiline = FormatUtil.isMultiline(text);
            // A one-line label keeps no top margin.
            float marginTop = multiline ? ViewUtils.dpToPx(6, getContext()) : 0;
            // A 0.75 multiplier packs two lines closer, while 1 leaves single-line text at normal
            // spacing.
            float spacing = multiline ? 0.75f : 1;

            this.titleView.setEllipsize(TextUtils.TruncateAt.END);
            this.titleView.setSingleLine(!multiline);
            this.titleView.setMaxLines(2);
            this.titleView.setLineSpacing(0, spacing);
            ((MarginLayoutParams) this.titleView.getLayoutParams()).topMargin = (int) marginTop;
        }

        this.titleView.setText(text);
    }

}
