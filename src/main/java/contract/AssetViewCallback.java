package contract;

import android.view.View;

/** The buttons of the editor's toolbar. */
public interface AssetViewCallback {
    void onImportClick(View view);

    void onCameraClick(View view);

    void onGalleryClick(View view);

    void onFilterClick(View view);

    void onSubtitleClick(View view);

    void onSpeechClick(View view);

    void onLogoClick(View view);

    void onPrerollClick(View view);

    void onOverlayClick(View view);

    void onSplitClick(View view);
}
