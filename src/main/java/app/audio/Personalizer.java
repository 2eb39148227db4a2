/*
 * Loads, applies and refreshes a device personalization stored as a JSON file at the configuration
 * path. init builds the single instance once. Its constructor reads the stored device id from
 * preferences and parses the file. A complete configuration is applied through ConfigManager and
 * kept; an incomplete one is logged and ignored. If reading throws, clear deletes the file and
 * resets ConfigManager. configure2 asks the server for a configuration asynchronously, then stamps
 * it with the device id and personalization, applies it, writes it and keeps it before telling the
 * listener.
 */
package app.audio;

import android.content.Context;

import app.device.Preferences;
import app.log.Log2;
import com.weldavia.client.model.Configuration;
import com.weldavia.client.model.Personalization;
import com.weldavia.client.services.ApiServices;

import app.config.AppConstants;
import app.listener.ConfigureListener;
import app.util.StringUtils;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import okio.BufferedSink;
import okio.Okio;
import callbacks.ContactCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Personalizer handles initialization for device personalization via API
 */
public class Personalizer {
    /**
     * null until init runs, so getInstance returns null before that.
     */
    private static Personalizer instance;
    private Configuration configuration;
    private String deviceId;

    private Personalizer(Context ctx) {
        deviceId = Preferences.getString("did");

        try {
            Configuration config = readConfiguration();
            if (config != null) {
                // An incomplete configuration is not kept, so isValid stays false, but the file is
                // left on disk.
                if (config.isComplete()) {
                    ConfigManager.getInstance().customizePersonalization(ctx, config);
                    Log2.debug("Personalizer", "Personalization " + config.personalization.getName() + " " + config.personalization.url);
                    configuration = config;
                } else {
                    Log2.warn("Personalizer", "Personalization not valid");
                }
            } else {
                Log2.debug("Personalizer", "Personalization none");
            }
        } catch (Exception ex) {
            Log2.debug("Personalizer", "Failed loading personalization " + ex.getMessage());
            ex.printStackTrace();
            // Any failure while parsing or applying the file resets everything, so a corrupt file
            // is not read again on the next start.
            this.clear(ctx);
        }
    }

    public static Personalizer init(Context ctx) {
        if (instance == null) {
            instance = new Personalizer(ctx);
        }

        return instance;
    }

    public static Personalizer getInstance() {
        return instance;
    }

    /**
     * Builds a fresh Moshi instance and Configuration adapter on each call; reading and writing
     * share one JSON shape.
     */
    private static JsonAdapter createMapper() {
        Moshi jsonFactory = new Moshi.Builder().build();
        return jsonFactory.adapter(Configuration.class);
    }

    private static Configuration readConfiguration() throws IOException {
        Configuration config = null;

        File file = new File(FileLocator.configPath());
        if (file.exists()) {
            JsonAdapter mapper = createMapper();
            // Moshi returns null for a JSON null document, which the constructor logs as "none".
            config = (Configuration) mapper.fromJson(Okio.buffer(Okio.source(file)));
        }
        return config;
    }

    public static void writeConfiguration(Configuration config) throws IOException {
        JsonAdapter mapper = createMapper();
        String json = mapper.toJson(config);

        // Okio.sink replaces any earlier file content.
        BufferedSink outputBuffer = Okio.buffer(Okio.sink(new File(FileLocator.configPath())));
        outputBuffer.writeUtf8(json);
        outputBuffer.flush();
    }

    public void clear(Context context) {
        this.configuration = null;
        StringUtils.deleteFile(FileLocator.configPath());
        ConfigManager.getInstance().reset(context);
    }

    public String getDeviceId() {
        // Prefers the did stored in a complete configuration; otherwise returns the id from
        // preferences.
        return (isValid() ? this.configuration.did : this.deviceId);
    }

    public String getStoredDeviceId() {
        return this.deviceId;
    }

    public String getPersonalizationName() {
        return isValid() ? this.configuration.personalization.getName() : null;
    }

    public boolean hasDeviceId() {
        return getDeviceId() != null;
    }

    public boolean isValid() {
        // Both the field and the isComplete check are required, because a configuration set
        // elsewhere could be incomplete.
        return this.configuration != null && this.configuration.isComplete();
    }

    public void configure2(final Personalization personalization, final String did,
                           final Context ctx, final ConfigureListener configListener) {
        String url = personalization.url + "/auth/device/configure";
        // The value sent in the timeout argument is AppConstants.appId, and the code argument is
        // the personalization id.
        final long timeout = AppConstants.appId;
        final long code = personalization.getId();

        final String devid = did;
        ApiServices.getAuthService().configure(url, code, devid, timeout).enqueue(new ContactCallback() {
            @Override
            public void onSuccess(Object result) {
                handleConfiguration((Configuration) result);
            }

            public void handleConfiguration(Configuration configuration) {
                if (configuration != null && ctx != null) {
                    try {
                        //store
                        configuration.did = devid;
                        configuration.personalization = personalization;

                        ConfigManager.getInstance().customizePersonalization(ctx, configuration);

                        Personalizer.writeConfiguration(configuration);
                        // Assigned only after the write succeeds. If the write throws, the
                        // listener gets a failure and the old configuration stays in memory,
                        // although ConfigManager has already received the new one.
                        Personalizer.this.configuration = configuration; //set
                        configListener.onConfigured();
                    } catch (Exception ex) {
                        configListener.onConfigureFailed(ex.getMessage());
                    }
                } else {
                    // Reached when the server result is null or no context was given.
                    configListener.onConfigureFailed("No valid data");
                }
            }

            @Override
            public void onError(String msg) {
                configListener.onConfigureFailed(msg);
            }
        });
    }

    public void reconfigure(final Context context, final ConfigureListener configureListener) {
        // Uses the kept configuration's personalization and did. With none kept, nothing is sent
        // and the listener is never called.
        Configuration config = this.configuration;
        if (config != null) {
            configure2(config.personalization, config.did, context, configureListener);
        }
    }

    public void setDeviceId(String id) {
        // Persisted under "did". getDeviceId still returns the configuration's did while a
        // complete configuration is held.
        this.deviceId = id;
        Preferences.putString("did", id);
    }

}
