/*
 * Shows a timeline entry for an audio asset, which must be a Speech because bindContent casts it.
 * The entry shows the file's display name, or "Audio not found" when the path is not accessible,
 * and loads its waveform. Trimming is disabled, so the base constructor puts drag icons on the
 * handles.
 */
package app.builder;

import android.content.Context;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Speech;
import com.weldavia.editor.ViewWaveform;

import app.media.MediaUtil;

public class TimelineAudioItemView extends TimelineItemView {

    private ViewWaveform waveform;

    public TimelineAudioItemView(Context context, Asset asset) {
        super(context, asset);

        setBackground(context.getDrawable(R.drawable.timeline_audio_background));

        // The layout was inflated by the base constructor, so the waveform exists now. bindContent
        // is called only after it is assigned because it uses the waveform.
        this.waveform = findViewById(R.id.waveform);
        bindContent();
    }

    @Override
    public boolean canEdit() {
        // Called from the base constructor before this class's fields are set, so it must not read
        // them.
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_timeline_audio;
    }

    @Override
    public void bindContent() {
        Context context = getContext();
        String path = ((Speech) asset).getPath();

        String title = MediaUtil.isAccessible(context, path)
                ? MediaUtil.getDisplayName(context, path)
                : "Audio not found";

        this.titleView.setText(title);
        this.waveform.load(getContext(), path);
    }


}
