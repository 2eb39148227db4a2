/*
 * Shows a timeline entry for a Speech asset with a waveform sized to the speech's full duration at
 * the current scale, resized on each scale change. In "remaining" mode the waveform is set to mode
 * 1 without loading the file. The label then shows the asset's range minus the view's range,
 * floored at 0. loadWaveform leaves that mode.
 */
package app.builder;

import android.content.Context;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Speech;
import com.weldavia.editor.ViewWaveform;

import app.util2.FormatUtil;

public class TimelineSpeechItemView extends TimelineItemView {

    private ViewWaveform waveform;
    private boolean remaining;

    public TimelineSpeechItemView(Context context, Asset asset) {
        this(context,asset, false);
    }

    public TimelineSpeechItemView(Context context, Asset asset, boolean remaining) {
        super(context, asset);

        setBackground(context.getDrawable(R.drawable.timeline_speech_background));
        this.waveform = findViewById(R.id.waveform);

        this.remaining = remaining;
        if (remaining)
            this.waveform.setMode(1);
        else
            loadWaveform();

        bindContent();
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public String getDuration() {
        // Example: an asset range of 10000 with a view range of 4000 in remaining mode gives 6000.
        // A view range longer than the asset's gives 0.
        long range = asset.getRange();
        if (remaining)
            range -= getRange();
        if (range < 0)
            range = 0;
        return FormatUtil.formatDuration((int) range, durationBuilder);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_timeline_speech;
    }

    @Override
    public void bindContent() {
        // Waveform
        this.durationView.setText(getDuration());
        MarginLayoutParams layoutParams = (MarginLayoutParams) this.waveform.getLayoutParams();
        // Uses the speech's duration, not the clip's range, so the waveform can be wider than the
        // clip. Example: 8000 ms at 0.05 px/ms gives 400 px.
        layoutParams.width = (int) (((Speech) asset).getDuration() * pixelsPerMs);
        this.waveform.setLayoutParams(layoutParams);
        this.waveform.requestLayout();
    }

    public void loadWaveform() {
        this.remaining = false;
        // Clearing remaining makes getDuration report the asset's full range again.
        this.waveform.load(getContext(), ((Speech) asset).getPath());
    }

    @Override
    public void setPixelForMs(float pixelsPerMs) {
        super.setPixelForMs(pixelsPerMs);
        // The base call resizes the clip, and bindContent then resizes the waveform to the new
        // scale.
        bindContent();
    }

    public void setSamples(byte[] samples) {
        // Hands the samples to the waveform directly, without reading the file at the asset's
        // path.
        this.waveform.setSamples(samples);
    }
}
