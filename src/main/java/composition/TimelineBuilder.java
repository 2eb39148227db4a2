package composition;

import android.content.Context;

import keyframes.CompositionImpl;
import model.Composition;

public class TimelineBuilder {
    private final Context context;

    public TimelineBuilder(Context context) {
        this.context = context;
    }

    public Composition build() {
        return new CompositionImpl(context);
    }
}
