/*
 * Builds intents for picking, capturing and sharing media, and wraps common view, toast, snackbar
 * and action bar changes. Storage access is handled in two steps: createPersistentAccessIntent
 * opens the primary volume's tree picker at a path, and findPersistedUri rebuilds that same
 * initial URI and checks it against the app's persisted read grants. buildDocumentUri then extends
 * a matching grant into a document URI for the path. Toasts from any thread go through
 * postToastOnUiThread, which hands the work to the activity's UI thread before showToastOnUiThread
 * builds and optionally lifts the toast. Transition helpers turn view holders into option bundles
 * for activity starts.
 */
package app.util2;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.audio.Personalizer;
import app.device.Preferences;
import app.log.Log2;
import media.MediaBase;
import app.media.MediaUtil;
import app.ui.ViewUtils;

public abstract class MediaUiUtils extends MediaBase {

    /**
     * Uses the view's own context; reached through postViewToast so it runs from the view's
     * message queue.
     */
    private static void showViewToast(View view, String s) {
        Toast.makeText(view.getContext(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * When adjustPosition is set, the toast sits at bottom centre, raised above the bottom
     * navigation: a 56 px bar gives a y offset of 76 px.
     */
    private static void showToastOnUiThread(Activity activity, String message, int duration, boolean adjustPosition) {
        Toast toast = Toast.makeText(activity, message, duration);
        if (adjustPosition) {
            int bottomMarginPx = getBottomNavHeight(activity);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                    0, bottomMarginPx + 20);
        }
        toast.show();
    }

    /**
     * Passes the app name, the stored "uid" preference and the device id from Personalizer to
     * buildShareIntent together with the content URI.
     */
    public static Intent createShareIntent(Context context, Uri uri) {
        return buildShareIntent(context, context.getString(R.string.app_name),
                Preferences.getString("uid"),
                Personalizer.getInstance().getDeviceId(), uri);
    }

    /**
     * The document picker is the chooser's main target, and the camera capture intent is offered
     * next to it through EXTRA_INITIAL_INTENTS.
     */
    public static Intent createImageChooserIntent(String imagePath, String chooserTitle) {
        Intent openImageIntent = createOpenImageIntent();
        Intent captureImageIntent = createImageCaptureIntent(imagePath);
        return Intent.createChooser(openImageIntent, chooserTitle).
                putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {captureImageIntent});
    }

    public static Intent createImageCaptureIntent(String filePath) {
        Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Both grant flags let the camera app read and write the output URI it is handed.
        captureImageIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // filePath is parsed as a URI string, so it should already carry a scheme; a bare file
        // path becomes a scheme-less URI.
        captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(filePath));
        return captureImageIntent;
    }

