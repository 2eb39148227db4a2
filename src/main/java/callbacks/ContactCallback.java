package callbacks;

import android.text.TextUtils;

import com.weldavia.client.response.ItemResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback of the calls answered by an ItemResponse: its item on success, the server's message on an error
 */
public abstract class ContactCallback<T> implements Callback<ItemResponse<T>> {

    public abstract void onSuccess(T item);

    public abstract void onError(String message);

    @Override
    public void onResponse(Call<ItemResponse<T>> call, Response<ItemResponse<T>> response) {
        ItemResponse<T> body = response.body();
        if (!response.isSuccessful() || body == null) {
            onError(TextUtils.isEmpty(response.message()) ? String.valueOf(response.code()) : response.message());
        } else if (body.success) {
            onSuccess(body.item);
        } else {
            onError(body.result);
        }
    }

    @Override
    public void onFailure(Call<ItemResponse<T>> call, Throwable throwable) {
        onError(throwable.getLocalizedMessage());
    }
}
