/*
 * Holds the state of one edit and creates and registers the elements placed on it. Sequential
 * clips go on a video track, an audio track or both. Time-positioned layer clips go into a flat
 * list and into a per-layer map kept sorted by offset. Text, label and bitmap items go into an
 * overlay list, and video effects come from the effect registry. Most changes replace a list with
 * a modified copy and then notify listeners, so a read-only view handed out earlier keeps the old
 * contents. computeDuration reads both tracks and the positioned clips to find the total length.
 */
package keyframes;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldavia.mediacore.videffects.VideoEffectDefinition;
import com.weldavia.mediacore.videffects.VideoEffectRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.log.Log2;
import model.Animatable;
import app.model.BaseEffect;
import model.Composition;
import app.model.EffectTarget;
import timeline.FrameSource;
import model.LabelItem;
import api.LayerModel;
import model.MediaClip;
import model.SourceClip;
import model.TextElement;
import model.TimedItem;
import timeline.TimelineClip;
import composition.AudioItem;

public class CompositionImpl extends ListenableBase implements Composition, ElementContainer {
  private final Context context;
  private final AssetCache mediaFactory;
  private String logTag = "CompositionImpl";
  private NamedRange background;
  /**
   * Track lists and the positioned clip list are replaced, not edited, on each add or remove
   * through appendToList and without.
   */
  private List clips, sourceClips, sources, videoTrack, audioTrack;
  /**
   * Maps a layer index to that layer's positioned clips, each list sorted by time offset; lists
   * are created on first use and then edited in place.
   */
  private Map clipsByLayer;
  private List overlays, effects;

  public CompositionImpl(Context context) {

    // Resolves media paths through a new AssetCache built from the same context.
    this(context, new AssetCache(context));
  }

  public CompositionImpl(Context context, AssetCache mediaFactory) {
    this.clips = new ArrayList();
    this.sourceClips = new ArrayList();
    this.sources = new ArrayList();
    this.videoTrack = new ArrayList();
    this.audioTrack = new ArrayList();
    this.clipsByLayer = new HashMap();
    this.overlays = new ArrayList();
    this.effects = new ArrayList();

    this.context = context;
    this.background = null;
    this.mediaFactory = mediaFactory;
  }

  @Override
  public ImageClip addFlatImage(Bitmap bitmap) {
    // Puts the image on the video track only; addImage puts it on both tracks.
    return (ImageClip) addToVideoTrack(new ImageClip(this, bitmap));
  }

  public ListenableBase addToBothTracks(ListenableBase entry) {
    // The same entry object goes into both lists, so its duration counts toward both track lengths
    // in computeDuration.
    videoTrack = appendToList(videoTrack, entry);
    audioTrack = appendToList(audioTrack, entry);
    // Each track addition or removal sends the same listener code, 5.
    notifyListeners(5);
    return entry;
  }

  public ListenableBase addToVideoTrack(ListenableBase entry) {
    videoTrack = appendToList(videoTrack, entry);
    notifyListeners(5);
    return entry;
  }

  public ListenableBase addToAudioTrack(ListenableBase entry) {
    audioTrack = appendToList(audioTrack, entry);
    notifyListeners(5);
    return entry;
  }

  @Override
  public ImageClip addSilentAudio(long duration) {
    // A clip with no bitmap and an explicit duration fills time on the audio track.
    ImageClip result = new ImageClip(this, null);
    result.setDuration(duration);
    return (ImageClip) addToAudioTrack(result);
  }

  @Override
  public ImageClip addImage(Bitmap bitmap) {
    return (ImageClip) addToBothTracks(new ImageClip(this, bitmap));
  }

  @Override
  public SourceClip addVideoOverlay(long time, String src) {
    // Creates a new source layer starting at time and wraps the resolved media in it through
    // addAudioClip; the result goes into the list returned by getVideoOverlays.
    return addAudioClip(time, resolveMedia(src));
  }

  @Override
  public AudioItem addAudioOverlay(long at, int layerIndex, String src) {
    FrameSource media = resolveMedia(src);
    // The clip keeps its layer index, which addPositionedClip uses as its key in clipsByLayer.
    TimedLayer result =
                 new TimedLayer(this, layerIndex, media)
                    .setTimeOffset(at)
                    ;
    return addPositionedClip(result);
  }

  public NamedRange getBackground() {
    return background;
  }

