package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.audio.FileLocator;
import app.log.Log2;

/** Crops an image to the aspect ratio of a frame and scales it to the frame's size. */
public abstract class ImageCropper {
    private static final String TAG = "ImageCropper";

    /**
     * Writes the middle of the image, cut to width:height and scaled to width x height, as a JPEG into the folder.
     * Returns the file's path and the cut rectangle in the image (Rect.flattenToString), or null when the image
     * cannot be read or written.
     */
    public static Pair<String, String> crop(Context context, Uri uri, File folder, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            if (imageWidth <= 0 || imageHeight <= 0) {
                Log2.warn(TAG, "not an image " + uri);
                return null;
            }

            // the largest rectangle of the frame's ratio in the middle of the image
            Rect rect;
            if ((long) imageWidth * height > (long) imageHeight * width) {
                int cutWidth = (int) ((long) imageHeight * width / height);
                int left = (imageWidth - cutWidth) / 2;
                rect = new Rect(left, 0, left + cutWidth, imageHeight);
            } else {
                int cutHeight = (int) ((long) imageWidth * height / width);
                int top = (imageHeight - cutHeight) / 2;
                rect = new Rect(0, top, imageWidth, top + cutHeight);
            }

            int sample = 1;
            while (rect.width() / (sample * 2) >= width && rect.height() / (sample * 2) >= height) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap decoded;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            if (decoded == null) {
                return null;
            }

            Bitmap cut = Bitmap.createBitmap(decoded, rect.left / sample, rect.top / sample,
                    Math.min(rect.width() / sample, decoded.getWidth() - rect.left / sample),
                    Math.min(rect.height() / sample, decoded.getHeight() - rect.top / sample));
            Bitmap scaled = Bitmap.createScaledBitmap(cut, width, height, true);

            folder.mkdirs();
            File file = new File(folder, FileLocator.imageNameWithExt(".jpg"));
            for (int i = 1; file.exists(); i++) {
                file = new File(folder, FileLocator.imageNameWithExt("_" + i + ".jpg"));
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return new Pair<>(file.getAbsolutePath(), rect.flattenToString());
        } catch (Exception e) {
            Log2.warn(TAG, "crop " + uri + " " + e);
            return null;
        }
    }
}
