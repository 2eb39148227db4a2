package com.weldavia.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.feelmatic.trial.R;
import com.google.android.material.chip.Chip;

import java.io.File;

import app.util2.FileUtils;

/** Image loading with Glide; a picture path of the server is joined to its base url. */
public abstract class GlideUtils {

    private static String url(String baseUrl, String path) {
        return path != null ? baseUrl + path : null;
    }

    public static void load(String url, ImageView view) {
        Glide.with(view).load(url).into(view);
    }

    // Also keeps the downloaded image at savePath.
    public static void load(String url, ImageView view, String savePath) {
        load(url, view);
        if (savePath != null) {
            Glide.with(view).asFile().load(url).into(new CustomTarget<File>() {
                @Override
                public void onResourceReady(File resource, Transition<? super File> transition) {
                    FileUtils.copyFile(resource, new File(savePath));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
        }
    }

    // A user's avatar, round.
    public static void loadPicture(String baseUrl, String path, ImageView view) {
        loadWithPlaceholder(baseUrl, path, view, R.drawable.ic_avatar_grey_24dp);
    }

    public static void loadWithPlaceholder(String baseUrl, String path, ImageView view, int placeholderRes) {
        Glide.with(view).load(url(baseUrl, path)).circleCrop().placeholder(placeholderRes).error(placeholderRes)
                .into(view);
    }

    // A user's avatar as the chip icon.
    public static void loadImage(String baseUrl, String path, Chip chip) {
        Glide.with(chip).load(url(baseUrl, path)).circleCrop().into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                chip.setChipIcon(resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                chip.setChipIcon(placeholder);
            }
        });
    }

    // A local picture that may have just been rewritten, so never from a cache.
    public static void loadFile(String path, ImageView view, boolean circle) {
        RequestBuilder<Drawable> request = Glide.with(view).load(new File(path)).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        (circle ? request.circleCrop() : request).into(view);
    }

    public static void loadThumbnail(String pathOrUrl, ImageView view) {
        Glide.with(view).load(pathOrUrl).centerCrop().error(R.drawable.video).into(view);
    }

    public static void loadVideoThumbnail(String baseUrl, String thumbnail, ImageView view) {
        loadThumbnail(url(baseUrl, thumbnail), view);
    }

    // The video frame at timeMs, at width x height.
    public static void loadFrame(String path, long timeMs, int width, int height, ImageView view) {
        Glide.with(view).load(path).frame(timeMs * 1000).override(width, height).centerCrop()
                .error(R.drawable.video).into(view);
    }
}
