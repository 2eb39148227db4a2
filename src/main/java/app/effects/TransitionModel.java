package app.effects;

import java.util.concurrent.Future;

import app.shaders.ShaderSpec;
import geometry.Bounds;
import geometry.TimeRange;

/** A transition between two clips: its shader, when it plays, and the frames and crops it joins. */
class TransitionModel {
    public final ShaderSpec shaderSpec;
    public final TimeRange timing;
    /** The last frame of the clip before (a Bitmap). */
    public final Future fromBitmap;
    /** The first frame of the clip after (a Bitmap). */
    public final Future toBitmap;
    public final Bounds fromConfig;
    public final Bounds toConfig;

    TransitionModel(ShaderSpec shaderSpec, TimeRange timing, Future fromBitmap, Future toBitmap, Bounds fromConfig, Bounds toConfig) {
        this.shaderSpec = shaderSpec;
        this.timing = timing;
        this.fromBitmap = fromBitmap;
        this.toBitmap = toBitmap;
        this.fromConfig = fromConfig;
        this.toConfig = toConfig;
    }
}
