/*
 * Interface for adding and removing gadgets, executing runnables and finishing.
 */
package app.gadget;

public interface GlExecutor {
    void add(Gadget tool);
    void finish();
    void execute(Runnable runnable);
    void remove(Gadget gadget);
}
