/*
 * Draws a lower-third caption onto a bitmap in place. The caption is a colored band along the
 * bottom, with a headline, an upper-cased title, a thin separator line and a subtitle inside it.
 * drawOverlay reads colors, sizes and margins from resources. It scales them to the bitmap's
 * shorter side relative to a 480px reference and works out each text baseline from the top of the
 * band downward. drawLayers then paints in a fixed order with one shared Paint, shrinking the
 * title and subtitle so they fit the width.
 */
package app.builder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.log.Log2;
import com.feelmatic.trial.R;

public abstract class PrerollOverlay {

	/**
	 * Turns on the debug logging of computed sizes and positions.
	 */
	private static boolean logEnabled = true;
	private static final String TAG = "PrerollCustomizer";

	/**
	 * The background bitmap is drawn on directly through a Canvas, so it must be mutable; Canvas
	 * rejects immutable bitmaps.
	 */
	public static void drawOverlay(Context context, Bitmap background, String headline, String title, String subtitle) {

		Resources res = context.getResources();

		int overlayShadowColor = res.getColor(R.color.overlay_color_shadow);
		int overlayShadowSize = res.getInteger(R.integer.overlay_size_shadow);

		int overlayBackgroundColor = res.getColor(R.color.overlay_background_color);
		int overlayBackgroundHeight = res.getInteger(R.integer.overlay_background_height);

		int overlayHeadlineColor = res.getColor(R.color.overlay_color_headline);
		int overlayHeadlineSize = res.getInteger(R.integer.overlay_size_headline);

		int overlayTitleColor = res.getColor(R.color.overlay_color_title);
		int overlayTitleSize = res.getInteger(R.integer.overlay_size_title);

		int overlaySubtitleColor = res.getColor(R.color.overlay_color_subtitle);
		int overlaySubtitleSize = res.getInteger(R.integer.overlay_size_subtitle);

		int overlayMarginLeft = res.getInteger(R.integer.overlay_margin_left);
		int overlayMarginTop = res.getInteger(R.integer.overlay_margin_top);
		int overlayMarginBottom = res.getInteger(R.integer.overlay_margin_bottom);


		//------------------------------------------------------------------
		int width = background.getWidth();
		int height = background.getHeight();

		//adjust sizes relative to a 480px reference resolution
		double ratio = Math.min(width, height) / 480.0;
		// For example, a 1280x720 bitmap gives 720/480 = 1.5, so a 20px margin becomes 30px. Each
		// value is truncated to int.
		if (ratio != 1.0) {
			overlayMarginLeft = (int) (overlayMarginLeft * ratio);
			overlayMarginBottom = (int) (overlayMarginBottom * ratio);
			overlayMarginTop = (int) (overlayMarginTop * ratio);
			overlayHeadlineSize = (int) (overlayHeadlineSize * ratio);
			overlayTitleSize = (int) (overlayTitleSize * ratio);
			overlaySubtitleSize = (int) (overlaySubtitleSize * ratio);
			overlayBackgroundHeight = (int) (overlayBackgroundHeight * ratio);
		}

		//precalculate all y pos
		int backY = height - overlayBackgroundHeight;


		int headlineY = backY + overlayHeadlineSize + (int) (4 * ratio);
		int titleY = headlineY + overlayTitleSize + (int) (18 * ratio);
		int lineY = titleY + (int) (12 * ratio);
		int subtitleY = lineY + overlaySubtitleSize + (int) (6 * ratio);

		if (logEnabled) {
			Log2.debug(TAG, "margins:" + overlayMarginLeft + "," + overlayMarginTop + "," + overlayMarginBottom + " back:y=" + backY + " h=" + overlayBackgroundHeight);
			Log2.debug(TAG, "size:" + overlayHeadlineSize + "," + overlayTitleSize + "," + overlaySubtitleSize);
			Log2.debug(TAG, "y: " + headlineY + "," + titleY + "," + lineY + "," + subtitleY);
		}


		drawLayers(background,
				overlayMarginLeft, overlayMarginTop, overlayMarginBottom,
				//title
				title, titleY, overlayTitleColor, overlayTitleSize,
				//headline
				headline, headlineY, overlayHeadlineColor, overlayHeadlineSize,
				//subtitle
				subtitle, subtitleY, overlaySubtitleColor, overlaySubtitleSize,
				//line
				lineY, Color.WHITE,
				//background
				backY, overlayBackgroundColor, overlayBackgroundHeight,
				//shadow
				overlayShadowColor, overlayShadowSize);

	}

