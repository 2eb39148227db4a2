package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.feelmatic.trial.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public abstract class ViewUtils {

    public static void hideKeyboard(Context context) {
        Activity activity = findActivity(context);
        if (activity != null) {
            View focus = activity.getCurrentFocus();
            hideKeyboard(focus != null ? focus : activity.getWindow().getDecorView());
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // An error message shows longer, on the accent background.
    public static void showMessage(View view, String message, boolean info) {
        if (view == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(view, message, info ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG);
        if (!info) {
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.camera_accent));
        }
        snackbar.show();
    }

    public static void showMessage(View view, int resId, boolean info) {
        if (view != null) {
            showMessage(view, view.getContext().getString(resId), info);
        }
    }

    public static void showToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Menu showPopupMenu(View anchor, List items, boolean checkable, int selected,
                                     PopupMenu.OnMenuItemClickListener listener) {
        return showPopupMenu(new PopupMenu(anchor.getContext(), anchor), items, checkable, selected, listener);
    }

    public static Menu showPopupMenu(View anchor, List items, boolean checkable, int selected, int styleRes,
                                     PopupMenu.OnMenuItemClickListener listener) {
        return showPopupMenu(new PopupMenu(anchor.getContext(), anchor, Gravity.NO_GRAVITY, 0, styleRes),
                items, checkable, selected, listener);
    }

    // Item ids are the positions in the list; the selected one is checked when the items are checkable.
    private static Menu showPopupMenu(PopupMenu popup, List items, boolean checkable, int selected,
                                      PopupMenu.OnMenuItemClickListener listener) {
        Menu menu = popup.getMenu();
        for (int i = 0; i < items.size(); i++) {
            menu.add(0, i, i, String.valueOf(items.get(i))).setChecked(checkable && i == selected);
        }
        menu.setGroupCheckable(0, checkable, true);
        popup.setOnMenuItemClickListener(listener);
        popup.show();
        return menu;
    }

    // The view whose android:labelFor names the button, else the button itself.
    public static View findLabel(View button) {
        if (button.getParent() instanceof ViewGroup && button.getId() != View.NO_ID) {
            ViewGroup parent = (ViewGroup) button.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child.getLabelFor() == button.getId()) {
                    return child;
                }
            }
        }
        return button;
    }

    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
