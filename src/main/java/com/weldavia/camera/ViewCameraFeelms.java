/*
 * Shows a drawer that lists the feelms viewable right now, plus a current-project row, and reports
 * the user's choice to a FeelmSelectionListener. getContainerView inflates the layout and keeps
 * the FeelmIndex items that pass canViewAt at the current time. It then shows them with a
 * CameraFeelmAdapter, or an EmptyMessageAdapter when none remain. Taps on the project row and on
 * list items both go through setSelectedIndex, which updates the check icon, the highlighted row
 * and the listener together, with -1 meaning the project row. setFeelmId restores a highlight by
 * id without notifying the listener.
 */
package com.weldavia.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.BuildFlags;
import app.index.FeelmIndex;
import app.ui.adapter.CameraFeelmAdapter;

import com.feelmatic.trial.R;
import com.weldavia.archive.Feelm;
import com.weldavia.base.camera.CameraDrawerOverlay;

import app.recycler2.ChipSelection;
import app.recycler2.EmptyMessageAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class ViewCameraFeelms
        extends CameraDrawerOverlay implements ChipSelection.ChipSelectionListener {
    /**
     * Must be set before any selection, because setSelectedIndex calls it without a null check.
     */
    private FeelmSelectionListener selectionListener;
    private ImageView projectIcon;
    private View projectSelector;
    private RecyclerView recyclerView;
    private TextView header;
    /**
     * Raw list of Feelm objects that passed canViewAt; it is assigned only in getContainerView, so
     * scheduleScroll and setFeelmId assume that has already run.
     */
    private List feelms;
    /**
     * Either a CameraFeelmAdapter or an EmptyMessageAdapter; row highlighting applies only to the
     * first.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Delegates with zero for both the style attribute and the style resource.
     */
    public ViewCameraFeelms(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ViewCameraFeelms(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * true shows the check icon on the project row, false the empty radio icon.
     */
    private void setCurrentProjectSelected(boolean selected) {
        int drawable =
                selected ? R.drawable.ic_check_circle_white_36dp : R.drawable.ic_radio_button_unchecked_white_36dp;
        projectIcon.setImageDrawable(getContext().getDrawable(drawable));
    }

    /**
     * Passes the index to the adapter as is, including -1, and redraws the whole list; does
     * nothing while the empty-message adapter is showing.
     */
    private void setFeelmSelected(int index) {
        if (adapter instanceof CameraFeelmAdapter) {
            CameraFeelmAdapter feelmAdapter = (CameraFeelmAdapter) adapter;
            feelmAdapter.setSelectedPosition(index);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Position -1 checks the project row, hands -1 to the adapter and reports null to the
     * listener; any other position unchecks the project row and reports that feelm. Example:
     * position 2 highlights row 2 and passes feelms.get(2) to the listener.
     */
    private void setSelectedIndex(int position) {
        boolean selected = position != -1;
        Feelm feelm = selected ? (Feelm) feelms.get(position) : null;

        setCurrentProjectSelected(!selected);
        setFeelmSelected(position);
        selectionListener.onFeelmSelected(feelm);
    }

    /**
     * The third argument is used as the position of the tapped item.
     */
    @Override
    public void onItemAction(ChipSelection.EffectItem effectItem, int i, int i1) {
        setSelectedIndex(i1);
    }

    @Override
    public void registerListener(DrawerLayout.DrawerListener listener) {
        // With BuildFlags.disabled set, the drawer listener is never registered.
        if (!BuildFlags.disabled) {
            drawerLayout.addDrawerListener(listener);
        }
    }

    @Override
    protected View getContainerView() {
        Context context = getContext();
        // Because the layout is attached to this view, inflate returns this view, so the lookups
        // below search this overlay's own hierarchy; drawerLayout is a field inherited from
        // CameraDrawerOverlay.
        View view = LayoutInflater.from(context).inflate(R.layout.view_camera_feelms, this, true);

        drawerLayout = view.findViewById(R.id.drawer_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        projectSelector = view.findViewById(R.id.project_selector);
        projectIcon = view.findViewById(R.id.event_selector);
        header = view.findViewById(R.id.header);

        DividerItemDecoration divider = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(context.getDrawable(R.drawable.divider_list_item_terziary));
        recyclerView.addItemDecoration(divider);

        projectSelector.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Choosing the project row clears any feelm choice.
                        setSelectedIndex(-1);
                    }
                });

        // Created before the flag check, so the list is empty rather than null when loading is
        // disabled.
        feelms = new ArrayList();
        if (!BuildFlags.disabled) {
            // This local shadows the field; items are read from the index and copied into
            // this.feelms only when canViewAt accepts them.
            List feelms = FeelmIndex.getInstance().getItems();
            // One timestamp for the whole loop, so every item is judged at the same instant.
            long time = System.currentTimeMillis();
            for (Object object : feelms) {
                Feelm feelm = (Feelm) object;
                if (feelm.canViewAt(time)) {
                    this.feelms.add(feelm);
                }
            }
        }
        String headerText = getResources().getString(R.string.text_events_on_going);
        int feelmsCount = this.feelms.size();

        // Example: three viewable feelms give the header text followed by " (3)"; with none, the
        // header stays plain and the empty message is shown instead.
        if (feelmsCount > 0) {
            adapter = new CameraFeelmAdapter(this.feelms, this);
            headerText = headerText + " (" + feelmsCount + ")";
        } else {
            adapter = new EmptyMessageAdapter(getContext().getString(R.string.empty_feelms_message));
        }

        header.setText(headerText);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public boolean isDrawerEnabled() {
        return true;
    }

    /**
     * Opens the drawer 500 ms later, posted on drawerLayout, and only when at least one feelm is
     * listed.
     */
    public void scheduleScroll() {
        if (feelms.size() > 0) {
            drawerLayout.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            openDrawer();
                        }
                    },
                    500);
        }
    }

    /**
     * Stops at the first feelm whose id equals feelmId, unchecks the project row and highlights
     * that row; unlike setSelectedIndex it never calls the listener, and when nothing matches
     * nothing changes.
     */
    public void setFeelmId(String feelmId) {
        if (feelms.size() > 0) {
            int count = feelms.size();
            for (int i = 0; i < count; i++) {
                Feelm feelm = (Feelm) feelms.get(i);
                if (feelm.getId().equals(feelmId)) {
                    setCurrentProjectSelected(false);
                    setFeelmSelected(i);
                    return;
                }
            }
        }
    }

    public void setFeelmSelectionListener(FeelmSelectionListener feelmSelectionListener) {
        this.selectionListener = feelmSelectionListener;
    }

    /**
     * Receives the chosen Feelm, or null when the project row is chosen.
     */
    public static interface FeelmSelectionListener {
        public void onFeelmSelected(Feelm feelm);
    }
}
