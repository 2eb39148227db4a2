/*
 * Builds a Composition timeline from a Project's assets. buildComposition gets an empty
 * composition from TimelineBuilder and fills the main media track, either in order or split around
 * pips when flat pips are enabled. It then adds audio, speech, subtitles and animations, filters
 * and layers, then the collected overlay animations and the logo, and finally closes gaps between
 * adjoining layers. Each helper turns one asset into a timeline item and links the item back to it
 * through setSource. The find, remove and update methods later locate items by comparing that
 * source with the same object reference. The static verbose flags are shared by all methods and
 * only gate debug logging.
 */
package app.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Size;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Filter;
import com.weldavia.archive.project.Image;
import com.weldavia.archive.project.Logo;
import com.weldavia.archive.project.Lottie;
import com.weldavia.archive.project.Media;
import com.weldavia.archive.project.Overlay;
import com.weldavia.archive.project.Pip;
import com.weldavia.archive.project.Project;
import com.weldavia.archive.project.Speech;
import com.weldavia.archive.project.Subtitle;

import app.audio.BuildFlags;
import app.audio.FeatureFlags;
import app.log.Log2;
import app.util2.AudioSegments;
import app.util2.MediaUiUtils;
import app.video.FontLoader;
import app.media.MediaUtil;

import java.util.ArrayList;
import java.util.List;

import geometry.Alignment;
import composition.AudioItem;
import app.model.BaseEffect;
import geometry.Bounds;
import geometry.Dimension;
import api.FillMode;
import app.model.EffectTarget;
import keyframes.ImageClip;
import api.RectParam;
import model.LabelItem;
import model.MediaClip;
import model.SourceClip;
import api.SizeParam;
import model.TextElement;
import model.Composition;
import composition.TimelineBuilder;
import timeline.TimelineClip;
import composition.TimelineItem;
import geometry.TimeRange;
import model.TimedItem;
import app.model.HasEffect;
import geometry.Unit;
import geometry.VerticalAlignment;
import geometry.Vector2;

/**
 * Declared abstract with only static members, so it is used through the class name and never
 * instantiated.
 */
public abstract class CompositionBuilder {

  // for debug
  public static boolean verbose = true;
  /**
   * Gates only the per-iteration logging inside buildMediaTrackWithPips; verbose gates the rest.
   */
  public static boolean verboseLoop = true;

  /**
   * Converts the media's volume with toVolumeGain and stores the result through setSpeed; for
   * example, volume 80 gives 0.8 and volume 40 gives 0.2.
   */
  public static void applyMediaVolume(MediaClip mediaClip, Media media) {
    mediaClip.setSpeed(toVolumeGain(media.getVolume()));
  }

  /**
   * Links the clip to the filter and sets its time range from the filter's from/to. Intensity is
   * written only when the clip has at least one parameter, the filter name maps to a FilterType,
   * and the first parameter is a FloatEntry; otherwise the parameter keeps its value.
   */
  public static void applyFilter(TimelineClip clip, Filter filter) {
    clip.setSource(filter);
    clip.setTimeRange(TimeRange.of(filter.getFrom(), filter.getTo()));
    List<TimelineClip.NamedParam> entries = clip.getParameters();
    if (entries.size() > 0) {
      // implicit assumption here that single entry of type float - intensity
      TimelineClip.NamedParam entry = entries.get(0);
      FilterType filterType = FilterType.findByName(filter.getName());
      if (filterType != null) {
        int intensity = filter.getIntensity();
        if (entry instanceof TimelineClip.FloatEntry) {
          float gain = filterType.getValue(intensity);
          ((TimelineClip.FloatEntry) entries.get(0)).setValue(gain);
        }
      }
    }
  }


  public static void applyPip(SourceClip videoClip, Pip pip) {
    videoClip.setSource(pip);
    int fit = pip.getFit();
    Size area = pip.getArea();
    // Only the exact combination of fit code 2 with a 100 by 100 area paints the background black;
    // any other area keeps the clip's existing background colour.
    if (fit == 2 && area.getWidth() == 100 && area.getHeight() == 100) {
      videoClip.getBackgroundColor().setValue(Color.BLACK);
    }
    // Fit code 0 maps to FILL, 1 to COVER, and every other code to CONTAIN.
    videoClip.setFillMode(fit == 0 ? FillMode.FILL :
        (fit == 1 ? FillMode.COVER : FillMode.CONTAIN));
    applyPipAlignment(videoClip, pip.getAlignment());
    applyPipSize(videoClip, area);
    // The pip's from value is multiplied by 1000 before setStartTime, the same factor
    // closeLayersGap uses; for example, from 2500 becomes 2500000.
    videoClip.setStartTime(((long) (pip.getFrom() * 1000)));
    // The pip's mark in/out select which part of the source plays, applied as the clip's easing
    // range.
    TimeRange timeRange = TimeRange.of(pip.getMarkIn(), pip.getMarkOut());
    videoClip.applyEasing(timeRange);
  }


  /**
   * Centres a 332-wide window on the given time; for example, time 1000 gives an animation from
   * 834 to 1166.
   */
  private static Lottie createLottie(String name, long time) {
    return new Lottie(name, time - 166, time + 166);
  }

  private static void addOverlayAnimations(Overlay overlay, List<Lottie> lotties) {
    String animationIn = overlay.getAnimationIn();
    // The intro animation is added only when the overlay starts after 25, so an overlay at 0 or 25
    // gets no intro. The outro is added whenever a name is set.
    if (animationIn != null && overlay.getFrom() > 25) {
      lotties.add(createLottie(animationIn, overlay.getFrom()));
    }
    String animationOut = overlay.getAnimationOut();
    if (animationOut != null) {
      lotties.add(createLottie(animationOut, overlay.getTo()));
    }
  }

  /**
   * Returns the first overlay whose source is the same object (reference identity, not equals), or
   * null when none matches.
   */
  public static TimelineItem findOverlay(Composition timeline, Object source) {
    for (TimelineItem item : timeline.getOverlays()) {
      if (item.getSource() == source) return item;
    }
    return null;
  }

  /**
   * Same identity search over the audio overlays; remove and lookup callers depend on the source
   * having been set with setSource.
   */
  public static AudioItem findAudioOverlay(Composition timeline, Object source) {
    for (AudioItem item : timeline.getAudioOverlays()) {
      if (item.getSource() == source) return item;
    }
    return null;
  }

  /**
   * Same identity search over the video effect list, where addFilter registers filters.
   */
  public static TimelineClip findVideoEffect(Composition timeline, Object source) {
    for (TimelineClip item : timeline.getEffectList()) {
      if (item.getSource() == source) return item;
    }
    return null;
  }


  /**
   * Searches the same overlay list as findOverlay but typed as BaseEffect, so callers can remove
   * the item or cast it to EffectTarget.
   */
  public static BaseEffect findGadget(Composition timeline, Object source) {
    for (BaseEffect item : timeline.getOverlays()) {
      if (item.getSource() == source) return item;
    }
    return null;
  }

  /**
   * Searches the main video track, where buildMediaTrackWithPips places pips inline through
   * addMainVideo.
   */
  public static TimelineItem findPipOverlay(Composition timeline, Object source) {
    for (TimelineItem item : timeline.getVideoTrack()) {
      if (item.getSource() == source) return item;
    }
    return null;
  }

