/*
 * Presents the visible items of a menu resource as rows in a bottom sheet, optionally limited to a
 * given list of item ids. Results go back through the target fragment's onActivityResult: tapping
 * a row sends RESULT_OK with the item id in "value", and cancelling sends result 0 with value 0.
 * The intent extras are the whole arguments Bundle, so any keys added with putArgument travel with
 * the result. A target must be set, as show(target, code) does, or no result is delivered.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.weldavia.ui.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

// Bottom sheet listing the items of a menu resource
public class MenuBottomSheetDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    private static int itemLayoutId = R.layout.item_menu_bottom_sheet;

    /**
     * Writes value into the arguments themselves before copying them into the intent, so the last
     * result also stays in the arguments.
     */
    private void sendResult(int resultCode, int value) {
        Fragment target = getTargetFragment();

        if (target != null) {
            Bundle extras = getArguments();

            extras.putInt("value", value);
            Intent intent = new Intent().putExtras(extras);

            // The request code is the one passed as resultCode to show().
            target.onActivityResult(getTargetRequestCode(), resultCode, intent);
        }
    }

    public static MenuBottomSheetDialog newInstance(int menuId) {
        MenuBottomSheetDialog dialog = new MenuBottomSheetDialog();
        Bundle args = new Bundle();

        args.putInt("menu", menuId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Only menu items whose ids appear in items are listed; the list is stored as an Integer list.
     */
    public static MenuBottomSheetDialog newInstanceWithItems(int menuId, ArrayList items) {
        MenuBottomSheetDialog dialog = new MenuBottomSheetDialog();
        Bundle args = new Bundle();

        args.putInt("menu", menuId);
        args.putIntegerArrayList("items", items);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.Weldavia_BottomSheetDialog;
    }

    public void putArgument(String key, int value) {
        getArguments().putInt(key, value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        View view = inflater.inflate(R.layout.view_menu_bottom_sheet, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerDecoration(ContextCompat.getDrawable(context, R.drawable.divider_menu_bottom_sheet)));

        Bundle args = getArguments();
        int menuId = args.getInt("menu");
        ArrayList<Integer> menuItems = args.getIntegerArrayList("items");

        MenuInflater menuInflater = new MenuInflater(context);
        // A MenuBuilder serves as a standalone Menu that MenuInflater can fill without any
        // activity menu.
        MenuBuilder menu = new MenuBuilder(context);

        menuInflater.inflate(menuId, menu);

        List items = new ArrayList();

        // getVisibleItems skips items that are hidden in the menu.
        for (MenuItem menuItem : menu.getVisibleItems()) {
            // A null id list means no filter, while an empty list hides every row. For example, a
            // menu with items A, B and C and a list holding only C shows just C.
            if (menuItems != null && !menuItems.contains(menuItem.getItemId())) {
                continue;
            }

            items.add(menuItem);
        }

        MenuAdapter adapter = new MenuAdapter(items);

        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * The second argument is stored as the target request code and comes back as the request code
     * in onActivityResult.
     */
    public void show(Fragment target, int resultCode) {
        setTargetFragment(target, resultCode);
        super.show(target.getParentFragmentManager(), "DialogBottomSheetMenu");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // 0 equals Activity.RESULT_CANCELED, and value 0 is sent along with it.
        sendResult(0, 0);
    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {
        private List items;

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
            return new MenuViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MenuViewHolder viewHolder, int position) {
            viewHolder.bind((MenuItem)items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private MenuAdapter(List items) {
            this.items = items;
        }
    }

    private class MenuViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title;

        private void bind(MenuItem item) {
            icon.setImageDrawable(item.getIcon());
            title.setText(item.getTitle());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is sent before dismissing; a plain dismiss does not call
                    // onCancel, so a tap yields only this RESULT_OK result.
                    sendResult(Activity.RESULT_OK, item.getItemId());
                    dismissAllowingStateLoss();
                }
            });
        }

        private MenuViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView)itemView.findViewById(R.id.menu_icon);
            title = (TextView)itemView.findViewById(R.id.menu_text);
        }
    }
}
