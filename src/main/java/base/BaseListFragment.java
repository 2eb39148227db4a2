package base;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.feelmatic.trial.R;
import com.weldavia.ui.DividerDecoration;

import app.recycler2.ChipSelection;
import app.recycler2.EmptyMessageAdapter;

import java.util.List;

/**
 * List of items in R.id.recycler_view of the layout getLayoutId(): loadData() fills it through setData() when the
 * fragment resumes without items or after consumeDataChanged(); an empty list shows getEmptyText() and
 * getEmptyDrawable(). Pulling R.id.refresh_layout (when the layout has one) runs syncData(). The adapter reports
 * item clicks to this fragment's onItemAction().
 */
public abstract class BaseListFragment<T> extends Fragment implements ChipSelection.ChipSelectionListener {
    protected List<T> items;
    protected ChipSelection<T> adapter;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    // R.id.button_add of the layout, when it has one
    protected View addButton;

    protected abstract int getLayoutId();

    /** Sets adapter for the items */
    protected abstract void createAdapter();

    protected abstract void loadData();

    /** Fetches the items from the server; by default reads them again */
    protected void syncData() {
        loadData();
    }

    /** Runs each time the fragment resumes, after the items are loaded */
    protected void refreshOnResume() {
    }

    /** Loads the next items when the list is scrolled to its end and isLoadMoreEnabled() */
    protected void loadMore() {
    }

    protected boolean isLoadMoreEnabled() {
        return true;
    }

    protected boolean consumeDataChanged() {
        return false;
    }

    protected String getEmptyText() {
        return null;
    }

    protected Drawable getEmptyDrawable() {
        return null;
    }

    protected Drawable getDividerDrawable() {
        return null;
    }

    protected void setData(List<T> data) {
        items = data;
        hideProgress();

        if (data == null || data.isEmpty()) {
            recyclerView.setAdapter(new EmptyMessageAdapter(getEmptyText(), getEmptyDrawable()));
        } else {
            createAdapter();
            recyclerView.setAdapter(adapter);
        }
    }

    protected void showProgress() {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(true);
    }

    protected void hideProgress() {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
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
                if (dy > 0 && isLoadMoreEnabled() && !list.canScrollVertically(1))
                    loadMore();
            }
        });

        addButton = view.findViewById(R.id.button_add);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        if (refreshLayout != null)
            refreshLayout.setOnRefreshListener(this::syncData);
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean changed = consumeDataChanged();
        if (changed || items == null || recyclerView.getAdapter() == null)
            loadData();

        refreshOnResume();
    }
}
