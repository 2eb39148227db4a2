/*
 * Shows a timeline entry for a Filter asset, labeled with the FilterType that matches the filter's
 * name, and stays trimmable through the base canEdit.
 */
package app.builder;

import android.content.Context;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Filter;

public class TimelineFilterItemView extends TimelineItemView {

    public TimelineFilterItemView(Context context, Asset asset) {
        super(context, asset);

        setBackground(context.getDrawable(R.drawable.timeline_filter_background));
        bindContent();
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_timeline_filter;
    }

    @Override
    public void bindContent() {
        FilterType filterType = FilterType.findByName(((Filter) asset).getName());
        // findByName can return null for an unknown name, and the label then shows "-".
        this.titleView.setText(filterType != null ? filterType.getLabel() : "-");
    }
}
