package api;

import geometry.TimeRange;

public interface TimedHandle {
    TimedHandle setEasing(TimeRange easing);

    TimedHandle setSpeed(float speed);
}
