package app.video;

/** How the output shows samples: paced by the clock while playing, or each frame as it comes (seeking). */
public enum RenderMode {
    STREAM, FRAMEBYFRAME
}
