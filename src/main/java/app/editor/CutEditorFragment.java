/*
 * Cut editor with two modes: trim, which keeps a start and end marker, and split, which uses one
 * marker to divide the clip in two. The trim and split buttons switch modes through setSplitMode,
 * which updates button selection, preview buttons, the trim view and the time labels. Applying in
 * split mode splits the media at the marker and reports the second part as a new asset after the
 * current item; otherwise the inherited trim edit runs. The copy button duplicates the media with
 * the current markers as a new asset and closes the editor.
 */
package app.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Media;

import app.util2.FormatUtil;
import app.util2.MediaUiUtils;

public class CutEditorFragment extends CutFragment {

    /**
     * Views found in onCreateView. Copy and the second preview button are cleared in
     * onDestroyView.
     */
    private Button copyButton,
            splitButton,
            trimButton,
            previewButton2;

    /**
     * Starts false, which matches the trim button being preselected in onCreateView.
     */
    private boolean splitMode;

    public static CutEditorFragment newInstance() {
        CutEditorFragment f = new CutEditorFragment();
        return f;
    }

    public CutEditorFragment() {
    }

    /**
     * Each mode switch refreshes all the mode-dependent UI, so callers only flip the flag through
     * here.
     */
    private void setSplitMode(boolean isSplit) {
        splitMode = isSplit;
        if (isSplit) {
            enterSplitMode();
        } else {
            enableRangeMode();
        }
    }

    /**
     * In split mode the copy action is hidden and a second preview button appears for the part
     * after the marker.
     */
    private void enterSplitMode() {
        trimButton.setSelected(false);
        splitButton.setSelected(true);
        previewState.split = true;
        copyButton.setVisibility(View.GONE);
        previewButton2.setVisibility(View.VISIBLE);
        previewButton.setText(getString(R.string.preview_1));
        viewTrim.setRangeMode(false);
        // The duration is narrowed to int for the trim view, which assumes it fits in an int.
        int value = (int) cutDuration;
        // A zero marker is treated as unset and moved to the middle, so a clip of 8000 gets a
        // split point at 4000.
        if (startMarker == 0)
            startMarker = value / 2;
        viewTrim.setSplitMarker(startMarker, value);
        viewTrim.setProgress(-1);
        updateTimeLabels();
    }

    @Override
    protected void applyEdit() {
        if (splitMode) {
            // The split uses startMarker as an absolute position. The new part goes in at
            // itemIndex + 1, right after the edited item.
            Media second = media.splitAbsolute(startMarker);
            host.onAssetCreated(second, itemIndex + 1, false);
        } else {
            super.applyEdit();
        }
    }

    @Override
    public boolean canApply() {
        boolean can = true;
        if (splitMode) {
            // Both parts must be at least 1000. With a duration of 5000 and a marker at 4500, the
            // second part is 500, so a toast is shown and the apply is refused.
            if (startMarker < 1000 || cutDuration - startMarker < 1000) {
                MediaUiUtils.showToast(getActivity(), getString(R.string.error_too_short_interval));
                can = false;
            }
        }
        return can;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_editor_cut;
    }

    @Override
    protected int getTitleRes() {
        return R.string.cut;
    }

    @Override
    protected void loadMediaInfo() {
        super.loadMediaInfo();
        if (hasMedia) {
            // Clips shorter than 1000 cannot produce two valid parts, so both modes are disabled
            // and only copy stays available.
            if (cutDuration < 1000) {
                splitButton.setEnabled(false);
                trimButton.setEnabled(false);
            }
        } else {
            copyButton.setEnabled(false);
            splitButton.setEnabled(false);
            trimButton.setEnabled(false);
        }
    }

    @Override
    protected void enableRangeMode() {
        previewState.split = false;
        copyButton.setVisibility(View.VISIBLE);
        previewButton2.setVisibility(View.GONE);
        trimButton.setSelected(true);
        splitButton.setSelected(false);
        previewButton.setText(getString(R.string.preview));
        super.enableRangeMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        copyButton = (Button) v.findViewById(R.id.button_copy);
        previewButton2 = (Button) v.findViewById(R.id.button_preview_2);
        trimButton = (Button) v.findViewById(R.id.button_trim);
        splitButton = (Button) v.findViewById(R.id.button_split);

        trimButton.setSelected(true);

        trimButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Tapping the mode that is already selected does nothing.
                if (!trimButton.isSelected())
                    setSplitMode(false);
            }
        });

        splitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!splitButton.isSelected())
                    setSplitMode(true);
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The copy only happens when the current marker interval passes
                // validateCutInterval.
                if (hasMedia && validateCutInterval()) {
                    Media newMedia = media.duplicate();
                    newMedia.setMarkIn(startMarker);
                    newMedia.setMarkOut(endMarker);
                    // resetEdits runs before the duplicate is reported, so the original keeps its
                    // old marks and only the copy carries the new interval.
                    resetEdits();
                    host.onAssetCreated(newMedia, itemIndex + 1, true);
                    finish();
                }
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In split mode the first preview plays from the clip start, which covers the part
                // before the marker. In trim mode it plays from the start marker within the range.
                if (splitMode) {
                    previewState.playFromStart();
                    previewAt(0);
                } else {
                    previewState.playInRange();
                    previewAt(startMarker);
                }
            }
        });

        previewButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second preview starts at the split marker, covering the part after it.
                previewState.selectSecondPart();
                previewAt(startMarker);
            }
        });

        return v;
    }

    @Override
    protected void updateTimeLabels() {
        if (splitMode) {
            // In split mode the start label shows the first part's length and the end label shows
            // the remaining length, not marker positions.
            timeStartView.setText(FormatUtil.formatTime(startMarker, formatBuffer));
            long otherHalf = cutDuration - startMarker;
            timeEndView.setText(FormatUtil.formatTime(otherHalf, formatBuffer));
            // A part under 1000 is shown in red, which matches the limit that canApply enforces.
            timeStartView.setTextColor(startMarker >= 1000 ? 0xFFFFFFFF : 0xFFFF0000);
            timeEndView.setTextColor(otherHalf >= 1000 ? 0xFFFFFFFF : 0xFFFF0000);
            timeTotalView.setTextColor(0xFFFFFFFF);
            timeTotalView.setText(String.format(getString(R.string.duration), FormatUtil.formatTime(cutDuration, formatBuffer)));
        } else {
            super.updateTimeLabels();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewTrim = null;
        copyButton = null;
        previewButton2 = null;
    }

    /**
     * Dragging the split marker only refreshes the preview state, so the inherited range handling
     * does not treat it as a trim.
     */
    @Override
    public void onDragEnd(int type, int start, int end) {
        if (!splitMode) {
            super.onDragEnd(type, start, end);
        } else {
            updatePreviewState(type);
        }
    }
}
