package app.audio;

import config.ApiConfig;
import app.config.AppConstants;

import java.util.List;

/**
 * FeatureFlags controls app features
 */
public abstract class FeatureFlags {

    public static boolean analyticsEnabled;
    public static boolean crashReportingEnabled;
    public static boolean readOnly = false;
    public static boolean wallHidden = false;

    public abstract static class TimingFlags extends AppConstants {

        public static long pollIntervalMs = 1;
        public static int maxRetries = 2;
        public static boolean preloadEnabled = false;
        public static boolean compressEnabled = false;
        public static boolean cacheFlag = true;
        public static boolean strictMode = false;
        public static boolean verboseFlag = true;
        public static boolean warmStart = true;
        public static boolean lazyLoad = true;
        public static boolean legacyMode = false;
        public static boolean deferredInit = true;
        public static int count = 2;
        public static boolean projectsEnabled = true;
    }

    public abstract static class SyncFlags {

        public static int retryLimit = 0;
        public static boolean syncEnabled = true;
        public static boolean uploadEnabled = true;
        public static boolean downloadEnabled = false;
    }

    public abstract static class ServerUrls extends ApiConfig {

        public static String apiUrl;
        public static String uploadUrl;
        public static String socketUrl;
        public static String authUrl;
        public static String assetUrl;
    }

    public abstract static class GeneralFlags {

        // Feature toggles
        public static boolean showIntro = true;
        public static boolean showTips = true;
        public static boolean showBanner = true;
        public static boolean autoSync = true;
        public static boolean debugLogging = false;

        // Theme
        public static String theme = "Default";
        public static boolean cacheEnabled = true;
        public static boolean offlineMode = true;

        // Collections
        public static List itemsA = null;
        public static List itemsB = null;
        public static List itemsC = null;

        // Timing
        public static int timeoutMs = 500;

        public static boolean flagM = false;
        public static boolean flagN = false;

        public static List itemsD = null;
        public static List itemsE = null;

        public static boolean noFlatPips = false;
        public static boolean showVolumeControls = true;
        public static boolean showLayerControls = true;
    }

    public abstract static class ModeFlags {

        public static int mode;
        public static boolean enabled;
        public static boolean active;
        public static boolean visible;
    }

    public abstract static class UiFlags {

        // General UI toggles
        public static boolean animate = true;

        // Layout
        public static int columnCount = 0;
        public static int rowCount = 0;
        public static int gridPadding = 0;
        public static int listSpacing = 0;

        // Text sizes
        public static int subtitleBackgroundMode = 0;
        public static int bodySize = 0;
        public static int subtitleMarginLeft = 0;

        public static int bannerHeight = 0;
        public static int subtitleMarginRight = 0;
        public static int subtitleMarginBottom = 0;
        public static int drawableRef = 0;
        public static int layoutRef = 0;

        // Text and label configs
        public static String labelText = null;
        public static String hintText = null;

        // Color config
        public static int colorIndex = 0;

        public static boolean showLabels = false;
        public static boolean showFooter = false;
        public static boolean showHeader = false;
        public static boolean showIcons = false;
        public static boolean showBadges = false;

        // Tab settings
        public static int[] subtitleFontSizes = null;
        public static String[] labelTexts = null;

        public static int subtitlePaddingX = 0;
        public static int subtitlePaddingY = 0;
        public static int subtitleLines = 1;

    }
}