    public static Intent createOpenImageIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).
                addCategory(Intent.CATEGORY_OPENABLE).
                setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).
                setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    }

    public static Uri getFileProviderUri(Context context, String path) {
        // The authority is the application id plus ".fileprovider" and must match a FileProvider
        // declared in the manifest; FileProvider throws IllegalArgumentException for a file
        // outside its configured paths.
        return FileProvider.getUriForFile(context, "com.feelmatic.trial".concat(".fileprovider"), new File(path));
    }

    /**
     * Gives null when no persisted grant covers the path; otherwise the tree URI plus a document
     * segment on the primary volume, with the path encoded by Uri.encode, so "DCIM/a" becomes
     * "DCIM%2Fa".
     */
    public static String buildDocumentUri(Context context, String path) {
        String uri = findPersistedUri(context, path);
        if (uri != null)
            uri += "/document/primary%3A" + Uri.encode(path);
        return uri;
    }

    public static String findPersistedUri(Context context, String path) {
        // Reuses createPersistentAccessIntent so the URI checked here is built exactly as the one
        // offered to the picker.
        String matchingUri = ((Uri) createPersistentAccessIntent(context, path).
                getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)).toString();
        // Grants are stored on tree URIs, so the document form "…/documents/document/…" is
        // rewritten to "…/documents/tree/…" before comparing.
        matchingUri = matchingUri.replace("documents/document", "documents/tree");
        Log2.debug("ActivityUtils", "permission to match = " + matchingUri);
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission p : permissions) {
            Log2.debug("ActivityUtils", "saved permission = " + p.toString());
            // Matching is by exact string equality and needs read permission; a write-only grant
            // does not count.
            if (p.getUri().toString().equals(matchingUri) && p.isReadPermission())
                return matchingUri;
        }
        return null;
    }

    public static boolean hasPersistedAccess(Context context, String path) {
        return findPersistedUri(context, path) != null;
    }

    // Points the document tree picker of the primary volume at the given path.
    public static Intent createPersistentAccessIntent(Context context, String path) {
        // getSystemService can return null, and the primary volume's tree intent supplies the
        // starting root URI.
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = storageManager.getPrimaryStorageVolume();
        Intent intent = volume.createOpenDocumentTreeIntent();
        Uri root = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        Log2.debug("ActivityUtils", "initial root for persistent access " + root);
        String uri = root.toString();
        // Turns the volume's root URI into a document URI, then appends an encoded colon and the
        // encoded path so the picker opens at that folder.
        uri = uri.replace("/root/", "/document/");
        uri += "%3A" + Uri.encode(path);
        root = Uri.parse(uri);
        // The adjusted URI replaces the original extra; findPersistedUri reads this same extra
        // back.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, root);
        Log2.debug("ActivityUtils", "requiring persistent access to" + root);
        return intent;
    }

    public static Uri getIntentUri(Intent intent) {
        Uri[] uris = getIntentUris(intent);
        // First URI from getIntentUris, or null when the intent carries none.
        return uris.length > 0 ? uris[0] : null;
    }

    // Takes the URIs of the clip data, or the data URI when there is no clip data.
    public static Uri[] getIntentUris(Intent intent) {
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            int itemCount = clipData.getItemCount();
            // A clip with zero items falls through to an empty array; the data URI is read only
            // when there is no clip data at all.
            if (itemCount > 0) {
                Uri[] uris = new Uri[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    uris[i] = clipData.getItemAt(i).getUri();
                }
                return uris;
            }
        } else {
            Uri data = intent.getData();
            if (data != null) {
                return new Uri[] {data};
            }
        }
        return new Uri[0];
    }

    private static int getBottomNavHeight(Context context) {
        // Height of the bottom navigation bar in whole pixels, used to lift bottom toasts above
        // it.
        return context.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_view_height);
    }

    public static Intent createOpenVideoAndImageIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).
                addCategory(Intent.CATEGORY_OPENABLE).
                setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).
                setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "*/*").
                putExtra(Intent.EXTRA_MIME_TYPES, new String[]{ "video/*", "image/*" });
    }

    public static Intent createOpenVideoIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).
                addCategory(Intent.CATEGORY_OPENABLE).
                setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).
                setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
    }

    public static Intent createOpenAudioIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).
                addCategory(Intent.CATEGORY_OPENABLE).
                setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).
                setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*");
    }

    /**
     * Lines are joined with no separator, so "a\nb" reads as "ab"; an IOException gives "" and the
     * finally block still closes the stream, ignoring close errors.
     */
    public static String readRawResourceText(Context context, int resId) {
        InputStream inputStream = null;
        StringBuilder builder = new StringBuilder();
        try {
            Resources resources = context.getResources();
            inputStream = resources.openRawResource(resId);
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            return "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return builder.toString();
    }

    /**
     * Each non-null view gets a fixed transition name so views with the same names in the started
     * activity can pair with it; with both views null the transition has no shared elements.
     */
    public static Bundle makeSharedElementOptions(Activity activity, View picture,
                                                                  View name) {
        List<Pair<View, String>> pairs = new ArrayList<>();
        if (name != null) {
            name.setTransitionName("user_name");
            pairs.add(new Pair<>(name, "user_name"));
        }
        if (picture != null) {
            picture.setTransitionName("user_picture");
            pairs.add(new Pair<>(picture, "user_picture"));
        }
        return ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                pairs.toArray(new Pair[pairs.size()])).toBundle();
    }

    /**
     * A null view holder gives an empty Bundle rather than null; a view id missing from the item
     * gives null, which makeSharedElementOptions skips.
     */
    public static Bundle makeTransitionOptions(Activity activity, RecyclerView.ViewHolder vh,
                                                               int userPictureResId, int userNameResId) {
        if (vh != null) {
            View name = vh.itemView.findViewById(userNameResId);
            View picture = vh.itemView.findViewById(userPictureResId);
            return makeSharedElementOptions(activity, picture, name);
        }
        return new Bundle();
    }

    public static Bundle makeViewHolderTransitionOptions(Activity activity,
                                                                         RecyclerView.ViewHolder vh) {
        return makeTransitionOptions(activity, vh, R.id.user_picture,
                R.id.user_name);
    }


    public static int getScreenWidth() {
        // Resources.getSystem reports the full display size in pixels, not the size of the app
        // window.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static void setButtonBottomDrawable(Button button, int drawable) {
        button.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
    }

    public static void setParentVisibility(View view, int visibility) {
        ViewParent parent = view.getParent();
        // Only a parent that is a View is changed; a null or non-View parent is left alone.
        if (parent instanceof View)
            ((View) parent).setVisibility(visibility);
    }

    public static void setLeftDrawable(TextView textView, int drawable) {
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
    }

    public static void setRightDrawable(TextView textView, int drawable) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
    }

    public static void setActionBarTitle(Context context, String title) {
        if (context instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)context).getSupportActionBar();
            if (actionBar != null) {
                // A null title hides both the home icon and the title.
                actionBar.setDisplayShowHomeEnabled(title != null);
                actionBar.setDisplayShowTitleEnabled(title != null);
                actionBar.setTitle(title);
            }
        }
    }

    public static void setViewHeight(View view, int height) {
        // The layout params must be MarginLayoutParams or the cast throws ClassCastException;
        // setLayoutParams is needed to request a new layout with the changed height.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setViewWidth(View view, int width) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    public static void shareMedia(Context activity, String path) {
        shareMediaList(activity, Collections.singletonList(path));
    }

    public static void shareMediaList(Context activity, List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // Local paths go through FileProvider so receivers get content URIs; any other path is
            // parsed as a URI as it stands.
            uris.add(MediaUtil.isLocalFile(path) ? getFileProviderUri(activity, path) : Uri.parse(path));
        }
        // One URI uses ACTION_SEND with a single stream; zero or several use ACTION_SEND_MULTIPLE
        // with a list, so an empty path list still opens the chooser.
        boolean oneFile = uris.size() == 1;
        String sharingAction = oneFile? Intent.ACTION_SEND: Intent.ACTION_SEND_MULTIPLE;
        Intent intent = new Intent(sharingAction);
        intent.setType("*/*" );
        intent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.share_video_created_by,
                        activity.getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, "https://www.sharedmedia.example/");
        // The read grant lets the receiving app open the FileProvider content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (oneFile)
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        activity.startActivity(Intent.createChooser(intent, "Share Media"));
    }

    public static void shareVideo(Context activity, String videoPath, String videoTitle, String shareText) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        // A local video is shared through FileProvider, any other path is parsed as a URI, and the
        // intent is typed as MP4.
        Uri shareVideoUri = (MediaUtil.isLocalFile(videoPath)) ?
                getFileProviderUri(activity, videoPath) :
                Uri.parse(videoPath);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, videoTitle);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareVideoUri);
        activity.startActivity(Intent.createChooser(shareIntent, "Share Video"));
    }

    public static void showSnackbar(View view, String message, String action,
                                    View.OnClickListener clickListener,
                                    Snackbar.Callback dismissCallback) {
        int duration = Snackbar.LENGTH_LONG;
        Snackbar snackbar = Snackbar.make(view, message, duration);
        View snackbarView = snackbar.getView();
        // snackbar_text is the Material library's message view inside the snackbar layout,
        // recoloured white here.
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);
        Context context = view.getContext();
        tv.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.camera_accent));
        // The action, its text colour and the dismiss callback are all set on the same snackbar
        // before it is shown.
        snackbar.setAction(action, clickListener).setActionTextColor(-1).addCallback(dismissCallback);
        snackbar.show();
    }

    public static void setBackNavigationEnabled(Context context, boolean enabled) {
        // Contexts that are not AppCompatActivity, or activities without a support action bar, are
        // ignored.
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity)context;
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                if (enabled) {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_back_white_36dp);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                } else {
                    // Clearing the indicator and disabling home-as-up together remove the back
                    // arrow.
                    actionBar.setHomeAsUpIndicator(null);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }
            }
        }
    }

    public static Menu createPopupMenu(View anchor, List menuItems,
                                       PopupMenu.OnMenuItemClickListener listener) {
        // The arguments after the menu items are passed straight to ViewUtils.showPopupMenu.
        return ViewUtils.showPopupMenu(anchor, menuItems, false, -1, listener);
    }

    public static void showToastResource(Activity activity, int resId) {
        if (activity != null) {
            // The string is looked up on the calling thread; only showing the toast moves to the
            // UI thread.
            String message = activity.getString(resId);
            postToastOnUiThread(activity, message, Toast.LENGTH_SHORT, false);
        }
    }

    private static void postToastOnUiThread(Activity activity, String message, int duration, boolean adjustPosition) {
        if (activity != null) {
            // runOnUiThread runs at once when already on the UI thread and posts otherwise; a null
            // activity is ignored.
            activity.runOnUiThread(() -> showToastOnUiThread(activity, message, duration, adjustPosition));
        }
    }

    public static void showToast(Activity activity, String message) {
        postToastOnUiThread(activity, message, Toast.LENGTH_SHORT, false);
    }

    public static void showBottomToast(Activity activity, String message, boolean adjustPosition) {
        postToastOnUiThread(activity, message, Toast.LENGTH_SHORT, adjustPosition);
    }

    public static void postViewToast(View view, String s) {
        // view.post queues the toast on the view's UI thread.
        view.post(() -> showViewToast(view, s));
    }

    public static void slideOutView(View view, long duration) {
        // Moves from the current position down by the view's height, read now; a view not yet laid
        // out has height 0 and does not move.
        Animation slideOut = new TranslateAnimation(0.0f, 0.0f, 0.0f, view.getHeight());
        slideOut.setDuration(duration);
        // fillAfter keeps the view at its end position, and the listener then makes it INVISIBLE.
        slideOut.setFillAfter(true);
        view.startAnimation(slideOut);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public static void slideInView(View view, long duration) {
        // The view is made visible first so the slide from one height below up to its place is
        // drawn.
        view.setVisibility(View.VISIBLE);
        Animation slideIn = new TranslateAnimation(0.0f, 0.0f, view.getHeight(), 0.0f);
        slideIn.setDuration(duration);
        slideIn.setFillAfter(true);
        view.startAnimation(slideIn);
    }

    public static void startActivityForFragment(Fragment fragment, Intent intent, int requestCode, View sourceView) {
        try {
            // options is null when there is no source view, which starts the activity without a
            // scale-up animation.
            Bundle options = makeScaleUpOptions(sourceView);
            fragment.startActivityForResult(intent, requestCode, options);
        } catch (Exception e) {
            FragmentActivity activity = fragment.getActivity();
            String infoText = activity.getString(R.string.intent_not_found);
            showToast(activity, infoText);
        }
    }

    public static void swapViews(View visibleView, View invisibleView) {
        visibleView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the hidden view's layout space, so the layout does not shift.
        invisibleView.setVisibility(View.INVISIBLE);
    }

    public static boolean validateTextInput(TextInputLayout textInputLayout,
                            String emptyMessage, String longMessage) {
        String enteredText = textInputLayout.getEditText().getText().toString();
        // A null emptyMessage skips the empty check, and a null longMessage skips the length
        // check.
        if (emptyMessage != null && TextUtils.isEmpty(enteredText)) {
            textInputLayout.setError(emptyMessage);
            return false;
        }
        // With a counter maximum of 20, a 25-character entry sets longMessage and returns false.
        if (longMessage != null && enteredText != null && enteredText.length() > textInputLayout.
                getCounterMaxLength()) {
            textInputLayout.setError(longMessage);
            return false;
        }
        return true;
    }

    public static boolean validateTextInputWithLimit(TextInputLayout textInputLayout,
            String enteredText, String emptyMessage, String longMessage) {
        // Same checks as validateTextInput, but on text the caller supplies, not on the layout's
        // EditText.
        if (emptyMessage != null && TextUtils.isEmpty(enteredText)) {
            textInputLayout.setError(emptyMessage);
            return false;
        }
        if (longMessage != null && enteredText != null &&
                enteredText.length() > textInputLayout.getCounterMaxLength()) {
            textInputLayout.setError(longMessage);
            return false;
        }
        return true;
    }

    public static void disableClickTemporarily(View view) {
        view.setClickable(false);
        // Clicks stay off for 500 ms; the view is re-enabled only if it is still attached, so a
        // detached view stays unclickable.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.isAttachedToWindow())
                    view.setClickable(true);
            }
        }, 500);
    }

    // Mutes or unmutes the system stream, only when notification policy access is granted.
    public static void adjustMediaVolume(Context context, boolean unmute) {
        // The notification policy check exists only from API 23, so older devices skip the change
        // entirely.
        int latestApiLevel = Build.VERSION.SDK_INT;
        if (latestApiLevel >= Build.VERSION_CODES.M) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Without notification policy access the stream is left unchanged.
            if (mNotificationManager == null ||
                    !mNotificationManager.isNotificationPolicyAccessGranted()) {
                return;
            }
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // The flags value 0 changes the system stream without showing a volume UI.
            if (audioManager != null)
                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM,
                        unmute ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
        }
    }

    /**
     * Scales the new activity up from the source view's top-left corner with a zero starting size;
     * a null view gives null options.
     */
    public static Bundle makeScaleUpOptions(View sourceView) {
        if (sourceView != null) {
            return ActivityOptions.makeScaleUpAnimation(sourceView, 0, 0, 0, 0).toBundle();
        } else
            return null;
    }
}
