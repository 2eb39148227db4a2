/*
 * Marks a time at which a transition or an effect begins or ends. One of transition and effect is
 * set and the other is null; time stays mutable.
 */
package app.effects;

class TimelineEvent {
    public final TransitionModel transition;
    public final EffectModel effect;
    public final boolean start;
    public long time;

    public TimelineEvent(long time, boolean start, TransitionModel transitionModel) {
        this.start = start;
        this.time = time;
        this.transition = transitionModel;
        this.effect = null;
    }

    public TimelineEvent(long time, boolean start, EffectModel effectModel) {
        this.start = start;
        this.time = time;
        this.transition = null;
        this.effect = effectModel;
    }

    /**
     * Built from the end of the timing with start set to false. transitionEnd uses the start of
     * the timing with start set to true, and the effect factories follow the same pattern.
     */
    public static TimelineEvent transitionStart(TransitionModel transitionModel) {
        return new TimelineEvent(transitionModel.timing.getEnd(), false, transitionModel);
    }

    public static TimelineEvent effectStart(EffectModel effectModel) {
        return new TimelineEvent(effectModel.timeRange.getEnd(), false, effectModel);
    }

    public static TimelineEvent transitionEnd(TransitionModel transitionModel) {
        return new TimelineEvent(transitionModel.timing.getStart(), true, transitionModel);
    }

    public static TimelineEvent effectEnd(EffectModel effectModel) {
        return new TimelineEvent(effectModel.timeRange.getStart(), true, effectModel);
    }
}
