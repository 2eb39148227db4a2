package composition;

import api.Listenable;

/** An element of the tracks or overlays of a composition. */
public interface TimelineItem extends Listenable {
}
