package app.effects;

import java.io.IOException;

import app.video.BitmapSource;
import app.video.MediaSource;
import app.video.MediaSource2;
import app.video.Presentation;
import app.video.SourceFactory;
import keyframes.ImageClip;

/** Adds an image clip to the composition tracks: its picture for its duration, and as long a silence. */
class ImageClipItem extends ClipController {
    private final ImageClip imageModel;

    ImageClipItem(EffectTrackListener listener, ImageClip model) {
        super(listener, model);
        this.imageModel = model;
    }

    @Override
    public void addAudioTo(Presentation.Track composition) {
        composition.segments.add(MediaSources.createBlankSource(imageModel.getDuration()));
    }

    @Override
    public void addVideoTo(Presentation.Track composition) {
        composition.segments.add(new MediaSource2() {
            @Override
            public long getDuration() {
                return imageModel.getDuration() * 1000;
            }

            @Override
            public MediaSource createReader(SourceFactory factory, String name) throws IOException {
                if (imageModel.getBitmap() == null) {
                    throw new IOException("No picture for " + name);
                }
                return new BitmapSource(name, imageModel.getBitmap(), getDuration());
            }
        });
    }
}
