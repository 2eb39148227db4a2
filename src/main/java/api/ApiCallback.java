package api;

import android.text.TextUtils;

import com.weldavia.shared.client.response.BaseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback of the calls answered by a BaseResponse: its result on success, the server's message on an error,
 * the address to open when the server answers error 302.
 */
public abstract class ApiCallback implements Callback<BaseResponse> {

    public abstract void onSuccess(String result);

    public void onError(String message) {
    }

    public void onRedirect(String url) {
    }

    @Override
    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
        BaseResponse body = response.body();
        if (!response.isSuccessful() || body == null) {
            onError(TextUtils.isEmpty(response.message()) ? String.valueOf(response.code()) : response.message());
        } else if (body.success) {
            onSuccess(body.result);
        } else if (body.error != null && body.error == 302) {
            onRedirect(body.result);
        } else {
            onError(body.result);
        }
    }

    @Override
    public void onFailure(Call<BaseResponse> call, Throwable throwable) {
        onError(throwable.getLocalizedMessage());
    }
}
