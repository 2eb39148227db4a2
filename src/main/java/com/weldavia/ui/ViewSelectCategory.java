/*
 * Read-only field that shows a category name for a stored id and opens a grid picker dialog when
 * touched. A touch hides the keyboard and builds the dialog from the category bundle held by
 * ConfigManager, adding a title, the current id and an item layout. The dialog is then shown for a
 * result on the fragment given to setFragment. setCategory stores an id and refreshes the
 * displayed name from ConfigManager.
 */
package com.weldavia.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.audio.ConfigManager;
import app.dialog.BaseDialog;
import com.feelmatic.trial.R;
import com.weldavia.client.model.Category;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import app.dialog.GridDialog;
import app.ui.ViewUtils;

public class ViewSelectCategory extends LinearLayout {
    /**
     * Defaults to 0 until setCategory is called.
     */
    private int categoryId;
    private TextInputLayout categoryLayout;
    private TextInputEditText categoryEdit;
    private Fragment fragment;

    private BaseDialog categoryPicker;

    // --------------------------------------------------------------
    // Constructors

    public ViewSelectCategory(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ViewSelectCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr, defStyleRes);
    }

    // --------------------------------------------------------------
    // View

    protected void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_select_category, this, true);

        this.categoryLayout = rootView.findViewById(R.id.layout_category);
        this.categoryEdit = rootView.findViewById(R.id.edit_category);

        // A null key listener stops typing, so the value changes only through setCategory.
        categoryEdit.setKeyListener(null);

        categoryEdit.setOnTouchListener(new TouchDownListener() {
            @Override
            public void onTouchDown(View view) {
                ViewUtils.hideKeyboard(getContext());
                openCategoryPicker();
            }
        });
    }

    public int getCategory() {
        return this.categoryId;
    }

    public void setCategory(int category) {
        this.categoryId = category;
        updateCategoryText();
    }

    public void setError(String text) {
        this.categoryEdit.setError(text);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void updateCategoryText() {
        // An id with no matching category clears the text but leaves any existing error in place.
        Category category = ConfigManager.getInstance().findCategory(categoryId);
        if (category != null) {
            categoryEdit.setText(category.name);
            categoryEdit.setError(null);
        }
        else {
            categoryEdit.setText("");
        }
    }

    private void openCategoryPicker() {
        ViewUtils.hideKeyboard(getContext());
        // A new picker is built only when none exists or the previous one has no dialog, so
        // repeated touches do not stack dialogs.
        if (this.categoryPicker == null || this.categoryPicker.getDialog() == null) {
            Bundle args = ConfigManager.getInstance().getCategoriesBundle();
            args.putInt("title_id", R.string.dialog_categories_title);
            args.putInt("value", categoryId);
            args.putInt("item_layout", R.layout.item_category);
            this.categoryPicker = GridDialog.newInstance(args);
            // The result goes to the fragment set by setFragment with request code 1256, so
            // setFragment has to be called before the field is touched.
            this.categoryPicker.showForResult(fragment, 1256);
        }
    }
}
