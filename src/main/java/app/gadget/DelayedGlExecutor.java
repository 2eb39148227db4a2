/*
 * Extends GlExecutor with running a runnable after a delay in milliseconds.
 */
package app.gadget;

public interface DelayedGlExecutor extends GlExecutor {

    void executeDelayed(Runnable runnable, int delayMs);
}
