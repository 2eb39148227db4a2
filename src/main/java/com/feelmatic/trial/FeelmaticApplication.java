package com.feelmatic.trial;

import android.app.Application;

import app.audio.AppBootstrap;
import app.audio.ConfigManager;
import app.audio.FileLocator;
import app.audio.Personalizer;
import app.audio.PlanManager;
import app.audio.VideoSurfacePlayer;
import app.device.NetworkMonitor;
import app.device.Preferences;
import app.log.Log2;
import app.log.LogcatLogger;
import auth.DeviceRegistrar;
import auth.UserStore;

public class FeelmaticApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log2.install(LogcatLogger.class, this);
        Preferences.init(this);
        FileLocator.init(this);
        NetworkMonitor.getInstance(this);
        ConfigManager.init(this);
        Personalizer.init(this);
        PlanManager.init(this);
        UserStore.init(this);
        VideoSurfacePlayer.init(this);
        DeviceRegistrar.getInstance(this);
        String uid = Preferences.getString("uid");
        if (uid != null) {
            AppBootstrap.startSession(this, uid);
        }
    }
}
