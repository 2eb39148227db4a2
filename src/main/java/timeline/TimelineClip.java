package timeline;

import java.util.List;

import api.FloatParam;
import api.Listenable;
import geometry.TimeRange;
import model.TimedItem;

/** A video effect applied to the composition during its time range. */
public interface TimelineClip extends Listenable, TimedItem {
    /** A parameter of the effect, named as its uniform. */
    interface NamedParam {
        String getName();
    }

    interface FloatEntry extends NamedParam, FloatParam {
    }

    String getName();

    TimelineClip setTimeRange(TimeRange timeRange);

    boolean remove();

    List getParameters();
}
