package app.base;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.weldavia.client.response.ListResponse;
import com.weldavia.ui.DividerDecoration;

import app.log.Log2;
import app.recycler2.ChipSelection;
import app.recycler2.EmptyMessageAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * List read page by page from the server (createRequest(offset), offset null for the first page) into
 * R.id.recycler_view, with R.id.progress shown while a page loads and R.id.button_refresh (when the layout has one)
 * reading it again. Further pages come when the list is scrolled to its end (isLoadMoreEnabled()) or at once.
 */
public abstract class BaseListFragment2<T> extends Fragment implements ChipSelection.ChipSelectionListener {
    private static final String TAG = "BaseListFragment2";

    protected List<T> items;
    protected ChipSelection<T> adapter;
    protected RecyclerView recyclerView;
    protected View progressView;
    protected View refreshButton;
    protected boolean loadingPage;
    protected Integer totalCount;

    private String nextOffset;
    private boolean loadingMore;
    private Call pendingCall;

    protected abstract int getLayoutResId();

    /** Sets adapter for the items */
    protected abstract void createAdapter();

    /** The request of the page at offset, or null when the list isn't read from the server */
    protected abstract Call createRequest(String offset);

    protected String getEmptyMessage() {
        return null;
    }

    protected Drawable getEmptyDrawable() {
        return null;
    }

    protected Drawable getDividerDrawable() {
        return null;
    }

    protected boolean isPagingEnabled() {
        return true;
    }

    protected boolean isLoadMoreEnabled() {
        return false;
    }

    protected boolean consumeRefreshFlag() {
        return false;
    }

    /** Whether a tap on an item (not on one of its buttons) reaches onItemAction() */
    protected boolean isSelectable() {
        return true;
    }

    protected void loadData() {
        loadPage(false);
    }

    /** Reads the list again from its first page */
    protected void reload() {
        nextOffset = null;
        loadData();
    }

    protected boolean hasMorePages() {
        return isPagingEnabled() && nextOffset != null && !loadingPage
                && (totalCount == null || items == null || items.size() < totalCount);
    }

    protected void loadPage(final boolean more) {
        final Call call = createRequest(more ? nextOffset : null);
        if (call == null) {
            return;
        }

        if (pendingCall != null)
            pendingCall.cancel();
        pendingCall = call;
        loadingMore = more;
        loadingPage = true;
        if (progressView != null)
            progressView.setVisibility(View.VISIBLE);

        call.enqueue(new Callback<ListResponse<T>>() {
            @Override
            public void onResponse(Call<ListResponse<T>> request, Response<ListResponse<T>> response) {
                if (request != pendingCall || !isAdded())
                    return;
                pendingCall = null;

                ListResponse<T> page = response.body();
                if (page != null && page.success) {
                    nextOffset = page.marker;
                    totalCount = page.total;
                    onDataLoaded(page.items != null ? page.items : new ArrayList<>());
                } else {
                    onPageFailed(page != null ? page.result : response.message());
                }
            }

            @Override
            public void onFailure(Call<ListResponse<T>> request, Throwable t) {
                if (request != pendingCall || !isAdded())
                    return;
                pendingCall = null;
                onPageFailed(t.getMessage());
            }
        });
    }

    private void onPageFailed(String message) {
        Log2.warn(TAG, "page failed " + message);
        finishLoading();
        if (items == null)
            displayItems(new ArrayList<>());
    }

    /** A page arrived: it follows the items already shown, or replaces them when it is the first one */
    protected void onDataLoaded(List<T> page) {
        List<T> list = new ArrayList<>();
        if (loadingMore && items != null)
            list.addAll(items);
        list.addAll(page);

        if (page.isEmpty())
            nextOffset = null;

        finishLoading();
        displayItems(list);

        if (!isLoadMoreEnabled() && hasMorePages())
            loadPage(true);
    }

    protected void finishLoading() {
        loadingPage = false;
        if (progressView != null)
            progressView.setVisibility(View.GONE);
    }

    protected void displayItems(List<T> list) {
        items = list;

        if (list == null || list.isEmpty()) {
            recyclerView.setAdapter(new EmptyMessageAdapter(getEmptyMessage(), getEmptyDrawable()));
        } else {
            Parcelable state = loadingMore ? recyclerView.getLayoutManager().onSaveInstanceState() : null;
            createAdapter();
            adapter.setClickDisabled(!isSelectable());
            recyclerView.setAdapter(adapter);
            if (state != null)
                recyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
    }

    protected void removeItem(int position) {
        items.remove(position);
        if (totalCount != null)
            totalCount = totalCount - 1;

        if (items.isEmpty())
            displayItems(items);
        else
            adapter.notifyItemRemoved(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        Drawable divider = getDividerDrawable();
        if (divider != null)
            recyclerView.addItemDecoration(new DividerDecoration(divider));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                if (dy > 0 && isLoadMoreEnabled() && !list.canScrollVertically(1) && hasMorePages())
                    loadPage(true);
            }
        });

        progressView = view.findViewById(R.id.progress);
        refreshButton = view.findViewById(R.id.button_refresh);
        if (refreshButton != null)
            refreshButton.setOnClickListener(v -> reload());
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean changed = consumeRefreshFlag();
        if (changed || items == null || recyclerView.getAdapter() == null)
            reload();
    }

    @Override
    public void onDestroy() {
        if (pendingCall != null)
            pendingCall.cancel();
        super.onDestroy();
    }
}
