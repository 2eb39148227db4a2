package app.model;

import app.gadget.Gadget;
import app.video.VideoOutput;

/** The output of the player, whose gadgets can be picked at a point. */
public interface Project extends VideoOutput {
    /** The topmost gadget shown at the point (pixels of the view) at the current time, or null. */
    Gadget getGadget(int x, int y);
}
