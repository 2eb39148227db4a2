package account;

import android.content.Context;

import com.weldavia.shared.client.request.DeviceRegisterAttributes;
import com.weldavia.shared.client.response.BaseResponse;

import app.log.Log2;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers the device with the server once and keeps the device id it answers.
 */
public abstract class RegistrationBase {
    private static String TAG = "Registration";

    protected abstract Call register(DeviceRegisterAttributes attrs);

    protected abstract String getDeviceToken();

    protected abstract void setDeviceToken(String id);

    public void init(Context context) {
        if (getDeviceToken() != null) {
            return;
        }
        register(new DeviceRegisterAttributes(context)).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse body = response.body();
                if (body != null && body.success) {
                    setDeviceToken(body.result);
                } else {
                    Log2.warn(TAG, "device not registered " + (body != null ? body.result : response.code()));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                Log2.warn(TAG, "device not registered " + throwable.getMessage());
            }
        });
    }
}
