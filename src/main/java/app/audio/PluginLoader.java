/*
 * Loads plugin classes by name through reflection and starts or stops them through their static
 * methods. On its first call, startPlugins builds the name list, adding the single known class
 * only when legacyMode is set. Each startPlugins call then loads each listed class, records it and
 * calls its static createInstance(Context). stopPlugins looks up each recorded class, removes it
 * and calls release on the object returned by getInstance. AppBootstrap calls startPlugins when a
 * session starts and stopPlugins on shutdown.
 */
package app.audio;

import android.content.Context;

import app.log.Log2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PluginLoader manages reflected dynamic loading of plugins
 */
public abstract class PluginLoader {
    public static Class pluginClass;
    /**
     * Maps each class name to its loaded Class; destroyPlugin acts only on names present here.
     */
    public static final Map loadedPlugins = new HashMap();
    private static String pluginClassName = "com.weldavia.quickblox.App";
    private static String TAG = "Plugins";
    private static List<String> pluginNames = new ArrayList<>();
    private static boolean initialized = false;

    private static void createPlugin(String className, Context context) {
        try {
            Class<?> cls = Class.forName(className);
            // Recorded before createInstance is looked up, so a class whose creation fails is
            // still released by stopPlugins.
            PluginLoader.loadedPlugins.put(className, cls);

            Method method = cls.getMethod("createInstance", new Class[]{Context.class});
            method.invoke(null, context);
        } catch (Exception e) {
            // Failures are logged and do not stop the remaining plugins from loading.
            Log2.errorWithThrowable(PluginLoader.TAG, "Failed createPlugin " + className + ".createInstance()", e);
        }
    }

    private static void destroyPlugin(String className) {
        Class plugin = (Class) PluginLoader.loadedPlugins.get(className);
        if (plugin != null) {
            // Removed before the reflective calls, so a failing release still leaves the plugin
            // unrecorded and it is not retried.
            PluginLoader.loadedPlugins.remove(className);
            try {
                Method method = plugin.getMethod("getInstance", new Class[]{});
                Object instance = method.invoke(null);

                method = plugin.getMethod("release", new Class[]{});
                method.invoke(instance);
            } catch (Exception e) {
                Log2.errorWithThrowable(PluginLoader.TAG, "Failed destroyPlugin " + className, e);
            }
        }
    }

    public static void startPlugins(Context context) {
        // The name list is built only once; legacyMode changes after the first call have no
        // effect.
        if(initialized == false) {
            if(FeatureFlags.TimingFlags.legacyMode)
                pluginNames.add(pluginClassName);

            initialized = true;
        }
        // Each call invokes createInstance again for every listed class, even without an earlier
        // stopPlugins.
        for (String className : pluginNames) {
            createPlugin(className, context);
        }
    }

    public static void stopPlugins() {
        for (String className : pluginNames) {
            destroyPlugin(className);
        }
    }

}
