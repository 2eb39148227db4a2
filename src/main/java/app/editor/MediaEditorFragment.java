/*
 * Base for media editors that put a subclass-built crop view into the crop_include container. The
 * crop view is added hidden and loading starts at once. It only becomes visible once loading ends
 * without an exception. Reloading resets the media edits and loads again, and saving is gated by
 * canSave, which subclasses can override to refuse.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.feelmatic.trial.R;

import fragments.BaseMediaFragment;
import app.util2.MediaUiUtils;

import app.media.MediaUtil;

public abstract class MediaEditorFragment extends BaseMediaFragment {
    protected View cropView;

    @Override
    protected void onLoaded(Exception fail) {
        super.onLoaded(fail);
        // After a failed load the crop view stays invisible.
        if (fail == null) {
            cropView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void saveMedia() {
        if (canSave()) {
            super.saveMedia();
        }
    }

    @Override
    protected void resetAndLoad() {
        super.resetAndLoad();
        // Edits are cleared before the reload so the new load starts from unedited media.
        resetMediaEdits();
        loadMedia();
    }

    protected boolean canSave() {
        return true;
    }

    abstract void loadMedia();

    abstract View createCropView();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MediaUiUtils.setActionBarTitle(context, getArguments().getString("app_title"));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both menu items must exist in the inflated menu, or findItem returns null here.
        if (reloadable)
            menu.findItem(R.id.menu_reload).setVisible(true);
        if (getArguments().getBoolean("deletable", false))
            menu.findItem(R.id.menu_delete).setVisible(MediaUtil.isAccessible(getContext(), mediaSource));
    }

    @Override
    public void onViewCreated(View itemView, Bundle state) {
        super.onViewCreated(itemView, state);
        ViewGroup container = (ViewGroup) itemView.findViewById(R.id.crop_include);
        cropView = createCropView();
        container.addView(cropView);
        cropView.setVisibility(View.INVISIBLE);
        loadMedia();
    }

}
