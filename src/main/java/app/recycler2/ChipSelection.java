/*
 * Adapter base that shows a list of items and keeps an integer state per item position, such as a
 * chip's selection group. Subclasses supply the row layout and view holder, and binding hands each
 * item to the holder's bindData. Taps on the item view, and on any child view a holder registers,
 * go to one listener with the tapped view's id and the adapter position. Changing a state redraws
 * only that row, while clearing all states refreshes the whole list.
 */
package app.recycler2;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.log.Log2;

import java.util.ArrayList;
import java.util.List;

public abstract class ChipSelection<T> extends RecyclerView.Adapter {


    /**
     * Marker for "no state": a lookup on an unset position returns it, and the stated lists skip
     * any position whose value equals it.
     */
    public static int defaultState = -1;

    private static String TAG = "RecyclerViewBaseAdapter";
    protected static boolean debug = false;
    /**
     * Read only when a holder is created, so changing it later leaves the listeners on existing
     * holders as they are.
     */
    protected boolean clickDisabled = false;
    protected List<T> items;
    protected ChipSelectionListener listener;
    // State per item position; positions without an entry are in defaultState
    protected SparseIntArray states;


    public ChipSelection(List<T> list, ChipSelectionListener itemlistener) {
        this.items = list;
        listener = itemlistener;
        states = new SparseIntArray();
    }

    /** Whether a tap on an item view stays unreported (its buttons still report theirs) */
    public void setClickDisabled(boolean disabled) {
        clickDisabled = disabled;
    }

    /**
     * Deleting the key puts the position back to defaultState, and the row is rebound so it can
     * redraw unselected.
     */
    public void removeState(int position) {

        states.delete(position);
        notifyItemChanged(position);
        logStates();
    }

    public void clearStates() {
        states.clear();
        // Refreshes every row because any number of rows may have just lost their state.
        notifyDataSetChanged();
        logStates();
    }

    public void logStates() {

        if (debug) {
            for (int index = 0; index < states.size(); index++) {
                int key = states.keyAt(index);
                Log2.debug(TAG, "State " + key + " " + states.get(key, defaultState));
            }
        }

    }

    public int getStateCount() {
        return states.size();
    }

    /**
     * Walks item positions 0 to count-1 instead of the stored keys, so states kept for positions
     * past the current item count are left out, and the result comes in ascending order. Example:
     * states {1→2, 4→1} with 3 items gives [1].
     */
    public List<Integer> getStatedPositions() {

        List<Integer> statedPositions = new ArrayList<>(getItemCount());

        int totalPositions = getItemCount();
        for (int i = 0; i < totalPositions; i++) {

            int state = getState(i);
            if (state != defaultState) {
                statedPositions.add(i);
            }
        }

        return statedPositions;
    }

    /**
     * A position at or past the count gives null instead of throwing.
     */
    public T getItem(int position) {
        if (position < getItemCount())
            return items.get(position);
        else
            return null;
    }

    public int getState(int itemPosition) {
        return states.get(itemPosition, defaultState);
    }

    /**
     * Same walk as getStatedPositions but collects the values, so the two lists line up index by
     * index; {1→2, 4→1} with 5 items gives [2, 1].
     */
    public List<Integer> getStatedValues() {

        List<Integer> statedPositions = new ArrayList<>(getItemCount());

        int totalPositions = getItemCount();
        for (int i = 0; i < totalPositions; i++) {

            int state = getState(i);
            if (state != defaultState) {
                statedPositions.add(state);
            }
        }

        return statedPositions;
    }

    /**
     * Highest state stored for any position (states number the groups from 1), 0 when none is stored
     */
    public int getMaxGroup() {
        int max = 0;
        for (int index = 0; index < states.size(); index++) {
            max = Math.max(max, states.valueAt(index));
        }
        return max;
    }

    /**
     * Reads the list directly, so the position must lie within it.
     */
    public void bindItem(EffectItem viewHolder, int position) {
        viewHolder.bindData(items.get(position));

    }

    @Override
    public EffectItem onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(getItemLayout(), parent, false);
        final EffectItem item = createViewHolder(itemView);

        if (!clickDisabled) {

            item.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Can be RecyclerView.NO_POSITION if the holder is not bound to a position
                    // when tapped; it is passed on unchanged.
                    int itemPosition = item.getAdapterPosition();

                    // The clicked view is the item root, so actionViewId is the root's id.
                    listener.onItemAction(item, view.getId(), itemPosition);
                }
            });

        }

        return item;
    }

    /**
     * Replaces any earlier state at that position.
     */
    public void setState(int itemPosition, int state) {
        Log2.debug(TAG, "setState " + itemPosition + "=" + state);
        states.put(itemPosition, state);
        notifyItemChanged(itemPosition);
        logStates();
    }

    /**
     * Sets or removes a state
     */
    public void toggleState(int itemPosition, int defaultState) {

        // The check uses the static marker, while the parameter of the same name is the value to
        // store. Example: toggleState(3, 2) on an unset position stores 2, and a second call
        // removes it whatever the stored value is.
        int state = getState(itemPosition);
        if (state == ChipSelection.defaultState) {

            setState(itemPosition, defaultState);
        } else {
            removeState(itemPosition);
        }
    }

    protected abstract EffectItem createViewHolder(View v);

    protected abstract int getItemLayout();

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((EffectItem) holder, position);
    }

    public interface ChipSelectionListener {
        public void onItemAction(EffectItem item, int actionViewId, int position);
    }

    public abstract static class EffectItem<T> extends RecyclerView.ViewHolder {

        public abstract void bindData(T item);


        protected EffectItem(View itemView) {
            super(itemView);
        }

        protected void clearClickListener(View view) {
            view.setOnClickListener(null);
        }

        /**
         * Lets a holder send clicks on its own child views to the listener with that view's id, so
         * one listener can tell actions apart; this works even when clickDisabled is set.
         */
        protected void setClickListener(View viewToClick, final ChipSelectionListener listener) {
            viewToClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    listener.onItemAction(EffectItem.this, view.getId(), position);
                }
            });
        }


    }

}
