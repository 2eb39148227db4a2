package callbacks;

import android.text.TextUtils;

import com.weldavia.client.response.ListResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback of the calls answered by a ListResponse: its items with the paging marker and the total on success,
 * the server's message on an error
 */
public abstract class ListCallback<T> implements Callback<ListResponse<T>> {

    public abstract void onSuccess(List<T> items, String marker, Integer total);

    public abstract void onError(String message);

    @Override
    public void onResponse(Call<ListResponse<T>> call, Response<ListResponse<T>> response) {
        ListResponse<T> body = response.body();
        if (!response.isSuccessful() || body == null) {
            onError(TextUtils.isEmpty(response.message()) ? String.valueOf(response.code()) : response.message());
        } else if (body.success) {
            onSuccess(body.items != null ? body.items : new ArrayList<T>(), body.marker, body.total);
        } else {
            onError(body.result);
        }
    }

    @Override
    public void onFailure(Call<ListResponse<T>> call, Throwable throwable) {
        onError(throwable.getLocalizedMessage());
    }
}
