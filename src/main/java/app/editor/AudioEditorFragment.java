/*
 * Audio-track editor that reuses the speech editor flow but reads its item from the project's
 * audio list and styles the waveform and volume label for audio. When an edit is applied, the trim
 * marks go onto the speech item, and its play interval keeps its start unless it would run past
 * the end of the available range.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Speech;

import java.util.List;

import app.log.Log2;

public class AudioEditorFragment extends SpeechEditorFragment {

    public static AudioEditorFragment newInstance2() {
        AudioEditorFragment f = new AudioEditorFragment();
        return f;
    }

    public AudioEditorFragment() {
    }

    @Override
    protected int getTitleRes() {
        return R.string.audio;
    }

    @Override
    public void onViewCreated(View itemView, Bundle state) {
        super.onViewCreated(itemView, state);
        volumeSeekbar.setLabelText("Volume Audio");
        waveform.setBackgroundResource(R.color.color_track_audio);
    }

    // Applies the trim marks and fits the played interval into the base range
    @Override
    public void applyEdit() {
        // The available range is held as a pair of boxed Longs, and unboxing fails if either end
        // is null.
        long baseFrom = (Long) availableRange.first;
        long baseTo = (Long) availableRange.second;
        // Example: range 0 to 10000, trim 2000 to 5000, item starting at 8000 gives a length of
        // 3000 and a tentative end at 11000.
        long cutLength = trimEnd - trimStart;
        long newFrom = speech.getFrom();
        long newTo = newFrom + cutLength;
        // Past the range end, the interval is shifted left, so the example becomes 7000 to 10000
        // with its length unchanged.
        if (newTo > baseTo) {
            newTo = baseTo;
            newFrom = newTo - cutLength;
            // If the cut is longer than the whole range, the start falls below the range start.
            // Only a warning is logged, and the shifted values are still applied.
            if (newFrom < baseFrom)
                Log2.warn("FragmentAudio", "We should never be here!!");
        }
        speech.setMarkIn(trimStart);
        speech.setMarkOut(trimEnd);
        speech.setFrom(newFrom);
        speech.setTo(newTo);
    }

    @Override
    protected void loadSpeechFromProject() {
        // The list is raw, so the element is cast, and itemIndex must be a valid position in the
        // audio list.
        List items = project.getAudios();
        speech = (Speech) items.get(itemIndex);
    }
}
