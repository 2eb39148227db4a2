/*
 * Groups app feature switches, server URLs and subtitle display settings as mutable static fields
 * in nested holder classes. No shown code initializes them beyond their field defaults, so each
 * value stays as declared until another part of the app assigns it. PluginLoader.startPlugins
 * reads TimingFlags.legacyMode to decide which plugin classes get registered.
 */
package app.audio;

import config.ApiConfig;
import app.config.AppConstants;

import java.util.List;

/**
 * FeatureFlags controls app features
 */
public abstract class FeatureFlags {

    /**
     * Without an initializer these start as false, the Java default for static booleans.
     */
    public static boolean analyticsEnabled;
    public static boolean crashReportingEnabled;
    public static boolean readOnly = false;
    public static boolean wallHidden = false;

    /**
     * Extends AppConstants, so its static members are also reachable through TimingFlags.
     */
    public abstract static class TimingFlags extends AppConstants {

        public static long networkId = 1;
        public static int maxRetries = 2;
        public static boolean preloadEnabled = false;
        public static boolean compressEnabled = false;
        public static boolean cacheFlag = true;
        public static boolean strictMode = false;
        public static boolean selectionEnabled = true;
        public static boolean warmStart = true;
        public static boolean categoriesEnabled = true;
        /**
         * Read once, on the first PluginLoader.startPlugins call. When true, the plugin class name
         * is added to the plugin list, and changing it later has no effect on that list.
         */
        public static boolean legacyMode = false;
        public static boolean socialLoginsEnabled = true;
        public static int count = 2;
        public static boolean projectsEnabled = true;
    }

    public abstract static class SyncFlags {

        /**
         * Zero until assigned at runtime.
         */
        public static int maxExportSizeKb = 0;
        public static boolean descriptionEnabled = true;
        public static boolean tagsEnabled = true;
        public static boolean destinationEnabled = false;
    }

    /**
     * Extends ApiConfig; every URL field here starts as null until it is assigned at runtime.
     */
    public abstract static class ServerUrls extends ApiConfig {

        public static String authApiUrl;
        public static String fileBaseUrl;
        public static String sassetBaseUrl;
        public static String videoBaseUrl;
        public static String pictureBaseUrl;
    }

    public abstract static class GeneralFlags {

        // Feature toggles
        public static boolean splitEnabled = true;
        public static boolean overlaysEnabled = true;
        public static boolean layerMenuEnabled = true;
        public static boolean autoSync = true;
        public static boolean animatedTextEnabled = false;

        // Theme
        public static String defaultTransition = "Default";
        public static boolean cacheEnabled = true;
        public static boolean imageAnimationEnabled = true;

        // Collections
        public static List transitionLabels = null;
        public static List transitionValues = null;
        public static List effectNames = null;

        // Timing
        public static int pipCutMarginMs = 500;

        public static boolean pipModeEnabled = false;
        public static boolean pipAudioEnabled = false;

        public static List textOverlayLabels = null;
        public static List textOverlayValues = null;

        public static boolean noFlatPips = false;
        public static boolean showVolumeControls = true;
        public static boolean showLayerControls = true;
    }

    public abstract static class ModeFlags {

        /**
         * Plain static fields with Java defaults: mode is 0, and the three booleans start as
         * false.
         */
        public static int mode;
        public static boolean enabled;
        public static boolean active;
        public static boolean visible;
    }

    public abstract static class UiFlags {

        // General UI toggles
        public static boolean animate = true;

        // Layout
        public static int subtitleTextColor = 0;
        public static int subtitleFontSize = 0;
        public static int subtitleFontSize2 = 0;
        public static int subtitleBackgroundColor = 0;

        // Text sizes
        public static int subtitleBackgroundMode = 0;
        public static int subtitleAlignment = 0;
        public static int subtitleMarginLeft = 0;

        public static int bannerHeight = 0;
        public static int subtitleMarginRight = 0;
        public static int subtitleMarginBottom = 0;
        public static int drawableRef = 0;
        public static int layoutRef = 0;

        // Text and label configs
        public static String subtitleFontFace = null;
        public static String subtitleFontFace2 = null;

        // Color config
        public static int subtitleLinesSplitMode = 0;

        public static boolean subtitleLinesSwapSizeEnabled = false;
        public static boolean subtitleFontSizeEnabled = false;
        public static boolean subtitleUppercase = false;
        public static boolean subtitleFontColorEnabled = false;
        public static boolean subtitleAlignmentEnabled = false;

        // Tab settings
        public static int[] subtitleFontSizes = null;
        public static String[] subtitleFontSizeLabels = null;

        public static int subtitlePaddingX = 0;
        public static int subtitlePaddingY = 0;
        /**
         * The only integer subtitle setting with a non-zero default: one line.
         */
        public static int subtitleLines = 1;

    }
}