  /**
   * Unlike the single-result finders, this collects every video track item bound to the source,
   * because splitting around pips can bind several segments to one media; it returns an empty list
   * when nothing matches.
   */
  private static List findAllOverlays(Composition timeline, Object source) {
    List<TimelineItem> items = new ArrayList<>();
    for (TimelineItem item : timeline.getVideoTrack()) {
      if (item.getSource() == source) items.add(item);
    }
    return items;
  }


  /**
   * Searches the video overlays created by addPip; closeLayersGap uses it to shift pip start
   * times.
   */
  public static SourceClip findVideoOverlay(Composition timeline, Object source) {
    for (SourceClip item : timeline.getVideoOverlays()) {
      if (item.getSource() == source) return item;
    }
    return null;
  }

  /**
   * Builds a Speech that plays the media's audio for a given slot: from is the position and to is
   * position plus duration. The mark-out adds the cut-in to the media's mark-out; for example,
   * cutIn 1000 and markOut 4000 give 5000. Weight is fixed at 1, which toVolumeGain later turns
   * into 0.005.
   */
  private static Speech mediaToSpeech(Media media, long position, long duration) {
    Speech effectClip = new Speech();
    effectClip.setPath(media.getPath());

    effectClip.setDuration(media.getDuration());
    effectClip.setFrom(position);
    effectClip.setMarkIn(media.getCutMarkIn());
    effectClip.setMarkOut(media.getCutIn() + media.getMarkOut());
    effectClip.setTo(position + duration);
    effectClip.setVolume(media.getVolume());
    effectClip.setWeight(1);

    if (verbose) {
      Log2.debug("CompositionBuilder", "mediaToSpeech " + effectClip);
    }

    return effectClip;
  }


  /**
   * Maps a 0..100 volume to a gain. Values below 50 are halved first, so 100 gives 1.0 and 50
   * gives 0.5, while 49 gives 0.245 and 40 gives 0.2. The output therefore jumps at 50, and 0
   * stays 0.
   */
  private static float toVolumeGain(float volume) {
    if (volume < 50) {
      volume /= 2; // 0..25
    }
    volume /= 100;
    return volume;
  }

  /**
   * Removes the audio overlay bound to the source; a missing item only logs a warning.
   */
  public static void removeAudioOverlay(Composition timeline, Object source) {
    AudioItem audioOverlay = findAudioOverlay(timeline, source);
    if (audioOverlay != null) {
      audioOverlay.remove();
    } else {
      Log2.warn("CompositionBuilder", "removeAudioOverlay not found");
    }
  }

  /**
   * Removes the overlay bound to the source, looked up through findGadget; a missing item only
   * logs a warning.
   */
  public static void removeGadget(Composition timeline, Object source) {
    BaseEffect gadget = findGadget(timeline, source);
    if (gadget != null) {
      gadget.remove();
    } else {
      Log2.warn("CompositionBuilder", "removeGadget not found");
    }
  }

  /**
   * Removes the video effect bound to the source; a missing item only logs a warning.
   */
  public static void removeVideoEffect(Composition timeline, Object source) {
    TimelineClip effect = findVideoEffect(timeline, source);
    if (effect != null) {
      effect.remove();
    } else {
      Log2.warn("CompositionBuilder", "removeVideoEffect not found");
    }
  }

  // add logo embedded in the video
  public static void addLogo(Composition timeline, Context context, Logo logo, Project project) {
    // A null logo adds nothing. An inaccessible path or an undecodable file logs a warning and
    // adds nothing either.
    if (logo == null)
      return;
    String path = logo.getPath();
    if (MediaUtil.isAccessible(context, path)) {
      Bitmap bitmap = BitmapFactory.decodeFile(path);
      if (bitmap != null) {
        // The circular crop applies only when a dimension is set (not -1) and shape code 1 is
        // chosen.
        if (logo.getDimension() != -1 && logo.getShape() == 1) {
          bitmap = AudioSegments.cropToCircle(bitmap);
        }
        EffectTarget imageClip = timeline.addBitmapGadget(bitmap);
        imageClip.setSource(logo);
        // With dimension -1 the gadget keeps its default size, position and alignment. Otherwise
        // its size is the bitmap's pixel size in DIPX units, and its position comes from
        // BuildFlags.
        if (logo.getDimension() != -1) {
          SizeParam sizeProperty = imageClip.getSize();
          sizeProperty.setUnit(Unit.DIPX);
          sizeProperty.setValue(new Vector2(bitmap.getWidth(), bitmap.getHeight()));
          imageClip.getPosition().setValue(new Dimension(BuildFlags.logoX, BuildFlags.logoY));
          applyLogoAlignment(imageClip, logo.getAlignment());
        }
        // A prerolled logo spans TimeRange.DEFAULT. Otherwise, the range is set only when a
        // preroll exists: it runs from the preroll's end to the project end minus any postroll.
        // For example, preroll 3000, project 60000 and postroll 5000 give 3000..55000. Without a
        // preroll the gadget's range is left as created.
        if (logo.isPrerolled()) {
          imageClip.setTimeRange(TimeRange.DEFAULT);
        } else {
          Media preroll = project.getPreroll();
          Media postroll = project.getPostroll();
          if (preroll != null) {
            long from = preroll.getDuration();
            long to = project.getDuration();
            if (postroll != null) {
              to -= postroll.getDuration();
            }
            imageClip.setTimeRange(TimeRange.of(from, to));
          }
        }
      } else {
        Log2.warn("CompositionBuilder", "logo invalid " + logo.getPath());
      }
    } else {
      Log2.warn("CompositionBuilder", "logo not found " + logo.getPath());
    }
  }

  /**
   * Corner codes: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. Any other code leaves
   * the current alignment. applyOverlayLayout reuses this mapping for overlays.
   */
  private static void applyLogoAlignment(EffectTarget bitmapClip, int alignment) {
    switch (alignment) {
      case 0:
        bitmapClip.setHorizontalAlignment(Alignment.LEFT);
        bitmapClip.setVerticalAlignment(VerticalAlignment.TOP);
        break;
      case 1:
        bitmapClip.setHorizontalAlignment(Alignment.RIGHT);
        bitmapClip.setVerticalAlignment(VerticalAlignment.TOP);
        break;
      case 2:
        bitmapClip.setHorizontalAlignment(Alignment.LEFT);
        bitmapClip.setVerticalAlignment(VerticalAlignment.BOTTOM);
        break;
      case 3:
        bitmapClip.setHorizontalAlignment(Alignment.RIGHT);
        bitmapClip.setVerticalAlignment(VerticalAlignment.BOTTOM);
        break;
    }
  }

  /**
   * Copies the point's x and y into the clip's position parameter unchanged.
   */
  public static void setPosition(EffectTarget bitmapClip, Point point) {
    bitmapClip.getPosition().setValue(new Dimension(point.x, point.y));
  }

  private static void applyGadgetSize(EffectTarget gadget, Size size) {
    SizeParam sizeProperty = gadget.getSize();
    sizeProperty.setValue(new Vector2(size.getWidth(), size.getHeight()));
  }

