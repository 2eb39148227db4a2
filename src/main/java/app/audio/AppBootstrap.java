/*
 * Resets and restarts the app's shared services around a user session. start tears everything down
 * through shutdown and removes the stored uid, email and push-registration keys. It clears the
 * plan unless the personalization is complete, then relaunches the main activity. startSession
 * creates the per-session indexes, locator and plugins once, guarded by the static started flag.
 * shutdown releases them and lowers that flag, so a later startSession builds them again. Lite
 * builds skip the transfer, notice, asset, engagement and feelm components on both the create side
 * and the release side.
 */
package app.audio;

import android.content.Context;
import android.content.Intent;

import app.device.Locator;
import app.device.Preferences;
import app.index.EngageIndex;
import app.index.FeelmIndex;
import app.index.NoticeIndex;
import app.index.ProjectIndex;
import app.index.RecordIndex;
import app.index.SassetIndex;
import app.index.UserIndex;
import app.index.VideoIndex;
import app.log.Log2;

import com.weldavia.activity.ActivityPrincipal;
import com.weldavia.client.transfer.Transferrer;
import com.weldavia.service.FirebaseMessageService;

/**
 * AppBootstrap encapsulates startup steps
 */

public abstract class AppBootstrap {
    /**
     * Shared between startSession and shutdown; true means the session components have already
     * been created.
     */
    private static boolean started = false;

    public static void start(Context context) {
        // Runs before the preference keys are removed, so every index and plugin is released
        // before the stored identity disappears.
        AppBootstrap.shutdown(); //stop all services

        //remove old stored values
        Preferences.remove("uid");
        Preferences.remove("email");
        Preferences.remove("push_registered");

        //clear the plan unless personalized
        if (!Personalizer.getInstance().isValid()) {
            PlanManager.getInstance().clear(context);
        }

        Intent main = new Intent(context, ActivityPrincipal.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes Android finish any activities stacked above an existing
        // ActivityPrincipal instead of pushing a second copy.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(main);
    }

    public static void startSession(Context context, String sessionId) {
        Log2.debug("Bootstrap", "start " + AppBootstrap.started);
        // When a session is already running, a repeated call only logs and keeps the indexes built
        // for the first session id.
        if (!AppBootstrap.started) {
            UserIndex.create(context, sessionId);
            VideoIndex.create(context, sessionId);
            ProjectIndex.create(context, sessionId);
            RecordIndex.create(context, sessionId);
            if(!BuildFlags.lite){
                SassetIndex.create(context, sessionId);
                NoticeIndex.create(context, sessionId);                
                EngageIndex.create(context, sessionId);  
                FeelmIndex.create(context, sessionId);                 
                Transferrer.createInstance(context);                
                FirebaseMessageService.initialize();                
            }
                        
            Locator.getInstance(context);
            PluginLoader.startPlugins(context);  
        }

        // Set whether or not creation happened in this call, so only shutdown can lower it.
        AppBootstrap.started = true;
    }
    

    public static void shutdown() {
        // Mirrors the lite check in startSession, so only components created for a full build are
        // stopped here.
        if(!BuildFlags.lite){ 
            Transferrer.getInstance().stop();      
            NoticeIndex.getInstance().release();  
            SassetIndex.getInstance().release();         
            FeelmIndex.getInstance().release();            
            EngageIndex.getInstance().release();     
        }
        
        
        UserIndex.getInstance().release();
        ProjectIndex.getInstance().release();
        VideoIndex.getInstance().release();
        RecordIndex.getInstance().release();
                
        // Lifecycle and plugins are stopped after the indexes have been released.
        Lifecycle.stopAll();
        PluginLoader.stopPlugins();

        AppBootstrap.started = false;
    }

}
