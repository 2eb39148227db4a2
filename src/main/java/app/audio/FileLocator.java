/*
 * Builds file and folder paths for images, media, configuration, plans and projects. init must run
 * first: it records the internal files directory and, only if external storage is mounted, the
 * app-specific external directory. Every helper that works on external storage goes through
 * ensureSubdir, which returns null when its parent is null or the folder cannot be created, and
 * callers pass that null on as a null path. New file names combine a prefix, a timestamp with
 * one-second precision and a suffix, so two names made within the same second can match.
 */
package app.audio;

import android.content.Context;
import android.os.Environment;

import app.util2.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class FileLocator {

    /**
     * Internal app files directory, set by init; it is null if init has not run.
     */
    private static String baseDir;
    /**
     * Remains null when external storage was not mounted at init time.
     */
    private static File externalDir;
    /**
     * One shared formatter gives four-digit year, month and day, an underscore, then the 24-hour
     * time down to seconds.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    public static void init(Context ctx) {
        baseDir = ctx.getFilesDir().getAbsolutePath();

        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            externalDir = ctx.getExternalFilesDir(null);
        }
    }

    private static File ensureSubdir(File parent, String child) {
        if (parent == null) return null;
        File dir = new File(parent, child);
        // mkdirs also creates any missing parent folders. The folder is returned if it already
        // existed or was created, and null otherwise.
        return (dir.exists() || dir.mkdirs()) ? dir : null;
    }

    public static String imagePath(String name) {
        return new File(baseDir, name + ".jpg").getAbsolutePath();
    }

    public static String configPath() {
        return new File(baseDir, "configuration.json").getAbsolutePath();
    }

    public static String newImageName() {
        return imageNameWithExt(".jpg");
    }

    public static String newVideoName() {
        return timestampedName("video", ".mp4");
    }

    public static String newAudioName() {
        return timestampedName("audio", ".wav");
    }

    public static String logoName(String ext) {
        return timestampedName("logo", ext);
    }

    public static File assetFile(String filename) {
        // The filename is used as the suffix with no separator, so "clip.png" becomes
        // "asset_<timestamp>clip.png".
        String ts = timestampedName("asset", filename);
        // When external storage is missing, externalSubdir returns null and java.io.File treats
        // the name as a relative path.
        return new File(externalSubdir(BrandNames.assetsName), ts);
    }

    public static String imageNameWithExt(String ext) {
        return timestampedName("img", ext);
    }

    private static String timestampedName(String prefix, String suffix) {
        return prefix + "_" + timestampFormat.format(new Date()) + suffix;
    }

    public static File projectDir(String projectId, boolean useExternal) {
        File root = projectsRoot("projects", useExternal);
        return ensureSubdir(root, projectId);
    }

    public static String projectDirPath(String projectId, boolean useExternal) {
        File dir = projectDir(projectId, useExternal);
        return (dir != null) ? dir.getAbsolutePath() : null;
    }

    public static String projectFile(String projectId, String path) {
        File projectDir = projectDir(projectId, false);
        return (projectDir != null) ? new File(projectDir, path).getAbsolutePath() : null;
    }

    public static void deleteProject(String projectId, boolean useExternal) {
        String path = projectDirPath(projectId, useExternal);
        if (path != null) FileUtils.deleteRecursively(new File(path));
    }

    public static String supportZipPath() {
        File workDir = workDir();
        return (workDir != null) ? new File(workDir, "support.zip").getAbsolutePath() : null;
    }

    public static String tempPath(String name) {
        // No separator is added, so tempPath("a.wav") resolves to "tempa.wav" inside baseDir.
        return new File(baseDir, "temp" + name).getAbsolutePath();
    }

    public static String planPath() {
        return new File(baseDir, "plan.json").getAbsolutePath();
    }

    private static File workDir() {
        return externalSubdir("work");
    }

    private static File projectsRoot(String name, boolean useExternal) {
        // true selects the shared storage folder from externalRoot; false selects the app-specific
        // external directory recorded by init.
        File parent = useExternal ? externalRoot() : externalDir;
        return ensureSubdir(parent, name);
    }

    private static File externalSubdir(String child) {
        return ensureSubdir(externalDir, child);
    }

    @SuppressWarnings("deprecation")
    private static File externalRoot() {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) return null;

        File extRoot = Environment.getExternalStorageDirectory();
        File appDir = new File(extRoot, "feelmatic");
        // mkdir creates only this one level under the storage root.
        return (appDir.exists() || appDir.mkdir()) ? appDir : null;
    }
}
