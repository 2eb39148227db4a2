/*
 * Shows a static HTML text page read from a raw resource, with an optional action-bar title and
 * subtitle, all chosen through the arguments bundle given to newInstance. onViewCreated reads the
 * bundle and fills the views.
 */
package app.fragments2;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util2.BundleUtils;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;

// Info fragment showing static information

public class SettingsInfoFragment extends Fragment {
    /**
     * Call with arguments:
     * "title" with Info header title
     * "subtitle" with Info subtitle (optional)
     * "item_id" with resource id of the HTML text
     */
    public static Fragment newInstance(final Bundle arguments) {
        Fragment fragment = new SettingsInfoFragment();
        // Passing the values as fragment arguments means they are restored with the fragment when
        // the system recreates it.
        fragment.setArguments(arguments);
        return (fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_info, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        String title = BundleUtils.getString("title", arguments);
        String subtitle = BundleUtils.getString("subtitle", arguments);
        int itemId = BundleUtils.getInt("item_id", arguments);

        // Without a title the action-bar title is left as it was.
        if (title != null) {
            MediaUiUtils.setActionBarTitle(getContext(), title);
        }

        // The subtitle view is only made visible when a subtitle is given; otherwise it keeps the
        // layout's own visibility.
        if (subtitle != null) {
            TextView subtitleView = view.findViewById(R.id.subtitle);
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }

        TextView textView = view.findViewById(R.id.text);
        // ScrollingMovementMethod lets the TextView scroll its own content when the text is longer
        // than the view.
        textView.setMovementMethod(new ScrollingMovementMethod());

        // The raw resource is read as plain text and then parsed as HTML before it is shown.
        String text = MediaUiUtils.readRawResourceText(getContext(), itemId);
        textView.setText(Html.fromHtml(text));
    }
}
