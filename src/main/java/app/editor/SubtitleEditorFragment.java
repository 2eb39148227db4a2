/*
 * Edits one subtitle of the project: its text, font size, colour, alignment and line size swap,
 * each style control shown only when its feature flag is on. onCreateView binds views and creates
 * the text input delegate; onViewCreated builds size labels and the colour list, wires the enabled
 * controls, loads and snapshots the subtitle, fills the controls and only then attaches the text
 * watcher. Every control writes straight to the subtitle and notifies the host. resetEdits
 * restores the snapshot, and save deletes the subtitle when its text is blank.
 */
package app.editor;

import app.audio.ConfigManager;
import app.audio.FeatureFlags;
import app.audio.Personalizer;
import app.delegate.SpeechTextDelegate;
import app.recycler2.ChipSelection;
import app.log.Log2;
import app.ui.adapter.ColorAdapter;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Subtitle;
import com.weldavia.ui.EditTextBackable;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives colour chip picks from the colour list and text changes from the input delegate.
 */
public class SubtitleEditorFragment extends EditorFragment2
        implements ChipSelection.ChipSelectionListener, SpeechTextDelegate.TextInputCallback {
    private Subtitle subtitle;
    private ColorAdapter colorAdapter;
    private RecyclerView colorList;
    private NumberPicker sizePicker;
    private EditTextBackable editText;
    private View alignmentsContainer;
    private ImageButton alignLeftButton;
    private ImageButton alignCenterButton;
    private ImageButton alignRightButton;
    private View sizeSwapContainer;
    private ImageButton swapOffButton;
    private ImageButton swapOnButton;

    /**
     * Boxed colour ints read from the rainbow array; list positions match the colour adapter's
     * indexes.
     */
    private List colors;
    private SpeechTextDelegate textWatcher;
    /**
     * Values read in loadSubtitle, shown by restoreState and written back by resetEdits.
     */
    private String subtitleText;
    private int textSize;
    private int textColor;
    private int alignment;
    private boolean swapSize;
    /**
     * Font sizes from the feature flags; restoreState binary-searches them, so the array must be
     * sorted ascending.
     */
    private int[] sizes;

    public SubtitleEditorFragment() {
    }

    public static SubtitleEditorFragment newInstance() {
        return new SubtitleEditorFragment();
    }

    @Override
    protected void restoreState() {
        this.textWatcher.cancelRecognition();
        this.editText.setText(this.subtitleText);
        if (FeatureFlags.UiFlags.subtitleFontSizeEnabled) {
            // The picker is 1-based: sizes {12, 16, 20} with textSize 16 give index 1 and picker
            // value 2; a size not in the array gives a negative index and leaves the picker
            // unchanged.
            final int index = Arrays.binarySearch(sizes, textSize) ;
            if (index > -1) {
                this.sizePicker.setValue(1 + index);
            }
        }

        if (FeatureFlags.UiFlags.subtitleFontColorEnabled) {
            // indexOf boxes the int and compares by value; a colour not in the list leaves the
            // selection as it is.
            final int colorIndex = this.colors.indexOf(this.textColor);
            if (colorIndex != -1) {
                this.colorAdapter.setSelectedIndex(colorIndex);
                this.colorList.smoothScrollToPosition(colorIndex);
            }
        }

        if (FeatureFlags.UiFlags.subtitleAlignmentEnabled) {
            this.alignLeftButton.setSelected(false);
            this.alignRightButton.setSelected(false);
            this.alignCenterButton.setSelected(false);
            // 0 is left, 1 is right and any other value centre, the same mapping the alignment
            // click handler writes, with 2 for centre.
            switch (this.alignment) {
                case 0:
                    this.alignLeftButton.setSelected(true);
                    break;
                case 1:
                    this.alignRightButton.setSelected(true);
                    break;
                default:
                    this.alignCenterButton.setSelected(true);
                    break;
            }
        }

        if (FeatureFlags.UiFlags.subtitleLinesSwapSizeEnabled) {
            this.swapOnButton.setSelected(this.swapSize);
            this.swapOffButton.setSelected(!this.swapSize);
        }
    }

    @Override
    public void finish() {
        this.textWatcher.stopInput();
        super.finish();
    }

    @Override
    protected Asset getAsset() {
        return this.subtitle;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_editor_subtitle;
    }

    @Override
    protected int getTitleRes() {
        return R.string.subtitle;
    }

    @Override
    public void save() {
        Editable editable = this.editText.getText();
        if (editable != null && editable.toString().trim().length() == 0) {
            super.deleteItem();
        } else {
            if (!Personalizer.getInstance().isValid()) {
                ConfigManager.getInstance().saveSubtitleStyle
                        (subtitle.getTextSize(), subtitle.getTextColor(), subtitle.getAlignment());
            }

            super.save();
        }
    }

    @Override
    protected void resetEdits() {
        this.subtitle.setText(this.subtitleText);
        this.subtitle.setTextColor(this.textColor);
        this.subtitle.setTextSize(this.textSize);
        this.subtitle.setAlignment(this.alignment);
        this.subtitle.setSwapSize(this.swapSize);
    }

    @Override
    public void onTextChanged2(String text) {
        this.subtitle.setText(text);
        this.host.onAssetEditing(this.subtitle);
    }

    protected void loadSubtitle() {
        // The snapshot is taken before any control writes, and the delegate is primed with the
        // stored text.
        this.subtitle = (Subtitle)this.project.getSubtitles().get(this.itemIndex);
        this.subtitleText = this.subtitle.getText();
        this.textSize = this.subtitle.getTextSize();
        this.textColor = this.subtitle.getTextColor();
        this.alignment = this.subtitle.getAlignment();
        this.swapSize = this.subtitle.getSwapSize();
        this.textWatcher.setup(this.subtitleText);
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem item, int viewId, int index) {
        this.colorAdapter.setSelectedIndex(index);
        this.subtitle.setTextColor(((Integer)this.colors.get(index)).intValue());
        this.host.onAssetEditing(this.subtitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = super.onCreateView(inflater, container, savedState);
        this.editText = (EditTextBackable)view.findViewById(R.id.edit_text);
        this.colorList = (RecyclerView)view.findViewById(R.id.text_colors);
        this.sizePicker = (NumberPicker)view.findViewById(R.id.text_sizes);
        this.alignmentsContainer = view.findViewById(R.id.text_alignments);
        this.alignLeftButton = (ImageButton)view.findViewById(R.id.button_align_left);
        this.alignCenterButton = (ImageButton)view.findViewById(R.id.button_align_center);
        this.alignRightButton = (ImageButton)view.findViewById(R.id.button_align_right);
        this.sizeSwapContainer = view.findViewById(R.id.text_size_swaps);
        this.swapOffButton = (ImageButton)view.findViewById(R.id.button_size_swap_off);
        this.swapOnButton = (ImageButton)view.findViewById(R.id.button_size_swap_on);

        Log2.debug("FragmentEditorSubtitle", "Settings.SUBTITLES.SUBTITLE_LINES= " + FeatureFlags.UiFlags.subtitleLines);
        // The delegate gets this fragment as both owner and text callback, plus the default text
        // and configured line count; creating it here means it exists before onViewCreated loads
        // the subtitle.
        this.textWatcher = new SpeechTextDelegate(this, this.editText, this
                , this.getString(R.string.editor_subtitle_default_text)
                , FeatureFlags.UiFlags.subtitleLines);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the delegate along with dropping the view references.
        this.textWatcher.release();
        this.subtitle = null;
        this.colorAdapter = null;
        this.colorList = null;
        this.sizePicker = null;
        this.editText = null;
        this.alignmentsContainer = null;
        this.alignLeftButton = null;
        this.alignCenterButton = null;
        this.alignRightButton = null;
        this.sizeSwapContainer = null;
        this.swapOffButton = null;
        this.swapOnButton = null;
        this.colors = null;
        this.subtitleText = null;
    }

    @Override
    public void onImeBack() {
        this.handleBackPressed();
        this.finish();
    }

    @Override
    public void onSubmit() {
        this.save();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested on every resume, not only the first display.
        this.textWatcher.focusInput();
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        Resources resources = this.getResources();
        this.sizes = FeatureFlags.UiFlags.subtitleFontSizes;
        String[] labels = FeatureFlags.UiFlags.subtitleFontSizeLabels ;
        // Without configured labels the numbers themselves are shown, e.g. sizes {12, 16} give
        // labels "12" and "16".
        if (labels.length == 0) {
            labels = new String[this.sizes.length];
            for (int i = 0; i < this.sizes.length; i++) {
                labels[i] = String.valueOf(this.sizes[i]);
            }
        }
        this.colors = new ArrayList();
        for (int color: resources.getIntArray(R.array.rainbow) ) {
            this.colors.add(color);
        }

        if (FeatureFlags.UiFlags.subtitleFontSizeEnabled) {
            this.sizePicker.setMinValue(1);
            this.sizePicker.setMaxValue(this.sizes.length);
            this.sizePicker.setDisplayedValues(labels);
            this.sizePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Picker values run from 1 to sizes.length, so newVal 1 selects sizes[0].
                    SubtitleEditorFragment.this.subtitle.setTextSize(SubtitleEditorFragment.this.sizes[newVal - 1]);
                    SubtitleEditorFragment.this.host.onAssetEditing(SubtitleEditorFragment.this.subtitle);
                }
            });
        } else {
            this.sizePicker.setVisibility(View.GONE);
        }

        if (FeatureFlags.UiFlags.subtitleAlignmentEnabled) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    SubtitleEditorFragment.this.alignLeftButton.setSelected(false);
                    SubtitleEditorFragment.this.alignCenterButton.setSelected(false);
                    SubtitleEditorFragment.this.alignRightButton.setSelected(false);
                    clicked.setSelected(true);
                    // Centre, 2, is used for any clicked button other than left and right.
                    int align = 2;
                    if (clicked.getId() == R.id.button_align_left) {
                        align = 0;
                    } else if (clicked.getId() == R.id.button_align_right) {
                        align = 1;
                    }

                    SubtitleEditorFragment.this.subtitle.setAlignment(align);
                    SubtitleEditorFragment.this.host.onAssetEditing(SubtitleEditorFragment.this.subtitle);
                }
            };

            this.alignLeftButton.setOnClickListener(clickListener);
            this.alignCenterButton.setOnClickListener(clickListener);
            this.alignRightButton.setOnClickListener(clickListener);
        } else {
            this.alignmentsContainer.setVisibility(View.GONE);
        }

        if (FeatureFlags.UiFlags.subtitleLinesSwapSizeEnabled) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // Only the "on" button enables swapping; the two buttons are kept in opposite
                    // selected states.
                    boolean swapOn = false;
                    if (clicked.getId() == R.id.button_size_swap_on) {
                        swapOn = true;
                    }

                    SubtitleEditorFragment.this.swapOffButton.setSelected(!swapOn);
                    SubtitleEditorFragment.this.swapOnButton.setSelected(swapOn);
                    SubtitleEditorFragment.this.subtitle.setSwapSize(swapOn);
                    SubtitleEditorFragment.this.host.onAssetEditing(SubtitleEditorFragment.this.subtitle);
                }
            };
            this.swapOffButton.setOnClickListener(clickListener);
            this.swapOnButton.setOnClickListener(clickListener);
        } else {
            this.sizeSwapContainer.setVisibility(View.GONE);
        }

        if (FeatureFlags.UiFlags.subtitleFontColorEnabled) {
            // The adapter exists only under this flag, and restoreState touches it only under the
            // same flag.
            this.colorAdapter = new ColorAdapter(this.colors, this);
            this.colorList.setHasFixedSize(true);
            this.colorList.setAdapter(this.colorAdapter);
        } else {
            this.colorList.setVisibility(View.GONE);
        }

        // The subtitle must be loaded before the host is notified and before restoreState fills
        // the controls; the watcher is attached after the text is set.
        this.loadSubtitle();
        this.host.onAssetEditing(this.subtitle);
        this.restoreState();
        this.textWatcher.attachWatcher();
    }

    @Override
    public boolean handleBackPressed() {
        // Stops text input before the base class handles back.
        this.textWatcher.stopInput();
        return super.handleBackPressed();
    }
}
