/*
 * Builds Preroll objects, each an opening or closing clip, from four sources: a Bundle of editor
 * extras, a raw video resource shipped with the app, values saved in preferences, and an archive
 * asset. toBundle and fromBundle use the same string keys, so a Preroll can be packed into extras
 * and rebuilt from them later. savePreferences stores the origin and crop rect under preroll- or
 * postroll-specific keys, and fromPreferences reads those keys back. currentUserHeadline supplies
 * the default headline from the current user's profile.
 */
package app.builder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.weldavia.archive.Sasset;
import com.weldavia.archive.project.Preroll;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Profile;

import app.device.Preferences;
import app.index.UserIndex;
import app.util2.FileUtils;

import app.media.MediaUtil;
import app.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;

public abstract class PrerollFactory {

    /**
     * Reads the keys that toBundle writes. A missing "postroll" key counts as a preroll. For a
     * preroll, the image already at output_path is decoded, the text overlay is drawn on it, and
     * the result is written back to the same path as a JPEG. A postroll is only described, and its
     * file is not touched.
     */
    public static Preroll fromBundle(Context context, Bundle bundle) {

        // Input
        String inputPath = bundle.getString("input_path");
        String outputPath = bundle.getString("output_path");
        String headline = bundle.getString("headline");
        String title = bundle.getString("title");
        String subtitle = bundle.getString("subtitle");
        String cropRect = bundle.getString("crop_rect");
        boolean isPostroll = bundle.getBoolean("postroll", false);

        // Init from
        Preroll preroll = new Preroll(outputPath);
        preroll.setTitle(title);
        preroll.setSubtitle(subtitle);
        preroll.setHeadline(headline);
        preroll.setRect(cropRect);
        preroll.setOrigin(inputPath);
        // Image-based prerolls get a fixed 3000 ms length, the same value fromPreferences uses.
        preroll.setDuration(3000);
        preroll.setPostroll(isPostroll);

        // Just overlays background for preroll
        if (!isPostroll) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // drawOverlay draws onto the decoded bitmap, and Android can only draw on a
                // mutable bitmap, so it is requested as mutable.
                options.inMutable = true;
                // decodeFile returns null when the file is missing or cannot be decoded. The later
                // compress call then throws, the catch below logs it, and the Preroll is still
                // returned with its file unchanged.
                Bitmap bitmap = BitmapFactory.decodeFile(outputPath, options);
                PrerollOverlay.drawOverlay(context, bitmap, headline, title, subtitle);
                // Overwrites the source image at output_path at quality 100, so the stored file
                // carries the overlaid text from now on.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(outputPath));
            } catch (Exception e) {
                // A rendering failure is only logged, and the caller still receives the Preroll.
                e.printStackTrace();
            }
        }

        return preroll;
    }

    /**
     * Creates a {@link Preroll} (or a postroll) using the default asset
     *
     * @param context      used to read the raw resource
     * @param destFolder   the full path to the folder where the file will be written
     * @param isPostroll   if {@code true} will create a postroll
     * @return the new {@link Preroll} object or {@code null} if can't be created
     */
    public static Preroll createFromRawResource(
            Context context,
            String destFolder,
            boolean isPostroll) {

        // Serves as the base name of the copied file and as the raw resource name when a preroll
        // is requested.
        final String name = "preroll";

        try {
            // Path
            String destPath = destFolder + File.separator + name + ".mp4";

            // Raw resources
            Resources res = context.getResources();
            // getIdentifier returns 0 when the package has no raw resource with that name, and the
            // next line turns that into a null result.
            int resId = res.getIdentifier(isPostroll ? "postroll" : name, "raw", context.getPackageName());
            if (resId == 0)
                return null;

            // Copy the raw mp4 to dest
            if (!FileUtils.copyStreamToFile(res.openRawResource(resId), new File(destPath)))
                return null;

            // Meta
            long durationMs = MediaUtil.getDuration(context, destPath);
            // Duration and size are measured on the copy at destPath, not on the resource stream.
            long sizeBytes = MediaUtil.getFileSize(context, destPath);

            // Result
            Preroll result = new Preroll(destPath);
            // The origin stays null because this clip comes from a resource, whereas fromBundle
            // and fromPreferences set it to a picked input path.
            result.setOrigin(null);
            result.setPostroll(isPostroll);
            result.setDuration(durationMs);
            result.setSize(sizeBytes);

            return result;

        } catch (Exception e) {
            // Any exception is logged, and control falls through to the null return below.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Rebuilds an image preroll or postroll from the origin and crop rect that savePreferences
     * stored. It returns null when no valid origin is saved. The output path is fixed: with
     * isPostroll true and baseDir "/p" it is "/p/postroll.jpg". Only the object is built, and no
     * overlay is drawn here, unlike fromBundle.
     */
    public static Preroll fromPreferences(
            boolean isPostroll,
            String baseDir,
            String title) {

        // Read
        String inputPath = Preferences.getString(isPostroll ? "postroll_origin" : "preroll_origin");

        // Already set background?
        if (StringUtils.isValid(inputPath)) {

            // Prepare
            String outputPath = baseDir
                    + File.separator
                    + (isPostroll ? "postroll" : "preroll") + ".jpg";

            // The crop rect is kept as the stored string and passed through unparsed.
            String cropRect = Preferences.getString(isPostroll ? "postroll_crop_rect" : "preroll_crop_rect");

            // Create
            Preroll preroll = new Preroll(outputPath);
            preroll.setPostroll(isPostroll);
            preroll.setHeadline(currentUserHeadline());
            preroll.setTitle(title);
            preroll.setRect(cropRect);
            preroll.setOrigin(inputPath);
            // Same fixed 3000 ms length as fromBundle. The subtitle is left unset here.
            preroll.setDuration(3000);

            return preroll;

        } else {

            // Leave a 'null'
            return null;
        }
    }

    /**
     * Copies the asset's file into destFolder as "preroll" or "postroll" plus the extension taken
     * from the asset URI. Media whose measured duration is 0 is rejected. On success it returns a
     * Preroll with that duration, the file size and the transition "NullTransition".
     */
    public static Preroll fromAssetFile(
            Sasset asset,
            Context context,
            String destFolder,
            boolean isPostroll) {
        try {
            // Path
            String assetUri = asset.getUri();
            String destPath = destFolder + File.separator + (isPostroll ? "postroll" : "preroll") + FileUtils.getExtension(assetUri);

            // Copy the asset to dest
            if (!FileUtils.copyFile(asset.getUri(), destPath))
                return null;

            // Invalid Media?
            long durationMs = MediaUtil.getDuration(context, destPath);
            // A zero duration is treated as invalid media. The copied file stays at destPath, but
            // null is returned.
            if (durationMs == 0)
                return null;

            // Meta
            long sizeBytes = MediaUtil.getFileSize(context, destPath);

            // Result
            Preroll result = new Preroll(destPath);
            result.setOrigin(null);
            result.setPostroll(isPostroll);
            result.setDuration(durationMs);
            result.setSize(sizeBytes);
            // Within this class, only asset-based prerolls get a transition name.
            result.setTransition("NullTransition");

            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the profile nick, replaced by "first last" when both names are non-null. It falls
     * back to the contact name when the result is still null, including when there is no profile.
     * Example: nick "jo", first "Ann", last "Lee" gives "Ann Lee". With no current user the result
     * is null.
     */
    private static String currentUserHeadline() {
        Contact contact = UserIndex.getInstance().getCurrentUser();
        String headline = null;
        if (contact != null) {
            Profile profile = contact.getProfile();
            if (profile != null) {
                headline = profile.getNick();
                String firstName = profile.getFirstName();
                String lastName = profile.getLastName();
                // Both parts must be non-null, but empty strings pass, so an empty first name
                // yields " Lee".
                if (firstName != null && lastName != null)
                    headline = firstName + " " + lastName;
            }
            if (headline == null)
                headline = contact.getName();
        }
        return headline;
    }

    /**
     * Packs a Preroll into the extras that fromBundle reads back. A null preroll yields defaults
     * for a new preroll: baseDir/preroll.jpg, the current user's headline, defaultTitle, and no
     * origin, rect or subtitle. The existing path goes out as output_path, so fromBundle later
     * overwrites that same file.
     */
    public static Bundle toBundle(
            Preroll preroll,
            String baseDir,
            String defaultTitle,
            String appName,
            boolean deletable) {

        // Data
        String outputPath;
        String title;
        String subtitle;
        String headline;
        String inputPath;
        String rect;
        boolean isPostroll;

        // From fresh
        if (preroll != null) {
            outputPath = preroll.getPath();
            title = preroll.getTitle();
            subtitle = preroll.getSubtitle();
            headline = preroll.getHeadline();
            inputPath = preroll.getOrigin();
            rect = preroll.getRect();
            isPostroll = preroll.isPostroll();

        }
        // Create new
        else {
            headline = currentUserHeadline();
            isPostroll = false;
            title = defaultTitle;
            inputPath = null;
            outputPath = baseDir + File.separator + "preroll.jpg";
            rect = null;
            subtitle = null;
        }

        // Pack
        Bundle extras = new Bundle();
        extras.putString("input_path", inputPath);
        extras.putString("output_path", outputPath);
        // A 1280x720 crop size (16:9) goes to the receiver of the extras; fromBundle does not read
        // it, nor "deletable" or "app_title".
        extras.putInt("crop_width", 1280);
        extras.putInt("crop_height", 720);
        extras.putString("crop_rect", rect);
        extras.putBoolean("postroll", isPostroll);
        extras.putBoolean("deletable", deletable);

        extras.putString("app_title", appName);
        extras.putString("title", title);
        extras.putString("subtitle", subtitle);
        extras.putString("headline", headline);

        return extras;
    }

    /**
     * Saves only the origin and crop rect, under separate keys for a preroll and a postroll;
     * fromPreferences takes the title from its caller and the headline from the current user. The
     * preroll must be non-null.
     */
    public static void savePreferences(Preroll preroll) {

        if (preroll.isPostroll()) {

            Preferences.putString("postroll_origin", preroll.getOrigin());
            Preferences.putString("postroll_crop_rect", preroll.getRect());

        } else {

            Preferences.putString("preroll_origin", preroll.getOrigin());
            Preferences.putString("preroll_crop_rect", preroll.getRect());
        }
    }
}
