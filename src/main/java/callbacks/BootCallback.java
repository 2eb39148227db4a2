package callbacks;

import android.text.TextUtils;

import com.weldavia.client.response.BootResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback of the boot call: the whole BootResponse on success, the server's message on an error
 */
public abstract class BootCallback implements Callback<BootResponse> {

    public abstract void onSuccess(BootResponse response);

    public abstract void onError(String message);

    @Override
    public void onResponse(Call<BootResponse> call, Response<BootResponse> response) {
        BootResponse body = response.body();
        if (!response.isSuccessful() || body == null) {
            onError(TextUtils.isEmpty(response.message()) ? String.valueOf(response.code()) : response.message());
        } else if (body.success) {
            onSuccess(body);
        } else {
            onError(body.result);
        }
    }

    @Override
    public void onFailure(Call<BootResponse> call, Throwable throwable) {
        onError(throwable.getLocalizedMessage());
    }
}
