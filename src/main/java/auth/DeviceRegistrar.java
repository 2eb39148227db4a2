/*
 * Singleton RegistrationBase that supplies the device-registration request and keeps the device id
 * in the Personalizer store. The first getInstance call sets AppConstants.appId to 1 before
 * creating the instance, and every call, including later ones, re-runs init with the given
 * context.
 */
package auth;

import android.content.Context;

import com.weldavia.client.services.ApiServices;
import com.weldavia.shared.client.request.DeviceRegisterAttributes;

import account.RegistrationBase;
import app.audio.Personalizer;
import app.config.AppConstants;
import config.ApiConfig;
import retrofit2.Call;

public class DeviceRegistrar extends RegistrationBase {
    private static DeviceRegistrar instance = null;

    public static DeviceRegistrar getInstance(Context context) {
        if (instance == null) {
            AppConstants.appId = 1L;
            instance = new DeviceRegistrar();
        }
        instance.init(context);
        return instance;
    }

    @Override
    protected Call register(DeviceRegisterAttributes attrs){
        // The endpoint is the configured base URL with the register path appended.
        return ApiServices.getAuthService().registerDevice(ApiConfig.baseUrl + "auth/device/register", attrs.build());
    }

    @Override
    protected String getDeviceToken(){
        return Personalizer.getInstance().getStoredDeviceId();
    }

    @Override
    protected void setDeviceToken(String id){
        Personalizer.getInstance().setDeviceId(id);
    }
}
