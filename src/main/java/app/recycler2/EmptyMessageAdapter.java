/*
 * Adapter that always shows exactly one row: a message with an optional icon. Text, icon and text
 * appearance are fixed at construction and applied when the row's view is created, so binding has
 * nothing left to do.
 */
package app.recycler2;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res2.IdRes;
import app.res2.LayoutRes;

public class EmptyMessageAdapter extends RecyclerView.Adapter {

    /**
     * Every instance starts from this layout, which must contain views with the ids IdRes.title
     * and IdRes.icon, because the holder looks both up.
     */
    private static int defaultLayoutId = LayoutRes.emptyMessage;
    private int layoutId = defaultLayoutId;
    private String text;
    private Drawable icon;
    private int textAppearance;

    public EmptyMessageAdapter(String text) {
        this(text, null);
    }

    public EmptyMessageAdapter(String s, Drawable icon) {
        // Uses the platform's large text appearance by default.
        this(s, android.R.style.TextAppearance_Large, icon);

    }

    public EmptyMessageAdapter(String s, int textAppearance, Drawable icon) {
        this.textAppearance = textAppearance;
        this.text = s;

        this.icon = icon;

    }

    @Override
    public HeaderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutId, parent, false);
        HeaderHolder headerHolder = new HeaderHolder(view);

        // Null text or icon leaves whatever the layout itself defines.
        if (text != null)
            headerHolder.titleView.setText(text);
        if (icon != null)
            headerHolder.iconView.setImageDrawable(icon);
        // The one-argument setTextAppearance exists only from API 23, and older versions need the
        // overload that takes a context. It runs after the holder sets the text white, so an
        // appearance that defines a text color replaces the white.
        if (Build.VERSION.SDK_INT >= 23) {
            headerHolder.titleView.setTextAppearance(textAppearance);
        } else {
            headerHolder.titleView.setTextAppearance(parent.getContext(), textAppearance);
        }

        return headerHolder;

    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Left empty because the content is set once in onCreateViewHolder.
     */
    public void bindHolder(HeaderHolder holder, int position) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HeaderHolder) holder, position);
    }


    public class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView iconView;

        public HeaderHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(IdRes.title);
            // Set before the text appearance is applied in onCreateViewHolder.
            titleView.setTextColor(Color.WHITE);

            iconView = (ImageView) itemView.findViewById(IdRes.icon);
        }

    }
}
