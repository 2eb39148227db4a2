package model;

import android.graphics.Bitmap;

import java.util.List;

import api.Listenable;
import app.model.BaseEffect;
import app.model.EffectTarget;
import composition.AudioItem;
import composition.TimelineItem;
import keyframes.ImageClip;
import timeline.TimelineClip;

/**
 * A timed composition: a video track and an audio track played one clip after the other, audio clips and videos
 * placed on layers, overlays and video effects.
 */
public interface Composition extends Listenable {
    /** Adds an image to the video track only. */
    ImageClip addFlatImage(Bitmap bitmap);

    /** Adds silence of that duration (ms) to the audio track. */
    ImageClip addSilentAudio(long durationMs);

    /** Adds an image to the video and the audio track. */
    ImageClip addImage(Bitmap bitmap);

    /** Adds a video over the main track starting at that time (ms). */
    SourceClip addVideoOverlay(long fromMs, String path);

    /** Adds an audio clip on a layer starting at that time (ms). */
    AudioItem addAudioOverlay(long fromMs, int layer, String path);

    EffectTarget addBitmapGadget(Bitmap bitmap);

    /** Binds a source object (the project asset) to an element. */
    void bindMedia(Animatable element, Object source);

    /** Adds a media file to the video track only. */
    MediaClip addFlatVideo(String path);

    /** Adds a media file to the audio track only. */
    MediaClip addBackgroundAudio(String path);

    /** Adds a media file to the video and the audio track. */
    MediaClip addVideo(String path);

    LabelItem addAnimation(String json);

    TextElement addText(String text);

    TimelineClip addVideoEffect(String name);

    List getAudioTrackView();

    List getVideoTrackView();

    List<TimelineItem> getVideoTrack();

    List<AudioItem> getAudioOverlays();

    List<TimelineClip> getEffectList();

    List<BaseEffect> getOverlays();

    List<SourceClip> getVideoOverlays();
}
