package app.menu;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

public abstract class PopupMenuHelper {

    public static Menu showPopupMenu(View anchor, int menuRes, PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.inflate(menuRes);
        popup.setOnMenuItemClickListener(listener);
        popup.show();
        return popup.getMenu();
    }

    // the items of disabledItemIds are shown disabled
    public static Menu showPopupMenu(View anchor, int menuRes, int[] disabledItemIds, PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.inflate(menuRes);
        for (int id : disabledItemIds) {
            popup.getMenu().findItem(id).setEnabled(false);
        }
        popup.setOnMenuItemClickListener(listener);
        popup.show();
        return popup.getMenu();
    }
}