  @Override
  public EffectTarget addBitmapGadget(Bitmap bitmap) {
    BitmapLayer layer = new BitmapLayer(this, bitmap);
    overlays = appendToList(overlays, layer);
    // Overlay changes call notifyChanged rather than sending a numbered code.
    this.notifyChanged();
    return layer;
  }

  @Override
  public void bindMedia(Animatable animatable, Object result) {
    animatable.setSource(result);
  }

  @Override
  public MediaClip addFlatVideo(String src) {
    return (MediaClip) addToVideoTrack(new VideoClip(this, resolveMedia(src)));
  }

  @Override
  public MediaClip addBackgroundAudio(String src) {
    return (MediaClip) addToAudioTrack(new VideoClip(this, resolveMedia(src)));
  }

  @Override
  public MediaClip addVideo(String path) {
    return (MediaClip) addToBothTracks(new VideoClip(this, resolveMedia(path)));
  }

  @Override
  public LabelItem addAnimation(String label) {
    LabelElement result = new LabelElement(this, label);
    overlays = appendToList(overlays, result);
    this.notifyChanged();
    return result;
  }

  /** Length of the longer track, extended by positioned clips that end later. */
  public long computeDuration() {
    // Each track length is the sum of its entries' durations. For example, video 3000 + 2000 =
    // 5000 and audio 4000 give 5000, and a positioned clip at offset 4500 lasting 1000 raises the
    // result to 5500. Empty lists give 0.
    long videoLength = 0;
    for (ListenableBase clip : (List<ListenableBase>) getVideoTrack()) {
      // An entry without HasDuration aborts the whole computation with IllegalStateException
      // rather than being skipped.
      if (!(clip instanceof HasDuration)) {
        throw new IllegalStateException("An element of the video track has no duration");
      }
      videoLength += ((HasDuration) clip).getDuration();
    }
    long audioLength = 0;
    for (ListenableBase clip : (List<ListenableBase>) getAudioTrack()) {
      if (!(clip instanceof HasDuration)) {
        throw new IllegalStateException("An element of the audio track has no duration");
      }
      audioLength += ((HasDuration) clip).getDuration();
    }
    long length = Math.max(videoLength, audioLength);
    // Positioned clips are not summed; only their end, offset plus duration, can extend the
    // result.
    for (TimedLayer clip : (List<TimedLayer>) clips) {
      length = Math.max(length, clip.getTimeOffset() + clip.getDuration());
    }
    return length;
  }

  public List getAudioTrack() {
    // Returns the live list, not a copy, so writing to it skips listener notification.
    return audioTrack;
  }

  @Override
  public List getAudioTrackView() {
    // The view wraps the current list object; a later add or remove replaces the field, so this
    // view does not see that change.
    return Collections.unmodifiableList(audioTrack);
  }

  public Map getClipsByLayer() {
    return clipsByLayer;
  }

  public List getClips() {
    return clips;
  }

  @Override
  public List getAudioOverlays() {
    // Read-only view of the positioned clips added by addAudioOverlay.
    return Collections.unmodifiableList(clips);
  }

  public List getEffects() {
    return effects;
  }

  @Override
  public List getEffectList() {
    return Collections.unmodifiableList(effects);
  }

  @Override
  public List getOverlays() {
    return Collections.unmodifiableList(overlays);
  }

  public List getSources() {
    return sources;
  }

  @Override
  public List getVideoOverlays() {
    // sourceClips is edited in place by addAudioClip and removeSourceClip, so this view, unlike
    // the others, follows later changes.
    return Collections.unmodifiableList(sourceClips);
  }

  public List getVideoTrack() {
    return videoTrack;
  }

  @Override
  public List getVideoTrackView() {
    return Collections.unmodifiableList(videoTrack);
  }

  public List without(List list, Object object) {
    // Copies the list and removes the first element equal to object; if none matches, the copy has
    // the same contents. The input list is not changed.
    List result = new ArrayList(list);
    result.remove(object);
    return result;
  }

  public void removeClip(TimedLayer item) {
    clips = without(clips, item);
    int layerNum = item.getIndex();
    // This local clips is the layer's own list, not the field; it is edited in place, and a layer
    // with no list is left alone.
    List clips = (List) this.clipsByLayer.get(layerNum);
    if (clips != null) {
      clips.remove(item);
    }
    this.notifyListeners(6);
  }