  /**
   * Same corner codes as applyLogoAlignment plus code 4 for centre; unknown codes leave the
   * alignment as it is.
   */
  private static void applyPipAlignment(SourceClip imageClip, int alignment) {
    switch (alignment) {
      case 0:
        imageClip.setHorizontalAlignment(Alignment.LEFT);
        imageClip.setVerticalAlignment(VerticalAlignment.TOP);
        break;
      case 4:
        imageClip.setHorizontalAlignment(Alignment.CENTER);
        imageClip.setVerticalAlignment(VerticalAlignment.CENTER);
        break;
      case 1:
        imageClip.setHorizontalAlignment(Alignment.RIGHT);
        imageClip.setVerticalAlignment(VerticalAlignment.TOP);
        break;
      case 2:
        imageClip.setHorizontalAlignment(Alignment.LEFT);
        imageClip.setVerticalAlignment(VerticalAlignment.BOTTOM);
        break;
      case 3:
        imageClip.setHorizontalAlignment(Alignment.RIGHT);
        imageClip.setVerticalAlignment(VerticalAlignment.BOTTOM);
        break;
    }
  }

  private static void applyPipSize(SourceClip videoClip, Size size) {
    videoClip.getSize().setValue(new Vector2(size.getWidth(), size.getHeight()));
  }

  /**
   * Dividing the range start and end by 1000 brings them to the scale of end. An item starting
   * after end is reported for removal; one ending past end is cut to end. For example, with end
   * 10000, a range of 8000000..12000000 becomes of(8000, 10000), and a start of 11000000 gives
   * overflow -1000 and returns false.
   */
  private static boolean trimOrDiscard(TimedItem item, long end) {
    TimeRange timeRange = item.getTimeRange();
    long positionEnd = timeRange.getStart() / 1000;
    long overflow = end - positionEnd;
    if (overflow < 0) {
      Log2.debug("CompositionBuilder", "discarding " + item.getClass().getSimpleName() + " at " + positionEnd);
      return false;
    }
    if (timeRange.getEnd() / 1000 > end) {
      item.setTimeRange(TimeRange.of(positionEnd, end));
      Log2.debug("CompositionBuilder", "trimming " + item.getClass().getSimpleName() + " at " + positionEnd + " to " + end);
    }
    return true;
  }

  /**
   * The overflow is the room left between the item's offset and end. When the duration exceeds it,
   * only the range end is pulled in, to start plus overflow times 1000. For example, offset 8000,
   * end 10000 and duration 3000 give overflow 2000, so the range becomes start..start+2000000. The
   * duration is compared with overflow without scaling.
   */
  private static boolean trimOrDiscardAudio(MediaClip item, long positionEnd, long end) {
    long overflow = end - positionEnd;
    if (overflow < 0) {
      Log2.debug("CompositionBuilder", "discarding " + item.getClass().getSimpleName() + " at " + positionEnd);
      return false;
    }
    TimeRange timeRange = item.getTimeRange();
    if (item.getDuration() > overflow) { // trim end only
      item.setTimeRange(TimeRange.ofMicros(timeRange.getStart(), timeRange.getStart() + overflow * 1000));
      Log2.debug("CompositionBuilder", "trimming " + item.getClass().getSimpleName() + " at " + positionEnd + " to " + overflow);
    }
    return true;
  }

  /**
   * Pip variant: the same rule applied to the easing range, with the duration divided by 1000
   * before comparing; a pip starting after end is reported for removal.
   */
  private static boolean trimOrDiscardAudio(SourceClip item, long positionEnd, long end) {
    long overflow = end - positionEnd;
    if (overflow < 0) {
      Log2.debug("CompositionBuilder", "discarding " + item.getClass().getSimpleName() + " at " + positionEnd);
      return false;
    }
    TimeRange timeRange = item.getEase();
    if (item.getDuration() / 1000 > overflow) { // trim end only
      item.applyEasing(TimeRange.ofMicros(timeRange.getStart(), timeRange.getStart() + overflow * 1000));
      Log2.debug("CompositionBuilder", "trimming " + item.getClass().getSimpleName() + " at " + positionEnd + " to " + overflow);
    }
    return true;
  }

  /**
   * Items that start beyond the duration are removed and the rest are shortened to end at it.
   * Overlays and effects are measured by their time range, audio by its time offset, and video
   * overlays by their start time.
   */
  public static void trimToDuration(Composition timeline, long duration) {
    List<BaseEffect> effects = timeline.getOverlays();
    List<TimelineClip> effects2 = timeline.getEffectList();
    List<AudioItem> audioItems = timeline.getAudioOverlays();
    List<SourceClip> pips = timeline.getVideoOverlays();


    for (BaseEffect item : effects) {
      if (!trimOrDiscard(item, duration)) {
        item.remove();
      }
    }
    for (TimelineClip item : effects2) {
      if (!trimOrDiscard(item, duration)) {
        item.remove();
      }
    }
    for (AudioItem item : audioItems) {
      // Audio items with index 0 are neither trimmed nor removed; only the others are checked
      // against the duration.
      boolean isAudioTrack = item.getIndex() != 0;
      if (isAudioTrack) {
        long positionEnd = item.getTimeOffset();
        if (!trimOrDiscardAudio(item, positionEnd, duration)) {
          item.remove();
        }
      }
    }
    for (SourceClip item : pips) {
      long positionEnd = item.getStartTimeMs();
      if (!trimOrDiscardAudio(item, positionEnd, duration)) {
        item.remove();
      }
    }
  }

  /**
   * Project audio entries are added with content type code 2, speech with 3 and pip audio with 1.
   * An inaccessible path adds nothing.
   */
  private static void addAudioSpeech(Composition timeline, Context context, Speech speech) {
    if (MediaUtil.isAccessible(context, speech.getPath())) {
      AudioItem audioItem = addAudioClip(timeline, context, speech.getPath(), speech.getFrom(), 2);
      applyMediaTiming(audioItem, speech);
      applySpeechAudio(audioItem, speech);
    }
  }

  /**
   * Re-applies the media's current transition to every main-track segment bound to it. When flat
   * pips are active, it also updates pips that start within the media's time span, because
   * buildMediaTrackWithPips gives inline pips the transition of the media they interrupt.
   */
  public static void updateMediaTransition(Composition timeline, Project project, Media media) {
    List<TimelineItem> av = findAllOverlays(timeline, (Object) media);
    String transitionName = media.getTransition();
    for (TimelineItem item : av) {
      if (item != null) {
        setMediaTransition((HasEffect) item, transitionName);
      } else {
        Log2.warn("CompositionBuilder", "updateMediaTransition: media not found");
      }
    }
    if (!FeatureFlags.GeneralFlags.noFlatPips && project.hasPips()) {
      // Layer type 8 is the pip type, matching the checks in buildComposition and
      // buildMediaTrackWithPips.
      List<Asset> layers = project.getAssetsStartingInRange(8, project.getMediaStartTime(media), project.getMediaEndTime(media));
      if (layers != null) {
        for (Asset asset : layers) {
          if (asset instanceof Pip) {
            TimelineItem view = findPipOverlay(timeline, asset);
            if (view != null) {
              setMediaTransition((HasEffect) view, transitionName);
            } else {
              Log2.warn("CompositionBuilder", "updateMediaTransition: pip not found");
            }
          }
        }
      }
    }
  }

