/*
 * Editor for a text overlay taken from the project's subtitle list. It builds one tool button per
 * configured overlay style and keeps the subtitle's text and style name in step with user input.
 * The input delegate reports typed or recognised text through onTextChanged2, and style buttons
 * rename the subtitle. Both changes are sent to the host as live edits. The view must be created
 * first, because the delegate is built there, and loadSubtitle then needs the project from
 * onAttach and the index from the arguments. The original text and name are kept so revert and
 * back can restore them.
 */
package app.editor;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Lottie;
import com.weldavia.ui.EditTextBackable;

import java.util.List;

import app.audio.FeatureFlags;
import app.delegate.SpeechTextDelegate;
import app.delegate.SpeechTextDelegate.TextInputCallback;
import app.effects.ModelHolder;
import app.effects.ToggleBinding;

public class TextEditorFragment extends EditorFragment2 implements TextInputCallback {

    private ViewGroup toolbar;
    private Lottie subtitle;
    private EditTextBackable editText;

    private SpeechTextDelegate editorHelper;
    /**
     * The style name and text as loaded, used by resetEdits and restoreState.
     */
    private String originalName;
    private String text;
    
    /**
     * Stops input and turns playback of the overlay's preview off.
     */
    private void finishEditing() {
        editorHelper.stopInput();
        notifyListener(false);
    }

    public static TextEditorFragment newInstance() {
        TextEditorFragment f = new TextEditorFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itemView = super.onCreateView(inflater, container, savedInstanceState);
        editText = (EditTextBackable) itemView.findViewById(R.id.edit_text);
        toolbar = (ViewGroup) itemView.findViewById(R.id.toolbar);
        Context context = getContext();
        Resources resources = getResources();
        // The labels list is read at the same index as the values list, so it needs at least as
        // many entries.
        int count = FeatureFlags.GeneralFlags.textOverlayValues.size();
        for (int i = 0; i < count; i++) {
            String assetName = (String) FeatureFlags.GeneralFlags.textOverlayValues.get(i);
            ImageButton toolButton = new ImageButton(context, null, 0, R.style.Weldavia_Editor_ToolButton);
            // getIdentifier returns 0 when no drawable has that name, so a generic text icon is
            // used instead.
            int resId = resources.getIdentifier(assetName, "drawable", context.getPackageName());
            if (resId == 0)
                resId = R.drawable.ic_text_fields_white_30dp;
            toolButton.setImageResource(resId);
            // Tooltips require API 26, so older devices get the button without one.
            if (Build.VERSION.SDK_INT >= 26)
                toolButton.setTooltipText((CharSequence) FeatureFlags.GeneralFlags.textOverlayLabels.get(i));
            // The tag holds the style name, which onToolSelected applies and updateToolSelection
            // compares against.
            toolButton.setTag(assetName);
            toolbar.addView(toolButton);
            // The layout params only exist after addView, and the toolbar must produce margin
            // params for this cast to succeed.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolButton.getLayoutParams();
            params.rightMargin = resources.getDimensionPixelOffset(R.dimen.spacing_xsmall);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onToolSelected(toolButton);
                }
            };
            toolButton.setOnClickListener(onClickListener);
        }

        editorHelper = new SpeechTextDelegate(this, editText, this, getString(R.string.editor_overlay_default_text), 10);
        return itemView;
    }

    private void onToolSelected(ImageButton button) {
        // The chosen style is applied immediately and sent as a live edit, and the preview is
        // switched back on.
        subtitle.setName((String) button.getTag());
        host.onAssetEditing(subtitle);
        updateToolSelection();
        notifyListener(true);
    }

    private void notifyListener(boolean switchOn) {
        // Only asset views that implement ToggleBinding can have playback toggled. Any other view
        // is left alone.
        ModelHolder model = player.getAssetView(subtitle);
        if (model instanceof ToggleBinding) {
            ((ToggleBinding) model).setPlaybackEnabled(switchOn);
        }
    }

    private void updateToolSelection() {
        int count = toolbar.getChildCount();
        for (int i = 0; i < count; i++) {
            View toolButton = toolbar.getChildAt(i);
            // A button is selected only when its tag equals the subtitle's current name.
            boolean selected = subtitle.getName().equals(toolButton.getTag());
            toolButton.setSelected(selected);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        editorHelper.release();
        editText = null;
        originalName = null;
        text = null;
    }

    @Override
    public void save() {
        Editable editable = editText.getText();
        // Text that is empty or only whitespace deletes the overlay instead of saving it. A null
        // Editable still saves.
        if (editable==null || editable.toString().trim().length() > 0)
            super.save();
        else
            super.deleteItem();
    }

    @Override
    protected void resetEdits() {
        // The asset is reverted to the values captured in loadSubtitle.
        subtitle.setText(text);
        subtitle.setName(originalName);
    }

    @Override
    protected void restoreState() {
        // Any running speech recognition is cancelled first, so it cannot overwrite the restored
        // text.
        editorHelper.cancelRecognition();
        editText.setText(text);
        updateToolSelection();
    }

    @Override
    public void finish() {
        // Input is stopped and the preview disabled before the base class pops the screen.
        finishEditing();
        super.finish();
    }

    @Override
    protected Asset getAsset() {
        return subtitle;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_editor_text;
    }

    @Override
    protected int getTitleRes() {
        return R.string.overlay_text;
    }

    @Override
    public void onTextChanged2(String text) {
        subtitle.setText(text);
        host.onAssetEditing(subtitle);
    }

    protected void loadSubtitle() {
        List items = project.getSubtitles();
        // The raw list element is cast, and itemIndex must be a valid subtitle position.
        subtitle = (Lottie) items.get(itemIndex);
        text = subtitle.getText();
        originalName = subtitle.getName();
        editorHelper.setup(text);
        notifyListener(true);
    }

    @Override
    public void onSubmit() {
        save();
    }

    @Override
    public void onResume() {
        super.onResume();
        editorHelper.focusInput();
    }

    @Override
    public void onViewCreated(View itemView, Bundle state) {
        super.onViewCreated(itemView, state);
        loadSubtitle();
        // restoreState needs the text and subtitle that loadSubtitle sets, and the watcher is
        // attached last, so restoring the text does not report an edit.
        restoreState();
        editorHelper.attachWatcher();
    }

    @Override
    public boolean handleBackPressed() {
        finishEditing();
        return super.handleBackPressed();
    }

    @Override
    public void onImeBack() {
        // Back handling discards or deletes the item first, then the screen closes. finishEditing
        // therefore runs twice on this path.
        handleBackPressed();
        finish();
    }

}
