/*
 * Gathers device, app, locale and screen details into public @Keep fields for serializing as a
 * registration payload. Field initializers fill in the build, time-zone and system-property
 * values. The constructor then reads the package name, app version, secure Android ID, screen size
 * and default locale from the given Context. A failure reading the version or the ID is logged,
 * not thrown, and leaves that field empty or null.
 */
package com.weldavia.shared.client.request;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Keep;

import attributes.BaseAttributes;

import app.config.AppConstants;

import util.DisplayUtil;

import java.util.Locale;
import java.util.TimeZone;

import app.log.Log2;

public class DeviceRegisterAttributes extends BaseAttributes {
    private static String TAG = "Attributes";

    @Keep
    public int platform = 2;

    @Keep
    public long aid = AppConstants.appId;

    @Keep
    public String model = Build.MODEL;

    @Keep
    public String manufacturer = Build.MANUFACTURER;

    @Keep
    public int osApi = Build.VERSION.SDK_INT;

    /**
     * getRawOffset is in milliseconds and ignores daylight saving, so dividing by 1000 gives the
     * standard offset in seconds; for example UTC+2 gives 7200000 / 1000 = 7200.
     */
    @Keep
    public int timeOffset = (int) (TimeZone.getDefault().getRawOffset() / 1000);

    @Keep
    public String osArch = System.getProperty("os.arch");

    @Keep
    public String osVersion = System.getProperty("os.version");


    @Keep
    public String appVersion;


    @Keep
    public String identifier; // Some unique id


    @Keep
    public String appPackage;


    @Keep
    public String language;

    @Keep
    public String country;


    @Keep
    public int width;

    @Keep
    public int height;


    public DeviceRegisterAttributes(Context context) {
        super();

        appPackage = context.getPackageName();

        try {
            // The package lookup can throw NameNotFoundException, and any exception here falls
            // back to an empty version string.
            appVersion = context.getPackageManager().getPackageInfo(appPackage, PackageManager.GET_META_DATA).versionName;
        } catch (Exception ignored) {
            appVersion = "";
            Log2.warn(TAG, "Failed reading appVersion");
        }

        try {
            identifier = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log2.warn(TAG, "Failed getting android_id");
            e.printStackTrace();
        }

        // Fix the case where identifier is a null string
        if ("null".equals(identifier)) {
            identifier = null;
        }

        // Width and height come straight from the returned Point, x then y.
        Point screenSize = DisplayUtil.getScreenSize(context);

        width = screenSize.x;
        height = screenSize.y;

        Locale locale = Locale.getDefault();

        language = locale.getLanguage();
        country = locale.getCountry();
    }
}