  /**
   * Places the audio overlay at from with the given content type code; timing and gains are
   * applied afterwards by the callers.
   */
  private static AudioItem addAudioClip(Composition timeline, Context context, String path, long from, int audioContentType) {
    return timeline.addAudioOverlay(from, audioContentType, path);
  }

  /**
   * An inaccessible pip path adds no audio.
   */
  private static void addAudioPip(Composition timeline, Context context, Pip pip) {
    if (MediaUtil.isAccessible(context, pip.getPath())) {
      AudioItem audioItem = addAudioClip(timeline, context, pip.getPath(), pip.getFrom(), 1);
      applyMediaTiming(audioItem, pip);
      applyPipAudio(audioItem, pip);
    }
  }

  /**
   * An inaccessible path falls back to the bundled media_not_found image, so the overlay still
   * occupies its slot. Its animations are collected separately by addOverlayAnimations.
   */
  private static void addOverlayImage(Composition timeline, Context context, Overlay overlay) {
    String path = overlay.getPath();
    Bitmap bitmap;
    if (MediaUtil.isAccessible(context, path)) {
      bitmap = BitmapFactory.decodeFile(path);
    } else {
      bitmap = BitmapFactory.decodeResource(context.getResources(), R.raw.media_not_found);
    }
    EffectTarget imageClip = timeline.addBitmapGadget(bitmap);
    applyOverlayLayout(imageClip, overlay);
  }

  /**
   * Resolves a raw resource by the animation's name. getIdentifier returns 0 when no such resource
   * exists, which only logs a warning. The resource text is handed to addAnimation.
   */
  public static void addLottie(Composition timeline, Lottie lottie, Context context) {
    int rawId = context.getResources().getIdentifier(lottie.getName(), "raw", context.getPackageName());
    if (rawId != 0) {
      String text = MediaUiUtils.readRawResourceText(context, rawId);
      LabelItem item = timeline.addAnimation(text);
      item.setName(lottie.getName());
      applyLottie(item, lottie);
    } else {
      Log2.warn("CompositionBuilder", "lottie resource not found for name " + lottie.getName());
    }
  }

  /**
   * Provides the audio underlying one main-track media while the video may be split around pips.
   * Image files get silent audio of the media's duration. Other accessible files play trimmed to
   * cutMarkIn..cutIn+markOut at the converted volume. An inaccessible path also gets a silent
   * placeholder.
   */
  private static void addMainAudio(Composition timeline, Context context, Media media) {
    String path = media.getPath();
    if (MediaUtil.isAccessible(context, path)) {
      if (MediaUtil.isImageFile(context, path)) {
        ImageClip clip = timeline.addSilentAudio(media.getDuration());
        timeline.bindMedia(clip, media);
      } else {
        MediaClip clip = timeline.addBackgroundAudio(path);
        timeline.bindMedia(clip, media);
        long markIn = media.getCutMarkIn();
        long markOut = media.getCutIn() + media.getMarkOut();
        if (verbose) Log2.debug("CompositionBuilder", "addMainAudio trim " + markIn + " " + markOut + " " + media.getVolume());
        clip.setTimeRange(TimeRange.of(markIn, markOut));
        clip.setSpeed(toVolumeGain(media.getVolume()));
      }
    } else {
      // silent placeholder of the media's duration
      ImageClip audioClip = timeline.addSilentAudio(media.getDuration());
      timeline.bindMedia(audioClip, media);
    }
  }

