/*
 * Supplies one media source per call to a composition track, built from the video clip.
 */
package app.effects;

import keyframes.VideoClip;

import app.video.Presentation;

/**
 * Adds a video clip's audio and video sources to the composition tracks
 */
class ImageClipController extends ClipController {
    private final VideoClip imageModel;

    ImageClipController(EffectTrackListener listener, VideoClip model) {
        super(listener, model);
        this.imageModel = model;
    }

    @Override
    public void addAudioTo(Presentation.Track composition) {
        // Each call appends another segment, so calling it twice for the same track lists the clip
        // twice.
        composition.segments.add(MediaSources.createAudioSource(imageModel));
    }

    @Override
    public void addVideoTo(Presentation.Track composition) {
        composition.segments.add(MediaSources.createVideoSource(imageModel.createSource()));
    }
}
