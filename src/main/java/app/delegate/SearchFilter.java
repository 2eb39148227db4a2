/*
 * Connects a SearchView and a search button to a list. Queries of three or more characters are
 * filtered item by item through FilterCallback.matches with the matches published, and are also
 * forwarded to QueryCallback.onQuery; shorter queries publish a copy of the whole list. Each
 * public constructor sets only one of the two callbacks. The view and button start disabled and
 * are enabled, with this listener attached, once setItems receives a non-empty list; setVisible
 * and unsubscribe attach and detach the listener.
 */
package app.delegate;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.SearchView;

import com.feelmatic.trial.R;

import app.log.Log2;

import java.util.ArrayList;
import java.util.List;

public class SearchFilter implements SearchView.OnQueryTextListener {
    private List items;
    /**
     * True after a filter has been applied and false after it is cleared; read through
     * isFiltering.
     */
    private boolean filtering;
    private SearchView searchView;
    private ImageButton searchButton;
    private View container;
    public interface FilterCallback {
        void publish(List results);
        boolean matches(Object item, String filter);
    }
    public interface QueryCallback {
        void onQuery(String query);
    }
    private FilterCallback filterCallback;
    private QueryCallback queryCallback;

    private SearchFilter(View parent) {
        container = parent.findViewById(R.id.search_container);
        searchView = parent.findViewById(R.id.search_view);
        searchButton = parent.findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onQueryTextSubmit(searchView.getQuery().toString());
            }
        });
        searchView.setEnabled(false);
        searchButton.setEnabled(false);
    }
    /**
     * Keeps the original item order, publishing a new list of only the items for which matches
     * returns true.
     */
    private void applyFilter(String filter) {
        Log2.debug("DelegateListFilter", "applyFilter " + filter);
        filtering = true;
        // Create a new list containing only the items matching the filter criteria
        List filtered = new ArrayList();
        for (Object item : items) {
            if (filterCallback.matches(item, filter)) {
                filtered.add(item);
            }
        }
        filterCallback.publish(filtered);
    }
    private void clearFilter() {
        Log2.debug("DelegateListFilter", "clearFilter");
        filtering = false;
        // Publishes a copy, so the receiver never holds the items list itself.
        filterCallback.publish(new ArrayList<>(items));
    }
    @Override
    public boolean onQueryTextChange(String query) {
        // Three characters is the threshold: "ab" clears the filter, "abc" filters and returns
        // true.
        if (query.length() >= 3) {
            if (filterCallback != null && items != null) {
                applyFilter(query);
            }
            if (queryCallback != null) {
                queryCallback.onQuery(query);
            }
            return true;
        } else if (filterCallback != null && items != null) {
            clearFilter();
        }
        return false;
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query equal to the view's current text is ignored and returns false; a
        // different one is handled as a text change.
        if (!searchView.getQuery().toString().equals(query)) {
            return onQueryTextChange(query);
        }
        return false;
    }
    public void unsubscribe(boolean clear) {
        searchView.setOnQueryTextListener(null);
        if (clear) {
            // The listener is already detached, so emptying the query here does not trigger
            // onQueryTextChange.
            searchView.setQuery("", false);
        }
    }
    public void attachListener() {
        searchView.setOnQueryTextListener(this);
    }
    public boolean isFiltering() {
        return filtering;
    }
    public void setItems(List items) {
        this.items = items;
        // A null or empty list just replaces the items; the controls are not disabled again.
        if (items != null && items.size() > 0) {
            searchView.setEnabled(true);
            searchButton.setEnabled(true);
            attachListener();
        }
    }
    public void setVisible(boolean visible) {
        if (visible) {
            container.setVisibility(View.VISIBLE);
            attachListener();
        } else {
            container.setVisibility(View.GONE);
            unsubscribe(true);
        }
    }
    public SearchFilter(View parent, FilterCallback callback) {
        this(parent);
        filterCallback = callback;
    }
    public SearchFilter(View parent, QueryCallback callback) {
        this(parent);
        queryCallback = callback;
    }
}
