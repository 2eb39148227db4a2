package base;

import app.log.Log2;

import com.weldavia.client.response.ListResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * List read from the server: loadData() asks createCall() for the first page (marker null) and shows it. With
 * isPagingEnabled() the next pages (marker of the previous answer) follow when the list is scrolled to its end, or
 * at once when load-more is off.
 */
public abstract class BaseRemoteListFragment<T> extends BaseListFragment<T> {
    private static final String TAG = "BaseRemoteListFragment";

    private String nextMarker;
    private Call pendingCall;

    /** The request for the page after marker (null: the first page), or null when nothing is read from the server */
    protected abstract Call createCall(String marker);

    protected boolean isPagingEnabled() {
        return false;
    }

    private void requestPage(final String marker) {
        Call call = createCall(marker);
        if (call == null) {
            return;
        }

        if (pendingCall != null)
            pendingCall.cancel();
        pendingCall = call;
        showProgress();

        call.enqueue(new Callback<ListResponse<T>>() {
            @Override
            public void onResponse(Call<ListResponse<T>> call, Response<ListResponse<T>> response) {
                ListResponse<T> body = response.body();
                if (body != null && body.success) {
                    onPageLoaded(call, marker, body);
                } else {
                    onPageFailed(call, body != null ? body.result : response.message());
                }
            }

            @Override
            public void onFailure(Call<ListResponse<T>> call, Throwable t) {
                onPageFailed(call, t.getMessage());
            }
        });
    }

    private void onPageLoaded(Call call, String marker, ListResponse<T> page) {
        if (call != pendingCall || !isAdded())
            return;
        pendingCall = null;

        List<T> list = new ArrayList<>();
        if (marker != null && items != null)
            list.addAll(items);
        if (page.items != null)
            list.addAll(page.items);

        boolean more = isPagingEnabled() && page.marker != null && page.items != null && !page.items.isEmpty()
                && (page.total == null || list.size() < page.total);
        nextMarker = more ? page.marker : null;

        setData(list);

        if (nextMarker != null && !isLoadMoreEnabled())
            requestPage(nextMarker);
    }

    private void onPageFailed(Call call, String message) {
        if (call != pendingCall || !isAdded())
            return;
        pendingCall = null;

        Log2.warn(TAG, "loading failed " + message);
        hideProgress();
        if (items == null)
            setData(new ArrayList<>());
    }

    @Override
    protected void loadData() {
        nextMarker = null;
        requestPage(null);
    }

    @Override
    protected void loadMore() {
        if (nextMarker != null && pendingCall == null)
            requestPage(nextMarker);
    }

    @Override
    public void onDestroy() {
        if (pendingCall != null)
            pendingCall.cancel();
        super.onDestroy();
    }
}
