/*
 * Creates, stores and passes around Logo objects taken from four sources: an intent Bundle, saved
 * preferences, a raw app resource, or a Sasset file. Each built-in logo is copied into baseDir and
 * tagged with the origin "asset" or "sasset". The isAssetLogo, isSassetLogo and isUserLogo checks
 * tell them apart by that tag. toBundle and logoFromBundle share the same Bundle keys, and
 * saveLogo writes the preference keys that restoreLogo reads.
 */
package app.builder;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import app.audio.DefaultSettings;
import app.audio.FileLocator;
import app.device.Preferences;
import app.media.MediaUtil;
import app.util2.FileUtils;
import com.weldavia.archive.Sasset;
import com.weldavia.archive.project.Logo;

import java.io.File;
import java.io.InputStream;

public abstract class LogoHelper {

	/**
	 * Reads the keys written by toBundle. A missing size falls back to 150 and a missing position
	 * or shape to 0.
	 */
	public static Logo logoFromBundle(Bundle data) {
		String originPath = data.getString("input_path");
		String destPath = data.getString("output_path");
		int logoAlignment = data.getInt("logo_position", 0);
		int logoDimension = data.getInt("logo_size", 150);
		int logoShape = data.getInt("logo_shape", 0);
		boolean logoPreroll = data.getBoolean("logo_preroll", false);
		String cropRect = data.getString("crop_rect");

		Logo logo = new Logo(destPath, logoAlignment, logoDimension, logoShape, logoPreroll, cropRect);
		logo.setOrigin(originPath);
		return logo;
	}

	/**
	 * Rebuilds the logo saved by saveLogo. It returns null when the saved origin is not accessible
	 * to MediaUtil. The output path is not saved; it is always rebuilt as a .png under baseDir.
	 */
	public static Logo restoreLogo(Context context, String baseDir) {
		Logo logo = null;

		String originPath = Preferences.getString("logo_origin");

		if (MediaUtil.isAccessible(context, originPath)) {
			String logoDest = buildOutputPath(baseDir, ".png");

			int alignment = Preferences.getInt("logo_alignment", DefaultSettings.defaultLogoAlignment);
			int dimension = Preferences.getInt("logo_size", 150);
			int shape = Preferences.getInt("logo_shape", 0);
			boolean preroll = Preferences.getBoolean("logo_prerolled", false);
			String cropRect = Preferences.getString("logo_crop_rect");

			logo = new Logo(logoDest, alignment, dimension, shape, preroll, cropRect);
			logo.setOrigin(originPath);
		}

		return logo;
	}

	public static Logo loadDefaultRawLogo(Context context, String baseDir) {
		return loadRawResourceLogo(context, baseDir, "logo");
	}
	
	/**
	 * Looks up a raw resource by name, copies it into baseDir and returns a logo tagged "asset".
	 * It returns null if getIdentifier returns 0 (no such resource), if the copy fails, or if any
	 * exception is thrown, which is printed and swallowed.
	 */
	public static Logo loadRawResourceLogo(Context context, String baseDir, String assetName) {
		Logo logo = null;
		String outputPath = buildOutputPath(baseDir, ".png");

		try {
			Resources res = context.getResources();
			int resId = res.getIdentifier(assetName, "raw", context.getPackageName());
			if (resId != 0) {
				InputStream in_s = res.openRawResource(resId);
				File dest = new File(outputPath);
				boolean copied = FileUtils.copyStreamToFile(in_s, dest);
				if (copied) {
					boolean preroll = Preferences.getBoolean("logo_prerolled", false);
					// Uses fixed alignment, dimension and shape values instead of saved ones. Only
					// the preroll flag comes from preferences.
					logo = new Logo(outputPath, 4, -1, 0, preroll, null);
					logo.setOrigin("asset");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return logo;
	}

	public static Logo loadSassetLogo(Sasset logoInfo, String baseDir) {
		Logo logo = null;

		try {
			// Keeps the source file's extension, unlike the other paths, which always use .png.
			// Preroll is always false here.
			String outputPath = buildOutputPath(baseDir, FileUtils.getExtension(logoInfo.getUri()));

			boolean ok = FileUtils.copyFile(logoInfo.getUri(), outputPath);
			if (ok) {
				logo = new Logo(outputPath, 4, -1, 0, false, null);
				logo.setOrigin("sasset");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return logo;
	}

	/**
	 * Joins baseDir, the platform separator and the name FileLocator gives for the extension. A
	 * null baseDir throws NullPointerException from concat.
	 */
	private static String buildOutputPath(String baseDir, String extension) {
		String outputPath = baseDir.concat(File.separator).concat(FileLocator.logoName(extension));
		return outputPath;
	}

	public static boolean isAssetLogo(Logo logo) {
		return logo != null && "asset".equals(logo.getOrigin());
	}

	public static boolean isSassetLogo(Logo logo) {
		return logo != null && "sasset".equals(logo.getOrigin());
	}

	/**
	 * Any non-null logo whose origin is neither tag, including a null origin, counts as a user
	 * logo.
	 */
	public static boolean isUserLogo(Logo logo) {
		return logo != null && !isAssetLogo(logo) && !isSassetLogo(logo);
	}

	/**
	 * Packs a logo into the keys logoFromBundle reads, plus "deletable", "app_title" and
	 * "transparent". A null logo produces the defaults: size 150, shape 0, alignment 0 and no
	 * origin.
	 */
	public static Bundle toBundle(Logo logo, String baseDir, String title, boolean deletable) {
		int dimension = 150;
		int shape = 0;
		int alignment = 0;
		String originPath = null;
		boolean preroll = false;
		String cropRect = null;


		if (logo != null) {
			int i = logo.getDimension();
			shape = logo.getShape();
			alignment = logo.getAlignment();
			originPath = logo.getOrigin();
			preroll = logo.isPrerolled();
			cropRect = logo.getRect();
			// Only a dimension of exactly 0 is replaced by 150. The -1 used for built-in logos is
			// passed through unchanged.
			if (i != 0)
				dimension = i;
		}

		// The output path is always a .png in baseDir, even for a Sasset logo that was copied with
		// another extension.
		String logoDest = buildOutputPath(baseDir, ".png");

		Bundle data = new Bundle();
		data.putString("output_path", logoDest);
		data.putString("input_path", originPath);
		data.putInt("logo_position", alignment);
		data.putInt("logo_size", dimension);
		data.putInt("logo_shape", shape);
		data.putBoolean("logo_preroll", preroll);
		data.putString("crop_rect", cropRect);
		data.putBoolean("deletable", deletable);
		data.putString("app_title", title);
		data.putBoolean("transparent", true);
		return data;
	}

	/**
	 * The logo must not be null. The preroll flag is stored under "logo_prerolled", which is the
	 * key restoreLogo and loadRawResourceLogo read.
	 */
	public static void saveLogo(Logo logo) {
		Preferences.putString("logo_origin", logo.getOrigin());
		Preferences.putInt("logo_alignment", logo.getAlignment());
		Preferences.putInt("logo_size", logo.getDimension());
		Preferences.putString("logo_crop_rect", logo.getRect());
		Preferences.putBoolean("logo_prerolled", logo.isPrerolled());
		Preferences.putInt("logo_shape", logo.getShape());
	}

}