	/**
	 * Paints in this order: band, subtitle, line, title, headline. The single Paint carries its
	 * color, text size and shadow from one step to the next, so each step sets whatever it depends
	 * on.
	 */
	public static void drawLayers(Bitmap background,
			   int overlayMarginLeft, int overlayMarginTop, int overlayMarginBottom,
			   //title
			   String title, int titleY, int overlayTitleColor, int overlayTitleSize,
			   //headline
			   String headline, int headlineY, int overlayHeadlineColor, int overlayHeadlineSize,
			   //subtitle
			   String subtitle, int subtitleY, int overlaySubtitleColor, int overlaySubtitleSize,
			   //line
			   int lineY, int lineColor,
			   //background
			   int backY, int overlayBackgroundColor, int overlayBackgroundHeight,
			   //shadow
			   int overlayShadowColor, int overlayShadowSize) {



		int width = background.getWidth();
		int height = background.getHeight();

		Canvas canvas = new Canvas(background);

		// paint defines the text color and size
		Paint color = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawBitmap(background, 0, 0, color);

		color.setXfermode(new PorterDuffXfermode(
				android.graphics.PorterDuff.Mode.SRC_OVER));
		canvas.setDensity(0); // don't scale
		color.setColor(overlayBackgroundColor);

		//background block
		Rect rect = new Rect();
		rect.top = backY;
		rect.bottom = height;
		rect.left = 0;
		rect.right = width;
		// The band is drawn before the shadow layer is set, so it has no shadow.
		canvas.drawRect(rect, color);

		// The shadow then applies to all later text and the line, because they share this Paint.
		// The shadow size is not scaled by the ratio.
		if (overlayShadowSize > 0)
			color.setShadowLayer(overlayShadowSize, overlayShadowSize, overlayShadowSize, overlayShadowColor);

		// Leaves the left margin free on both sides of the text.
		final int usableWidth = width - overlayMarginLeft * 2;

		int mutableX = overlayMarginLeft;
		String mutableText = null;


		// A null or empty subtitle is skipped, which leaves the text size unset until the title or
		// headline sets it.
		if (subtitle != null && subtitle.length() > 0) {
			mutableText = subtitle;
			fitTextSize(color, overlaySubtitleSize, usableWidth, mutableText);

			if (logEnabled) {
				Log2.debug(TAG, "subtitle=" + mutableText + " - " + color.getTextSize());
			}

			color.setColor(overlaySubtitleColor);
			canvas.drawText(mutableText, mutableX, subtitleY, color);
		}

		// The separator is always drawn, even with no title or subtitle. It is a fixed 3px tall
		// and spans the width between the margins.
		color.setColor(lineColor);
		rect = new Rect();
		rect.top = lineY;
		rect.bottom = lineY + 3;
		rect.left = overlayMarginLeft;
		rect.right = width - overlayMarginLeft;
		canvas.drawRect(rect, color);

		if (title != null && title.length() > 0) {
			// The title is upper-cased before measuring, so the fit is computed on the exact text
			// that gets drawn.
			mutableText = title.toUpperCase();
			fitTextSize(color, overlayTitleSize, usableWidth, mutableText);

			if (logEnabled) {
				Log2.debug(TAG, "title=" + mutableText + " - " + color.getTextSize());
			}

			color.setColor(overlayTitleColor);
			canvas.drawText(mutableText, mutableX, titleY, color);
		}

		// The headline is not fitted to the width. Its size is set explicitly so that it does not
		// inherit the title's shrunk size.
		color.setTextSize(overlayHeadlineSize);
		color.setColor(overlayHeadlineColor);
		// A null headline is skipped, while an empty one draws nothing.
		if (headline != null)
			canvas.drawText(headline, mutableX, headlineY, color);
	}


	/**
	 * Measures the text at the starting size, scales the size linearly so the text fits the width,
	 * and never enlarges it. For example, starting at 30 with 800px bounds and a 600px width gives
	 * 22.5, truncated to 22. Bounds with zero width give Infinity, so the starting size is kept.
	 */
	private static void fitTextSize(Paint paint, float initalFontSize, float width, String text) {

		paint.setTextSize(initalFontSize);

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		float estimatedSizeF = (width * initalFontSize / bounds.width());
		int estimatedSize = (int) ((estimatedSizeF > initalFontSize) ? initalFontSize : estimatedSizeF);

		paint.setTextSize(estimatedSize);
	}

}
