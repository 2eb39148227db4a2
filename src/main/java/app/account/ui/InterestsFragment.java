/*
 * Lets the user pick up to three interest categories from a grid and saves the choice through the
 * API service. Categories come from the config manager and feed an adapter whose state entries
 * track the selected positions. onItemAction enforces the limit and shows the continue button only
 * while something is selected. Pressing continue posts the selected values. On success they go to
 * the host listener or, when there is none, to a target fragment through onActivityResult before
 * the back stack is popped.
 */
package app.account.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldavia.client.model.Category;
import com.weldavia.client.services.ApiServices;
import com.feelmatic.trial.R;

import java.util.ArrayList;
import java.util.List;

import app.audio.ConfigManager;
import app.recycler.SwipeableAdapter;
import app.ui.adapter.InterestAdapter;
import app.util2.MediaUiUtils;
import app.recycler2.ChipSelection;
import host.AuthHostListener;
import api.ApiCallback;
import app.ui.ViewUtils;

public class InterestsFragment extends Fragment implements ChipSelection.ChipSelectionListener {

    /**
     * Sets the selection limit; a pick beyond it replaces the last entry in the adapter's
     * stated-position list.
     */
    private static int maxSelected = 3;
    /**
     * Sets the grid's column count, which both the layout manager and the margin calculation use.
     */
    private static int columnCount = 3;
    private InterestAdapter interestsAdapter;
    private View progressView;
    private RecyclerView gridView;
    private Button continueButton;
    private ViewGroup contentLayout;
    /**
     * Holds the categories from the config manager, looked up by adapter position when a chip is
     * selected.
     */
    private List categories;

    private AuthHostListener listener;

    public static InterestsFragment newInstance() {
        return newInstance(null);
    }

    public static InterestsFragment newInstance(Bundle args) {
        final InterestsFragment fragment = new InterestsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void applyMargins() {
        // Centers the grid by splitting the width the columns leave unused between left and right.
        // For example, with a 1080 px screen, 300 px cells and 10 px cell margins, (1080 - (300 +
        // 2*10) * 3) / 2 gives 60 px per side.
        int margin = (MediaUiUtils.getScreenWidth() -
                (getResources().getDimensionPixelSize(R.dimen.width_interest) +
                        (getResources().getDimensionPixelSize(R.dimen.margin_interest) * 2))
                        * columnCount) / 2;
        // On a screen narrower than three columns the result is negative, so it is clamped to
        // zero.
        if (margin < 0) {
            margin = 0;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                contentLayout.getLayoutParams();
        // Creates new parameters when the content layout has none yet.
        if (params == null) {
            params = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.leftMargin = margin;
        params.rightMargin = margin;
        contentLayout.setLayoutParams(params);
    }

    private void saveInterests(final List interests) {
        MediaUiUtils.swapViews(progressView, continueButton);
        ApiServices.getApiService().setInterests(interests).enqueue(new ApiCallback() {
            @Override
            public void onError(String error) {
                // On failure the continue button returns and the error message is shown, unless
                // the fragment is already detached.
                if (isAdded()) {
                    MediaUiUtils.swapViews(continueButton, progressView);
                    ViewUtils.showMessage(continueButton,
                            getString(R.string.message_error_occurred, error), false);
                }
            }

            @Override
            public void onSuccess(String response) {
                // A host listener takes priority; the target-fragment path is used only when the
                // fragment is not attached to such a host.
                if (listener != null) {
                    listener.onPersonalizationsSelected(interests);
                } else if (isAdded()) {
                    final Fragment target = getTargetFragment();
                    if (target != null) {
                        final Bundle data = new Bundle();
                        // Copies the interests into an ArrayList because
                        // Bundle.putIntegerArrayList needs one.
                        final ArrayList interestsList =
                                new ArrayList(interests);
                        data.putIntegerArrayList("interests", interestsList);
                        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                new Intent().putExtras(data));
                        // The target receives the result synchronously, before this screen leaves
                        // the back stack.
                        getParentFragmentManager().popBackStack();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AuthHostListener) {
            listener = (AuthHostListener) context;
        }
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem category,
                                  int viewId, int position) {
        // A position still in the adapter's default state is being selected; any other state means
        // it was selected and is now cleared.
        if (interestsAdapter.getState(position)
                == SwipeableAdapter.defaultPosition) {
            final List selected = interestsAdapter.getStatedPositions();
            final int currentSize = selected.size();
            // At the limit, the last entry of the stated list is dropped before the new one is
            // added. With three already picked, a fourth tap removes the last of them, so the
            // count stays at three.
            if (currentSize >= maxSelected) {
                interestsAdapter.removeState((Integer) selected.get(currentSize - 1));
            }
            interestsAdapter.setState(position,
                    ((Category) categories.get(position)).id);
        } else {
            interestsAdapter.removeState(position);
        }
        // When nothing is picked the continue button becomes INVISIBLE rather than GONE, so the
        // layout keeps its space.
        final int visibility =
                interestsAdapter.getStateCount() > 0 ? View.VISIBLE :
                        View.INVISIBLE;
        continueButton.setVisibility(visibility);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_principal_interests, container, false);
    }

    @Override
    public void onResume() {
        if (listener != null) {
            listener.setToolbarVisible(false);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progress);
        contentLayout = view.findViewById(R.id.content);
        gridView = view.findViewById(R.id.grid_interests);
        continueButton = view.findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List list = interestsAdapter.getStatedValues();
                saveInterests(list);
            }
        });
        // Categories must load before the adapter is built, since onItemAction looks them up by
        // position.
        categories = ConfigManager.getInstance().getCategories();
        final GridLayoutManager gridLayoutManager =
                new GridLayoutManager(getContext(), columnCount);
        gridView.setLayoutManager(gridLayoutManager);
        gridView.setHasFixedSize(true);
        interestsAdapter = new InterestAdapter(categories, this);
        gridView.setAdapter(interestsAdapter);
        // Margins depend on resources and the content layout, which are only available once the
        // view exists.
        applyMargins();
    }
}
