/*
 * Shows a three-column grid of tappable image-and-label cells built from the parallel "labels",
 * "images" and "values" arrays in the arguments. The cell whose value equals the "value" argument
 * starts selected. Tapping a cell's image or its label writes that cell's value into "value", runs
 * the positive-click handling and dismisses the dialog. Images are looked up by drawable name each
 * time a cell is bound.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;

import app.dialog.BaseDialog;

public class GridDialog extends BaseDialog {
    private GridAdapter adapter;
    private RecyclerView gridView;
    private String[] labels;
    private String[] images;
    private int[] values;

    public static BaseDialog newInstance(Bundle args) {
        GridDialog dialog = new GridDialog();

        // Puts the grid layout into the caller's own Bundle, which then becomes this dialog's
        // arguments.
        args.putInt("layout", R.layout.dialog_grid);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void setupDialog(AlertDialog.Builder builder, View view) {
        Bundle b = getArguments();
        int itemLayout = b.getInt("item_layout");

        labels = b.getStringArray("labels");
        images = b.getStringArray("images");
        values = b.getIntArray("values");

        int value = b.getInt("value");
        // Stays -1 when no value matches, so no cell starts selected; the loop has no break, so
        // with duplicate values the last match wins.
        int selectedIndex = -1;

        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                selectedIndex = i;
            }
        }

        gridView = view.findViewById(R.id.dialog_grid);

        gridView.setLayoutManager(new GridLayoutManager(view.getContext(), 3));

        adapter = new GridAdapter(itemLayout, labels, images, selectedIndex);

        gridView.setAdapter(adapter);

        // The listener maps a grid position back to its entry in values and is the adapter's only
        // way to report a tap.
        adapter.setListener(new ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Positions run over labels, so values needs at least as many entries as labels.
                int value = values[position];

                getArguments().putInt("value", value);
                onPositiveClick();
                dismiss();
            }
        });
    }

    private static class GridAdapter extends RecyclerView.Adapter<GridViewHolder> {
        private ItemSelectListener listener;
        private int itemLayout;
        private String[] labels;
        private String[] images;
        private int selectedIndex;

        private GridAdapter(int itemLayout, String[] labels, String[] images, int selectedIndex) {
            this.itemLayout = itemLayout;
            this.labels = labels;
            this.images = images;
            this.selectedIndex = selectedIndex;
        }

        @Override
        public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            return new GridViewHolder(view);
        }

        @Override
        public void onBindViewHolder(GridViewHolder holder, int position) {
            holder.label.setText(labels[position]);

            Context context = holder.imageButton.getContext();
            // getIdentifier resolves the drawable from its name string on every bind; it returns 0
            // when no drawable has that name.
            int imageId = context.getResources().getIdentifier(images[position], "drawable", context.getPackageName());

            holder.imageButton.setImageResource(imageId);

            // The selected state marks only the preselected cell and is never changed here, since
            // a tap closes the dialog.
            holder.imageButton.setSelected(position == selectedIndex);

            holder.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image and the label both report the bound position, so tapping either
                    // one selects the cell.
                    listener.onItemSelected(position);
                }
            });

            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemSelected(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The item count comes from labels, so images must be at least as long.
            return labels.length;
        }

        public void setListener(ItemSelectListener listener) {
            this.listener = listener;
        }
    }

    private static class GridViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageButton imageButton;

        GridViewHolder(View view) {
            super(view);

            label = view.findViewById(R.id.text);
            imageButton = view.findViewById(R.id.imagebutton);
        }
    }

    private interface ItemSelectListener {
        void onItemSelected(int position);
    }
}