  /**
   * Adds one segment of media to the flat track and returns the length actually placed, which
   * buildMediaTrackWithPips adds to its running elapsed time. An unknown type returns 0. Volume is
   * not applied here, because addMainAudio carries the sound.
   */
  private static long addMainVideo(Composition timeline, Context context, Media media, long offset, long duration, String transitionName) {
    int type = media.getType();
    String path = media.getPath();
    if (MediaUtil.isAccessible(context, path)) {
      // Types 0 and 8 are treated as video, and so is type 2 when the file is not an image.
      if (type == 0 || type == 8 || (type == 2 && !MediaUtil.isImageFile(context, path))) {
        MediaClip clip = timeline.addFlatVideo(path);
        // The segment starts offset into the cut and is capped by the source's end. For example,
        // cutMarkIn 1000, offset 2000, duration 3000 and cutIn+markOut 10000 give 3000..6000 and
        // return 3000. If cutIn+markOut were 5000, it would return 2000 and warn.
        long markIn = media.getCutMarkIn() + offset;
        long markOut = Math.min(media.getCutIn() + media.getMarkOut(), markIn + duration);
        if (verbose) {
          Log2.debug("CompositionBuilder", "addMainVideo trim " + markIn + " " + markOut + " " + media.getVolume() + " off=" + offset);
        }
        clip.setTimeRange(TimeRange.of(markIn, markOut));
        timeline.bindMedia(clip, media);
        setMediaTransition(clip, transitionName);
        long trimmed = markOut - markIn;
        if (duration != trimmed) {
          Log2.warn("CompositionBuilder", "unexpected duration adding media: markIn=" + markIn + " markOut=" + markOut + " duration=" + duration);
        }
        return trimmed;
      } else if (type == 1 || type == 2) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
          // An image that fails to decode is replaced by a blank 1280x720 bitmap, so the segment
          // keeps its length.
          bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        }
        if (verbose) Log2.debug("CompositionBuilder", "addMainStatic for " + duration);
        ImageClip clip = timeline.addFlatImage(bitmap);
        clip.setDuration(duration);
        timeline.bindMedia(clip, media);
        // Only type 1 is cast to Image for the Ken Burns motion and gets the transition; type 2
        // images stay static.
        if (type == 1) {
          applyKenBurns(clip.getTransform(), (Image) media);
          setMediaTransition(clip, transitionName);
        }
        return duration;
      } else {
        Log2.warn("CompositionBuilder", "Unexpected media type " + type + " at " + path);
      }
    } else {
      // A missing file still fills the requested duration with the placeholder image, so later
      // segments keep their timing.
      Log2.warn("CompositionBuilder", "Media path not exists " + type + " at " + path);
      ImageClip imageClip = timeline.addImage(BitmapFactory.decodeResource(context.getResources(), R.raw.media_not_found));
      imageClip.setDuration(duration);
      timeline.bindMedia(imageClip, media);
      return duration;
    }
    return 0;
  }

  /**
   * Uses the media's full range and its own transition.
   */
  private static void addMedia(Composition timeline, Context context, Media media) {
    addMediaClip(timeline, context, media, media.getRange(), media.getTransition());
  }

  /**
   * Same type dispatch as addMainVideo, but for the non-split track: it uses addVideo/addImage,
   * applies the media volume to the video clip, and returns nothing.
   */
  private static void addMediaClip(Composition timeline, Context context, Media media, long duration, String transitionName) {
    Log2.debug("CompositionBuilder", " addMedia " + media.getType() + " " + duration + " " + media.getRange());
    int type = media.getType();
    String path = media.getPath();
    if (MediaUtil.isAccessible(context, path)) {
      if (type == 0 || type == 8 || (type == 2 && !MediaUtil.isImageFile(context, path))) {
        MediaClip clip = timeline.addVideo(path);
        applyMediaVolume(clip, media);
        // The clip plays from the cut mark-in and ends at cutIn+markOut, or sooner if the
        // requested duration ends first.
        long markIn = media.getCutMarkIn();
        long markOut = media.getCutIn() + media.getMarkOut();
        markOut = Math.min(markOut, markIn + duration);
        if (verbose) Log2.debug("CompositionBuilder", "  addMedia trim[" + markIn + "," + markOut + "] " + media.getVolume());
        clip.setTimeRange(TimeRange.of(markIn, markOut));
        timeline.bindMedia(clip, media);
        setMediaTransition(clip, transitionName);
        if (duration != markOut - markIn) {
          Log2.warn("CompositionBuilder", "unexpected duration adding media: markIn=" + markIn + " markOut=" + markOut + " duration=" + duration);
        }
      } else if (type == 1 || type == 2) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
          bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        }
        if (verbose) Log2.debug("CompositionBuilder", "  addStatic " + duration);
        ImageClip clip = timeline.addImage(bitmap);
        clip.setDuration(duration);
        timeline.bindMedia(clip, media);
        if (type == 1) {
          applyKenBurns(clip.getTransform(), (Image) media);
          setMediaTransition(clip, transitionName);
        }
      } else {
        Log2.warn("CompositionBuilder", "Unexpected media type " + type + " at " + path);
      }
    } else {
      Log2.warn("CompositionBuilder", "Media path not exists" + type + " at " + path);
      ImageClip imageClip = timeline.addImage(BitmapFactory.decodeResource(context.getResources(), R.raw.media_not_found));
      imageClip.setDuration(duration);
      timeline.bindMedia(imageClip, media);
    }
  }

  public static void addSpeech(Composition timeline, Context context, Speech speech) {
    if (MediaUtil.isAccessible(context, speech.getPath())) {
      AudioItem audioItem = addAudioClip(timeline, context, speech.getPath(), speech.getFrom(), 3);
      applyMediaTiming(audioItem, speech);
      applySpeechAudio(audioItem, speech);
    }
  }

  /**
   * Creates the text item and then applies timing, size, colours and fonts through
   * applySubtitleStyle.
   */
  public static void addSubtitle(Composition timeline, Subtitle subtitle, Context context) {
    TextElement textClip = timeline.addText(subtitle.getText());
    applySubtitleStyle(textClip, subtitle, context);
  }

  /**
   * The effect is created by name; applyFilter then binds it and sets its range and intensity.
   */
  public static void addFilter(Composition timeline, Filter filter) {
    TimelineClip videoEffect = timeline.addVideoEffect(filter.getName());
    applyFilter(videoEffect, filter);
  }

  /**
   * An inaccessible pip path is skipped without a warning.
   */
  private static void addPip(Composition timeline, Context context, Pip pip) {
    String path = pip.getPath();
    if (MediaUtil.isAccessible(context, path)) {
      SourceClip clip = timeline.addVideoOverlay(pip.getFrom(), path);
      applyPip(clip, pip);
    }
  }

  /**
   * Build composition for simple specified media.
   */
  public static Composition buildFromMedia(Media media, Context context) {
    // Single-clip composition: the video is trimmed to the whole cut range (cutIn..cutOut) rather
    // than the mark range, with the media volume applied.
    TimelineBuilder builder = new TimelineBuilder(context.getApplicationContext());
    Composition timeline = builder.build();
    MediaClip inputClip = timeline.addVideo(media.getPath());
    timeline.bindMedia(inputClip, media);
    if (verbose) Log2.debug("CompositionBuilder", "" + media.getCutIn() + "+" + media.getMarkIn() + " -> " + media.getMarkOut() + "/" + media.getCutOut());
    inputClip.setTimeRange(TimeRange.of(media.getCutIn(), media.getCutOut()));
    applyMediaVolume(inputClip, media);
    return timeline;
  }

  public static Composition buildComposition(Project project, Context context) {
    TimelineBuilder builder = new TimelineBuilder(context.getApplicationContext());
    Composition timeline = builder.build();

    // Computed once, this flag chooses the media track mode. It also decides whether pip layers
    // are added as overlays and whether closeLayersGap runs.
    boolean pips = !FeatureFlags.GeneralFlags.noFlatPips && project.hasPips();
    if (pips) {
      buildMediaTrackWithPips(timeline, context, project);
    } else {
      buildMediaTrack(timeline, context, project);
    }
    List<Speech> audios = project.getAudios();
    if (audios != null) {
      if (verbose) Log2.debug("CompositionBuilder", "addAudio " + audios.size());
      for (Speech audio : audios) {
        addAudioSpeech(timeline, context, audio);
      }
    }
    List<Speech> speeches = project.getSpeeches();
    if (speeches != null) {
      if (verbose) Log2.debug("CompositionBuilder", "addSpeech " + speeches.size());
      for (Speech speech : speeches) {
        addSpeech(timeline, context, speech);
      }
    }
    // This list may mix Subtitle and Lottie assets; any other kind is ignored.
    List<Asset> subtitles = project.getSubtitles();
    if (subtitles != null) {
      for (Asset subtitle : subtitles) {
        if (subtitle instanceof Subtitle) {
          addSubtitle(timeline, (Subtitle) subtitle, context);
        } else if (subtitle instanceof Lottie) {
          addLottie(timeline, (Lottie) subtitle, context);
        }
      }
    }
    List<Filter> filters = project.getFilters();
    if (filters != null) {
      for (Filter filter : filters) {
        addFilter(timeline, filter);
      }
    }

    // Collects intro/outro animations from overlays and pips so they can be filtered for overlaps
    // after all layers are in place.
    List<Lottie> lotties = new ArrayList<>();
    List<Asset> layers = project.getLayers();
    if (layers != null) {
      for (Asset layer : layers) {
        // Layer type 6 is an image overlay, 8 a pip and 9 an animation; other types are ignored.
        switch (layer.getType()) {
          case 6:
            addOverlayImage(timeline, context, (Overlay) layer);
            addOverlayAnimations((Overlay) layer, lotties);
            break;
          case 8:
            // With flat pips the pips were already placed inline in the main track, so they, their
            // audio and their animations are not added again here.
            if (!pips) {
              Pip pip = (Pip) layer;
              addPip(timeline, context, pip);
              if (FeatureFlags.GeneralFlags.pipAudioEnabled) {
                if (verbose) Log2.debug("CompositionBuilder", "adding audio pip");
                addAudioPip(timeline, context, pip);
              }
              addOverlayAnimations(pip, lotties);
            }
            break;
          case 9:
            Lottie lottie;
            lottie = (Lottie) layer;
            addLottie(timeline, lottie, context);
            break;
        }
      }
    }
    // The list keeps layer order with each layer's intro before its outro and is not sorted. The
    // first entry is always added. Each later entry is checked only against the entry just before
    // it in the list, whether or not that one was added.
    int lennotties = lotties.size();
    if (lennotties > 0) {
      int i = 0;
      Lottie first = lotties.get(0);
      addLottie(timeline, first, context);
      Lottie prev = first;
      // skip an animation overlapping the previous one
      for (i = 1; i < lennotties; i++) {
        Lottie next = lotties.get(i);
        if (!next.overlaps(prev.getFrom(), prev.getTo())) {
          addLottie(timeline, next, context);
        }
        prev = next;
      }
    }
    // The logo is added after all other layers.
    Logo logo = project.getLogo();
    addLogo(timeline, context, logo, project);
    if (!pips) {
      // closeLayersGap shifts overlays that exist only in this mode.
      closeLayersGap(timeline, project);
    }
    return timeline;
  }

  private static void buildMediaTrack(Composition timeline, Context context, Project project) {
    if (verbose) Log2.debug("CompositionBuilder", "buildMediaTrack");
    // Every asset on the media track is cast to Media.
    List<Asset> media = project.getMediaTrack();
    for (Asset asset : media) {
      addMedia(timeline, context, (Media) asset);
    }
  }

  // Splits the main track around the pips so that the pips are played inline
  public static void buildMediaTrackWithPips(Composition timeline, Context context, Project project) {
    if (verbose) Log2.debug("CompositionBuilder", "buildMediaTrackWithFlatPips");
    List<Asset> media = project.getMediaTrack();
    List<Asset> layers = project.getLayers();
    // Inline pips may not run into the postroll, so their length is capped at the project duration
    // minus the postroll.
    long duration = project.getDuration();
    long durationInPipPostroll = duration;
    Media postroll = project.getPostroll();
    if (postroll != null) {
      durationInPipPostroll -= postroll.getDuration();
    }
    // An empty media track adds nothing, not even audio.
    if (media.size() > 0) {
      List<Pip> flatPips = new ArrayList<>();
      if (layers != null) {
        for (Asset layer : layers) {
          // Pips are removed from this list as they are placed, so each pip is inserted at most
          // once even if several media windows could claim it.
          if (layer.getType() == 8) {
            flatPips.add((Pip) layer);
          }
        }
      }

      // elapsed is the output time placed so far. position and positionEnd bound the current
      // media's window on the project timeline, built from the sum of media ranges.
      long elapsed = 0;
      long margin = 0;
      long position = elapsed;
      long positionEnd = 0;

      for (int s = 0; s < media.size(); s++) {
        Media asset = (Media) media.get(s);
        String transition = asset.getTransition();
        // Initially the media's project start time, used to find how far into the media the
        // segment before a pip should begin.
        long offInPips = project.getMediaStartTime(asset);
        long duraInPips = asset.getRange();
        // Each media's full audio is added once, independent of how its video is split.
        addMainAudio(timeline, context, asset);
        position = positionEnd;
        positionEnd += duraInPips;
        if (verboseLoop) Log2.debug("CompositionBuilder", "loop media #" + s + " " + elapsed + " " + position + " " + positionEnd);
        List<Pip> eligiblePips = new ArrayList<>();
        for (Pip pip : flatPips) {
          // pick eligible pips
          boolean startOk = pip.getFrom() >= position;
          boolean endOk = pip.getTo() <= positionEnd;
          // A pip is eligible if it lies entirely inside the window, or if it starts before the
          // window ends and runs to or past its end. With window 0..10000, pips at 2000-4000 and
          // 8000-12000 qualify, but a pip starting at 12000 does not.
          if (startOk && endOk ||
              pip.getFrom() < positionEnd && pip.getTo() >= positionEnd) {
            eligiblePips.add(pip);
          }
        }
        int pipsLen = eligiblePips.size();
        for (int p = 0; p < pipsLen; p++) {
          Pip pip = eligiblePips.get(p);
          // The gap between the output so far and the pip's start is filled from this media when
          // it is at least 300. The offset into the media is clamped to 0. For example, media
          // starting at 0 with a pip from 2000 adds media 0..2000, so elapsed becomes 2000.
          // Shorter gaps are skipped with a warning.
          long available = pip.getFrom() - elapsed;
          if (verboseLoop) Log2.debug("CompositionBuilder", "looping overlay " + p + " available=" + available + " " + elapsed);
          if (available > 0) {
            if (available >= 300) {
              long off = elapsed - offInPips;
              if (off < 0) off = 0;
              if (verboseLoop) Log2.debug("CompositionBuilder", "addVideo Before #" + s + " from " + elapsed + " to " + (elapsed + available) + " was " + duraInPips +
                  " "  + asset.getPath());
              elapsed += addMainVideo(timeline, context, asset, off, available, transition);
              if (verboseLoop) Log2.debug("CompositionBuilder", "elapsed=" + elapsed);
            } else {
              Log2.warn("CompositionBuilder", "skipVideo Before #" + s + " at " + elapsed + " for " + available);
            }
          }
          // The pip plays for its range, capped by the room left before the postroll. For example,
          // 55000 available and elapsed 54000 with a range of 3000 give 1000. Pips shorter than
          // 300 after this are skipped.
          long remaining = durationInPipPostroll - elapsed;
          long room = pip.getRange();
          long dur = Math.min(room, remaining);
          if (dur >= 300) {
            if (verboseLoop) Log2.debug("CompositionBuilder", "addPip #" + p + " from " + elapsed + " for " + dur + " " + pip.getPath());
            // The pip is placed from its start with the enclosing media's transition, and its
            // length is added to elapsed.
            elapsed += addMainVideo(timeline, context, pip, 0, dur, transition);
            if (verboseLoop) Log2.debug("CompositionBuilder", "elapsed=" + elapsed);
            // Pip audio is added only when enabled and the volume is above 0. It spans the pip's
            // from plus the placed length, and its source is the enclosing media rather than the
            // pip.
            if (FeatureFlags.GeneralFlags.pipAudioEnabled && pip.getVolume() > 0) {
              Speech effectClip = mediaToSpeech(pip, pip.getFrom(), dur);
              if (verboseLoop)
                Log2.debug("CompositionBuilder", "add Pip Audio #" + p + " from " + effectClip.getFrom() + " to " + effectClip.getTo() + " ["
                    + effectClip.getMarkIn() + "," + effectClip.getMarkOut() + "] " + effectClip.getVolume() + " " + effectClip.getWeight());
              AudioItem audioItem = timeline.addAudioOverlay(effectClip.getFrom(), 1, effectClip.getPath());
              applyMediaTiming(audioItem, effectClip);
              audioItem.setSource(asset);
              applySpeechAudio(audioItem, effectClip);
            }
          } else {
            if (verboseLoop) Log2.debug("CompositionBuilder", "skipPip #" + p);
          }
          // Removing from flatPips here, and not from eligiblePips, keeps the indices of this loop
          // valid.
          flatPips.remove(pip);
          // margin is the part of the window after the next pip's start; it is reset to 0 when
          // negative and after the last pip.
          if (p < pipsLen - 1) {
            Pip nextPip = eligiblePips.get(p + 1);
            margin = positionEnd - nextPip.getFrom();
            if (margin > 0) {
              if (verboseLoop) Log2.debug("CompositionBuilder", "adding margin " + margin);
            } else {
              margin = 0;
            }
          } else {
            margin = 0;
          }
        }
        // offInPips now measures how far the output has advanced into this media's window. The
        // tail plays from there for the rest of the range. For example, window 0..10000 with a pip
        // from 2000 to 4000 gives a head of 0..2000, a 2000-long pip and a tail at offset 4000 for
        // 6000. A pip running past the window makes this negative, so no tail is added.
        offInPips = elapsed - position;
        duraInPips -= offInPips;
        duraInPips -= margin;
        if (duraInPips > 0) {
          // Tails shorter than 300 are skipped with a warning.
          if (duraInPips >= 300) {
            if (verboseLoop) Log2.debug("CompositionBuilder", "addVideo After #" + s + " from " + elapsed + " to " + (elapsed + duraInPips) + " "
                + offInPips + " was " + asset.getRange() + " " + asset.getPath());
            elapsed += addMainVideo(timeline, context, asset, offInPips, duraInPips, transition);
          } else {
            Log2.warn("CompositionBuilder", "skipVideo After #" + s + " at " + elapsed + " for " + duraInPips);
          }
        }
      }
    }
  }

  // Groups adjoining layers and shifts their start times so that no gap remains between them
  public static void closeLayersGap(Composition timeline, Project project) {
    Log2.debug("CompositionBuilder", "closeLayersGap");
    // Assumes the layer list is in timeline order. Consecutive layers are grouped while each one
    // starts exactly one after the previous one ends.
    List<Asset> sort = project.getLayers();
    if (sort != null && sort.size() > 1) {
      Asset asset = (Asset) sort.get(0);
      List<List<Asset>> arrayList = new ArrayList<>();
      List<Asset> arrayList2 = new ArrayList<>();
      arrayList2.add(asset);
      arrayList.add(arrayList2);
      int l = sort.size();
      for (int i = 1; i < l; i++) {
        Asset g = (Asset) sort.get(i);
        // Adjacency must be exact: 1000-2000 followed by 2001-3000 joins the group, but a start of
        // 2002 opens a new group.
        boolean ok = g.getFrom() == asset.getTo() + 1;
        if (ok) {
          arrayList2.add(g);
        } else {
          List<Asset> list = new ArrayList<>();
          list.add(g);
          arrayList2 = list;
          arrayList.add(arrayList2);
        }
        asset = g;
      }
      for (List<Asset> group : arrayList) {
        // Single-layer groups and the first layer of each group are left in place; only the
        // following layers are moved.
        if (group.size() > 1) {
          Asset first = (Asset) group.get(0);
          // Start times here use the scale that is 1000 times the asset's from/to, plus 1; for
          // example, a first layer ending at 2000 gives 2000001 for the next one.
          long startTime = first.getTo() * 1000 + 1;
          Asset last = first;
          int groupSize = group.size();
          for (int k = 1; k < groupSize; k++) {
            Asset overlay = (Asset) group.get(k);
            if (overlay.getFrom() == last.getTo() + 1) {
              // A pip gets the running start time, which then advances by its range times 1000
              // plus 1; a pip without a video overlay is skipped with a warning.
              if (overlay.getType() == 8) {
                SourceClip videoOverlay = findVideoOverlay(timeline, (Object) overlay);
                if (videoOverlay != null) {
                  Log2.debug("CompositionBuilder", "adjust pip " + k + " startTime (" + overlay.getFrom() + "," + overlay.getTo() + ") to " + startTime);
                  videoOverlay.setStartTime(startTime);
                  startTime += overlay.getRange() * 1000 + 1;
                } else {
                  Log2.warn("CompositionBuilder", "closeLayersGap: cannot find videoOverlay");
                }
              } else if (overlay.getType() == 6) {
                EffectTarget imageClip = (EffectTarget) findGadget(timeline, overlay);
                if (imageClip != null) {
                  Log2.debug("CompositionBuilder", "adjust bitmap " + k + " startTime (" + overlay.getFrom() + "," + overlay.getTo() + ") to " + startTime);
                  imageClip.setTimeRange(TimeRange.ofMicros(startTime, overlay.getTo() * 1000));
                  startTime = overlay.getTo() * 1000 + 1;
                } else {
                  Log2.warn("CompositionBuilder", "closeLayersGap: cannot find bitmap gadget");
                }
              } else {
                startTime += overlay.getRange() * 1000 + 1;
              }
            }
            last = overlay;
          }
        }
      }
    }
  }

  /**
   * Binds the audio to its source, places it at from on the timeline, and plays the
   * markIn..markOut part of the file.
   */
  public static void applyMediaTiming(AudioItem target, Media source) {
    target.setSource(source);
    target.setTimeOffset(source.getFrom());
    target.setTimeRange(TimeRange.of(source.getMarkIn(), source.getMarkOut()));
  }

  /**
   * Clears existing keys and, when movement or zoom is set, animates a square crop from a start
   * bounds to an end bounds over the image's duration. The intensity scales the travel: intensity
   * 3 gives factor 2, dist 20 and half 10. Size 100 is the full frame. With neither set, no keys
   * are added and the image stays static.
   */
  protected static void applyKenBurns(RectParam imageClip, Image image) {
    int movement = image.getMovement();
    int zoom = image.getZoom();
    imageClip.clearKeys();
    if (movement != 0 || zoom != 0) {
      float factor = (image.getIntensity() + 1) / 2.0f;
      long duration = image.getDuration();
      float dist = 10 * factor;
      float half = dist / 2;
      float startX;
      float startY;
      float startSize;
      float endX;
      float endY;
      float endSize;
      // Zoom only: code 2 starts from a centred crop of 100 minus dist and ends on the full frame,
      // code 1 runs the reverse, and any other zoom code stays on the full frame.
      if (movement == 0) {
        if (zoom == 2) { // zoom out from the center
          startX = half;
          startY = half;
          startSize = 100 - dist;
          endX = 0;
          endY = 0;
          endSize = 100;
        } else if (zoom == 1) { // zoom in to the center
          startX = 0;
          startY = 0;
          startSize = 100;
          endX = half;
          endY = half;
          endSize = 100 - dist;
        } else {
          startX = 0;
          startY = 0;
          startSize = 100;
          endX = 0;
          endY = 0;
          endSize = 100;
        }
      } else {
        // Panning uses a crop of 100 minus dist, moved across dist. Codes 1 and 2 move vertically,
        // 3 and 4 horizontally, and 5 to 8 diagonally. An unknown code stays on the full frame
        // without motion.
        float size = 100 - dist;
        switch (movement) {
          case 1:
            startX = half;
            startY = dist;
            endX = half;
            endY = 0;
            break;
          case 2:
            startX = half;
            startY = 0;
            endX = half;
            endY = dist;
            break;
          case 3:
            startX = 0;
            startY = half;
            endX = dist;
            endY = half;
            break;
          case 4:
            startX = dist;
            startY = half;
            endX = 0;
            endY = half;
            break;
          case 5:
            startX = 0;
            startY = dist;
            endX = dist;
            endY = 0;
            break;
          case 6:
            startX = dist;
            startY = dist;
            endX = 0;
            endY = 0;
            break;
          case 7:
            startX = 0;
            startY = 0;
            endX = dist;
            endY = dist;
            break;
          case 8:
            startX = dist;
            startY = 0;
            endX = 0;
            endY = dist;
            break;
          default:
            size = 100;
            startX = 0;
            startY = 0;
            endX = 0;
            endY = 0;
            break;
        }
        startSize = size;
        endSize = size;
        // A zoom code combined with movement replaces one end of the pan with the full frame.
        if (zoom == 1) { // start from the full frame
          startX = 0;
          startY = 0;
          startSize = 100;
        } else if (zoom == 2) { // end on the full frame
          endX = 0;
          endY = 0;
          endSize = 100;
        }
      }
      if (verbose) {
        Log2.debug("CompositionBuilder", startX + "," + startY + "x" + startSize + " -> " + endX + "," + endY + "x" + endSize);
      }
      // The start bounds become the base value, and a single key at the image's duration holds the
      // end bounds.
      imageClip.setValue(new Bounds(startX, startY, startSize, startSize));
      imageClip.addKey(new Bounds(endX, endY, endSize, endSize), duration);
    }
  }

  /**
   * Sets the time range, fit, corner alignment (codes 0..3, as for the logo), position and area,
   * then binds the overlay as the source for later lookup.
   */
  public static void applyOverlayLayout(EffectTarget imageClip, Overlay overlay) {
    long to = overlay.getTo();
    long from = overlay.getFrom();
    TimeRange timeRange = TimeRange.of(from, to);
    imageClip.setTimeRange(timeRange);

    int fit = overlay.getFit();
    // Same fit mapping as for pips: 0 FILL, 1 COVER, everything else CONTAIN.
    imageClip.setFillMode(fit == 0 ? FillMode.FILL :
        (fit == 1 ? FillMode.COVER : FillMode.CONTAIN));
    applyLogoAlignment(imageClip, overlay.getAlignment());

    Point position = overlay.getPosition();
    setPosition(imageClip, position);
    applyGadgetSize(imageClip, overlay.getArea());

    imageClip.setSource(overlay);
  }

  /**
   * Binds the clip and sets its range from the animation's from/to; the description is set only
   * when text is present.
   */
  public static void applyLottie(LabelItem clip, Lottie animation) {
    clip.setSource(animation);
    clip.setTimeRange(TimeRange.of(animation.getFrom(), animation.getTo()));
    if (animation.getText() != null) {
      clip.setDescription(animation.getText());
    }
  }

  /**
   * "Default" is replaced first by the configured default, and "NullTransition" is then turned
   * into null. A default configured as "NullTransition" therefore also ends up null. Any other
   * name is applied as given.
   */
  public static void setMediaTransition(HasEffect view, String transition) {
    if ("Default".equals(transition)) {
      transition = FeatureFlags.GeneralFlags.defaultTransition;
    }
    if ("NullTransition".equals(transition)) {
      transition = null;
    }
    if (verbose && transition != null) {
      Log2.debug("CompositionBuilder", "setMediaTransition " + transition);
    }
    view.applyEffect(transition);
  }

  /**
   * Weight and volume both go through toVolumeGain, so a weight of 40 becomes 0.2; the volume gain
   * is stored through setSpeed.
   */
  public static void applyPipAudio(AudioItem audioItem, Pip pip) {
    audioItem.setWeight(toVolumeGain(pip.getWeight()));
    float gain = toVolumeGain(pip.getVolume());
    audioItem.setSpeed(gain);
  }

  /**
   * Same conversion as for pips; the fixed weight 1 set by mediaToSpeech becomes 0.005 here.
   */
  public static void applySpeechAudio(AudioItem audioItem, Speech speech) {
    audioItem.setWeight((float) toVolumeGain(speech.getWeight()));
    audioItem.setSpeed(toVolumeGain(speech.getVolume()));
  }

  /**
   * Binds the subtitle, sets its time range, and styles it from both the subtitle and the global
   * UI flags.
   */
  public static void applySubtitleStyle(TextElement item, Subtitle subtitle, Context context) {
    item.setSource(subtitle);
    item.setTimeRange(TimeRange.of(subtitle.getFrom(), subtitle.getTo()));
    float textSizeSp = subtitle.getTextSize();
    // The size is scaled by 96/72; for example, 18 becomes 24.
    textSizeSp = 96 * textSizeSp / 72;
    float textSizePortrait = textSizeSp;
    // When per-subtitle sizes are disabled, the second size comes from the global setting, scaled
    // by the same 96/72 factor.
    if (!FeatureFlags.UiFlags.subtitleFontSizeEnabled) {
      textSizePortrait = FeatureFlags.UiFlags.subtitleFontSize2;
      textSizePortrait = 96 * textSizePortrait / 72;
    }
    // swapSize exchanges which size goes to width and which to height, and which typeface is
    // primary and which is the fallback.
    boolean textRotated = subtitle.getSwapSize();
    item.setWidth(textRotated ? textSizePortrait : textSizeSp);
    item.setHeight(!textRotated ? textSizePortrait : textSizeSp);
    item.getStrokeColor().setValue(FeatureFlags.UiFlags.subtitleBackgroundColor);
    item.getFillColor().setValue(subtitle.getTextColor());

    Alignment alignment;
    // Alignment code 0 maps to left, 1 to right and any other code to centre; the same value sets
    // both the horizontal align and the alignment.
    switch (subtitle.getAlignment()) {
      case 0:
        alignment = Alignment.LEFT;
        break;
      case 1:
        alignment = Alignment.RIGHT;
        break;
      default:
        alignment = Alignment.CENTER;
        break;
    }
    item.setHorizontalAlign(alignment);
    item.setAlignment(alignment);

    Typeface labelText = FontLoader.loadTypeface(context, FeatureFlags.UiFlags.subtitleFontFace);
    Typeface hintText = FontLoader.loadTypeface(context, FeatureFlags.UiFlags.subtitleFontFace2);
    item.setTypeface(textRotated ? hintText : labelText);
    item.setFallbackTypeface( (!textRotated ? hintText : labelText));
    // Any non-zero background mode sets the shadow value to 1280; mode 0 leaves it unchanged.
    if (FeatureFlags.UiFlags.subtitleBackgroundMode != 0) {
      item.getShadow().setValue((float) 1280);
    }
    item.setMaxLines(FeatureFlags.UiFlags.subtitleLinesSplitMode);
    // The margins are written only when at least one is non-zero: the left margin goes to offsetX,
    // and the right and bottom margins to shadowOffset.
    if (FeatureFlags.UiFlags.subtitleMarginLeft != 0 || FeatureFlags.UiFlags.subtitleMarginRight != 0 || FeatureFlags.UiFlags.subtitleMarginBottom != 0) {
      item.getOffsetX().setValue(new Vector2(FeatureFlags.UiFlags.subtitleMarginLeft, 0));
      item.getShadowOffset().setValue(new Vector2(FeatureFlags.UiFlags.subtitleMarginRight, FeatureFlags.UiFlags.subtitleMarginBottom));
    }
    // The padding goes to offsetY only when either component is non-zero.
    if (FeatureFlags.UiFlags.subtitlePaddingX != 0 || FeatureFlags.UiFlags.subtitlePaddingY != 0) {
      item.getOffsetY().setValue(new Vector2(FeatureFlags.UiFlags.subtitlePaddingX, FeatureFlags.UiFlags.subtitlePaddingY));
    }
    // The text is written again after styling, although addText already received it.
    item.setText(subtitle.getText());
  }
}
