/*
 * Abstract overlay that owns the DrawerLayout found in a subclass-supplied container view and
 * opens and closes its start-side drawer. It registers itself as the drawer's listener, so
 * overlayVisible and the last drawer state follow the drawer's own callbacks as well as openDrawer
 * and closeDrawer. Camera controls read isOverlayVisible and isDrawerDragging to decide whether a
 * tap or click closes the drawer.
 */
package com.weldavia.base.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import app.res2.IdRes;

public abstract class CameraDrawerOverlay extends FrameLayout implements DrawerLayout.DrawerListener {

    protected DrawerLayout drawerLayout;
    protected boolean overlayVisible;
    private int drawerState = DrawerLayout.STATE_IDLE;

    protected abstract View getContainerView();
    public abstract void registerListener(DrawerLayout.DrawerListener listener);
    public abstract boolean isDrawerEnabled();

    /**
     * getContainerView runs before subclass fields are initialised and must return a view
     * containing the drawer layout id.
     */
    public CameraDrawerOverlay(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        drawerLayout = getContainerView().findViewById(IdRes.drawer_layout);
        drawerLayout.requestDisallowInterceptTouchEvent(true);
        drawerLayout.addDrawerListener(this);
    }

    /**
     * The flag is cleared before the close animation, so taps stop counting as drawer taps at
     * once.
     */
    public void closeDrawer() {
        overlayVisible = false;
        drawerLayout.closeDrawer(Gravity.START);
    }

    public boolean isDrawerDragging() {
        return drawerState == DrawerLayout.STATE_DRAGGING;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    @Override
    public void onDrawerStateChanged(int activeState) {
        drawerState = activeState;
    }

    public void onOverlayHidden() {}

    /**
     * Does nothing while already visible; otherwise makes the drawer layout visible again, since
     * onDrawerClosed hid it, then opens it.
     */
    public void openDrawer() {
        if (!overlayVisible) {
            drawerLayout.setVisibility(VISIBLE);
            overlayVisible = true;
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    public void onOverlayShown() {}

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    @Override
    public WindowInsets onApplyWindowInsets(@androidx.annotation.NonNull WindowInsets insets) {
        // fall back to match-parent params and keep the view below the system bar
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        layoutParams = layoutParams == null ? new ViewGroup.MarginLayoutParams(-1, -1) : layoutParams;
        layoutParams.topMargin = insets.getSystemWindowInsetTop();
        setLayoutParams(layoutParams);
        return super.onApplyWindowInsets(insets);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        overlayVisible = true;
    }

    /**
     * Hides the whole drawer layout once the drawer is closed.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        overlayVisible = false;
        drawerLayout.setVisibility(INVISIBLE);
    }
}
