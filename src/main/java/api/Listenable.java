package api;

import app.model.Subscription;
import app.model.TimeListener;
import model.Animatable;

/** An object whose changes can be listened to. */
public interface Listenable extends Animatable {
    Subscription subscribe(TimeListener listener);
}