  @Override
  public boolean removeChild(BaseEffect toDelete) {
    // Works on a copy, so the field and the notification change only when the item was present;
    // otherwise it returns false.
    List updated = new ArrayList(overlays);
    boolean done = updated.remove(toDelete);
    if (done) {
      overlays = updated;
      this.notifyChanged();
    }
    return done;
  }

  public void removeFromAudioTrack(ListenableBase item) {
    audioTrack = without(audioTrack, item);
    notifyListeners(5);
  }

  public void removeFromVideoTrack(ListenableBase item) {
    videoTrack = without(videoTrack, item);
    notifyListeners(5);
  }

  public boolean removeEffect(TimelineClip effect) {
    List updated = new ArrayList(effects);
    boolean done = updated.remove(effect);
    if (done) {
      effects = updated;
      this.notifyListeners(4);
    }
    return done;
  }

  public void removeSource(Layer item) {
    // Edited in place with no notification, while addTrimmedSource sends code 9.
    sources.remove(item);
  }

  public void removeSourceClip(LayerWrapper item) {
    sourceClips.remove(item);
  }

  private FrameSource resolveMedia(String src) {
    // Each add method that takes a path resolves it here through the AssetCache.
    return mediaFactory.getOrCreateItem(src);
  }

  @Override
  public TextElement addText(String text) {
    TextClip result = new TextClip(this, text);
    overlays = appendToList(overlays, result);
    this.notifyChanged();
    return result;
  }

  /** @see #addTrimmedSource(long) */
  private SourceClip addAudioClip(long at, FrameSource media) {
    // The new layer is registered and notified by addTrimmedSource before the media entry is added
    // to it.
    Layer source = addTrimmedSource(at);
    LayerModel.Entry entry = source.addEntry(media);

    LayerWrapper result = new LayerWrapper(this, source, entry);
    // Appended in place; no further notification is sent here.
    sourceClips.add(result);
    return result;
  }

  /** Creates a source layer starting at the given offset and registers it. */
  public Layer addTrimmedSource(long offset) {
    // The offset is multiplied by 1000 before it is stored, so 2500 becomes a start time of
    // 2,500,000.
    Layer result = new Layer(this).setStartTime(offset * 1000);
    sources = appendToList(sources, result);
    notifyListeners(9);
    return result;
  }

  private VideoEffectClip createEffect(String name) {
    // A name unknown to VideoEffectRegistry yields null, which addVideoEffect returns to its
    // caller.
    VideoEffectDefinition factory = VideoEffectRegistry.get(name);
    if (factory != null) {
      VideoEffectClip definition = new VideoEffectClip(this, factory);
      try {
        List parameters = factory.loadParams(definition);
        definition.setParameters(parameters);
      } catch (IOException e) {
        Log2.error(logTag, "Can't initialize video effect " + name);
      }
      return definition;
    }
    Log2.warn(logTag, "Unknown effect "+name);
    return null;
  }

  @Override
  public TimelineClip addVideoEffect(String name) {
    VideoEffectClip definition = createEffect(name);
    if (definition != null) {
      effects = appendToList(effects, definition);
    }
    // Listeners are notified even when the name was unknown and nothing was added.
    this.notifyListeners(4);
    return definition;
  }

  /**
   * Adds a clip to the clip list and to the clips of its layer.
   *
   * @param item the clip to add
   * @return the added clip
   * @see #getClips()
   */
  public AudioItem addPositionedClip(TimedLayer item) {
    clips = appendToList(clips, item);
    int origLayer = item.getIndex();
    // The boxed layer index is the map key; the layer's list is created the first time a clip
    // lands on it.
    List clipsForLayer = (List) clipsByLayer.get(origLayer);
    if (clipsForLayer == null) {
      clipsForLayer = new ArrayList();
      clipsByLayer.put(origLayer, clipsForLayer);
    }
    clipsForLayer.add(item);
    // Keep the clips of each layer ordered by start time.
    Collections.sort(
        clipsForLayer,
        new Comparator<TimedLayer>() {
          @Override
          public int compare(TimedLayer lhs, TimedLayer rhs) {
            return Long.compare(lhs.getTimeOffset(), rhs.getTimeOffset());
          }
        });

    this.notifyListeners(6);
    return item;
  }

  public List appendToList(List list, Object item) {
    // Returns a new list with item appended; the input is not changed, which is what keeps earlier
    // read-only views fixed.
    List result = new ArrayList(list);
    result.add(item);
    return result;
  }
}
