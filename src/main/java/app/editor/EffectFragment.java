/*
 * Lets the user choose the effect of one of the project's filters and set its intensity, applying
 * each change to the filter at once and notifying the host. onViewCreated builds the offered list
 * from FilterType.values, keeping those named in FeatureFlags.GeneralFlags.effectNames, and wires
 * the intensity seekbar. loadEffect then captures the filter's current effect and intensity, and
 * restoreState selects that effect. Saving a filter left on the default effect deletes it, and
 * resetEdits writes the captured values back.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Filter;
import com.weldavia.ui.ViewSeekbar;
import com.weldavia.ui.ViewSeekbar.ViewSeekbarListener;

import app.audio.FeatureFlags;
import app.builder.FilterType;
import app.ui.adapter.EffectAdapter;

import app.recycler2.ChipSelection;

import java.util.ArrayList;
import java.util.List;

public class EffectFragment extends EditorFragment2 implements ChipSelection.ChipSelectionListener
{
    private List effectsList;
    private RecyclerView effectList;
    private EffectAdapter effectAdapter;
    private ViewSeekbar intensitySeekbar;

    private Filter filter;
    private FilterType currentEffect;
    private FilterType selectedEffect;
    private Integer intensity;

    public static EffectFragment newInstance()
    {
        return new EffectFragment();
    }

    /**
     * With no selection or a non-adjustable effect, the seekbar is disabled and parked at 50; only
     * an adjustable effect shows the filter's intensity.
     */
    private void updateSelection(boolean scrollToSelected)
    {
        if (selectedEffect != null)
        {
            if (scrollToSelected)
            {
                int index = effectsList.indexOf(selectedEffect);

                // indexOf gives -1 when the effect was filtered out of the list, leaving the
                // adapter's selection unchanged.
                if (index != -1)
                {
                    effectAdapter.setSelectedIndex(index);
                    effectList.smoothScrollToPosition(index);
                }
            }

            if (selectedEffect.isAdjustable())
            {
                intensitySeekbar.setProgress(filter.getIntensity());
                intensitySeekbar.setEnabled(true);
            }
            else
            {
                intensitySeekbar.setEnabled(false);
                intensitySeekbar.setProgress(50);
            }
        }
        else
        {
            effectAdapter.setSelectedIndex(-1);
            intensitySeekbar.setEnabled(false);
            intensitySeekbar.setProgress(50);
        }
    }

    @Override
    protected void restoreState()
    {
        selectedEffect = currentEffect;
        updateSelection(true);
    }

    @Override
    protected Asset getAsset()
    {
        return filter;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_editor_effects;
    }

    @Override
    protected int getTitleRes() {
        return R.string.effect;
    }

    @Override
    public void save()
    {
        // A filter left on the default effect is deleted rather than stored.
        if (filter.getName().equals(FilterType.defaultName))
            super.deleteItem();
        else
            super.save();
    }

    @Override
    protected void resetEdits()
    {
        filter.setIntensity(intensity);

        // currentEffect stays null only when even the default name has no FilterType; the name is
        // then left as edited.
        if (currentEffect != null)
            filter.setName(currentEffect.getName());
    }

    protected void loadEffect()
    {
        filter = project.getFilters().get(itemIndex);
        intensity = filter.getIntensity();
        currentEffect = FilterType.findByName(filter.getName());

        // An unknown filter name falls back to the default effect with intensity 50; the filter
        // itself is untouched until the user edits it.
        if (currentEffect == null)
        {
            currentEffect = FilterType.findByName(FilterType.defaultName);
            intensity = 50;
        }
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem item, int viewId, int effectIndex)
    {
        effectAdapter.setSelectedIndex(effectIndex);
        selectedEffect = (FilterType) effectsList.get(effectIndex);
        filter.setName(selectedEffect.getName());
        // Each new effect starts at intensity 50 rather than keeping the previous effect's value.
        filter.setIntensity(50);
        updateSelection(false);
        host.onAssetEditing(filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        List<String> timelessEffectNames = FeatureFlags.GeneralFlags.effectNames;
        effectsList = new ArrayList<FilterType>(FilterType.values.size());

        // The list keeps the order of FilterType.values; a name repeated in effectNames adds the
        // same effect twice.
        for (FilterType filter : FilterType.values)
        {
            for (String category : timelessEffectNames)
            {
                if (filter.getName().equals(category))
                    effectsList.add(filter);
            }
        }

        effectList = view.findViewById(R.id.list_effects);
        effectAdapter = new EffectAdapter(effectsList, this);
        effectList.setAdapter(effectAdapter);

        intensitySeekbar = view.findViewById(R.id.container_param);
        intensitySeekbar.setViewSeekbarListener(new ViewSeekbarListener()
        {
            @Override
            public void onValueChanged(int value)
            {
                filter.setIntensity(value);
                host.onAssetEditing(filter);
            }
        });
        // Runs after the list and seekbar exist because restoreState, via updateSelection, uses
        // both.
        loadEffect();
        restoreState();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        filter = null;
        effectList = null;
        effectAdapter = null;
        intensitySeekbar = null;
        currentEffect = null;
        intensity = null;
        selectedEffect = null;
    }

}
