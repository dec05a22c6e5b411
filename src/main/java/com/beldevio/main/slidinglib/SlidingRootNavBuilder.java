/*
 * Sets up a sliding side menu for an activity. The with... setters only record options, and inject
 * does the work: it needs the activity's content view already set, plus a toolbar and a menu
 * layout. inject moves the activity's root view into a new SlidingRootNavLayout, placed above the
 * inflated menu. A transformation then shrinks and shifts that root view as the menu opens. The
 * toolbar's navigation icon follows the drag progress, and tapping it toggles the menu.
 */
package com.beldevio.main.slidinglib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;

import com.beldevio.main.slidinglib.callback.DragListener;
import com.beldevio.main.slidinglib.transform.RootTransformation;
import com.beldevio.main.slidinglib.util.SideNavUtils;

/**
 * Puts the menu layout under the activity's content: the content view's root moves into a
 * SlidingRootNavLayout above the menu, and the toolbar's navigation button opens and closes it.
 */
public class SlidingRootNavBuilder {

    /**
     * This is how far the root view moves sideways when the menu is fully open, in dp; inject
     * converts it to pixels.
     */
    private static final int DRAG_DISTANCE_DP = 180;
    /**
     * This is the scale of the root view when the menu is fully open; the view is at full size
     * when the menu is closed.
     */
    private static final float END_SCALE = 0.65f;

    private Activity activity;
    private Toolbar toolbar;
    private int menuLayoutRes;
    private boolean isMenuOpened;
    private boolean isContentClickableWhenMenuOpened = true;

    public SlidingRootNavBuilder(Activity activity) {
        this.activity = activity;
    }

    public SlidingRootNavBuilder withToolbarMenuToggle(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public SlidingRootNavBuilder withMenuOpened(boolean opened) {
        isMenuOpened = opened;
        return this;
    }

    public SlidingRootNavBuilder withContentClickableWhenMenuOpened(boolean clickable) {
        isContentClickableWhenMenuOpened = clickable;
        return this;
    }

    public SlidingRootNavBuilder withMenuLayout(int layout) {
        menuLayoutRes = layout;
        return this;
    }

    public SlidingRootNav inject() {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        View oldRoot = contentView.getChildAt(0);
        // The old root has to leave the content frame before newRoot can adopt it, because a view
        // can have only one parent.
        contentView.removeAllViews();

        final SlidingRootNavLayout newRoot = new SlidingRootNavLayout(activity);
        // The order of the addView calls sets the stacking: the menu is child 0 (drawn underneath,
        // and the child that SlidingRootNavLayout hides), and the old root is child 1, on top.
        newRoot.addView(LayoutInflater.from(activity).inflate(menuLayoutRes, newRoot, false));
        newRoot.addView(oldRoot);
        newRoot.setRootView(oldRoot);
        newRoot.setContentClickableWhenMenuOpened(isContentClickableWhenMenuOpened);
        // dragDistance is in pixels; with density 2 it comes to 360 px.
        final float dragDistance = DRAG_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
        newRoot.setRootTransformation(new RootTransformation() {
            @Override
            public void transform(float slideOffset, View rootView) {
                float scale = SideNavUtils.evaluate(slideOffset, 1f, END_SCALE);
                rootView.setScaleX(scale);
                rootView.setScaleY(scale);
                rootView.setTranslationX(SideNavUtils.evaluate(slideOffset, 0, dragDistance));
            }
        });
        contentView.addView(newRoot);

        // The hamburger icon turns into an arrow as the menu opens.
        final DrawerArrowDrawable toggle = new DrawerArrowDrawable(toolbar.getContext());
        toolbar.setNavigationIcon(toggle);
        newRoot.setDragListener(new DragListener() {
            @Override
            public void onDrag(float progress) {
                // Each progress value, whether it comes from an animation or is set at once, moves
                // the icon's hamburger-to-arrow morph to the same point.
                toggle.setProgress(progress);
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the menu is locked, the button neither opens nor closes it.
                if (newRoot.isMenuLocked()) return;
                if (newRoot.isMenuClosed()) newRoot.openMenu(true);
                else newRoot.closeMenu(true);
            }
        });

        // This sets the starting state without animation. It calls setDragProgress once, which
        // uses the transformation and the drag listener, so both must be set before this point;
        // the same call also sets the menu's first visibility.
        if (isMenuOpened) newRoot.openMenu(false);
        else newRoot.closeMenu(false);
        return newRoot;
    }
}
