/*
 * Controls the sliding menu's state. An open or close request records its target at once, then
 * moves a progress value toward 1 or 0, either immediately or through a ValueAnimator. Each
 * progress step goes through setDragProgress, which shows or hides the menu child, applies the
 * root transformation and tells the drag listener. So the root view, the transformation, the
 * listener and both children must be in place before any open or close call. Touch handling lets a
 * tap on the shifted content close an open menu.
 */
package com.beldevio.main.slidinglib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.beldevio.main.slidinglib.callback.DragListener;
import com.beldevio.main.slidinglib.transform.RootTransformation;

/**
 * Holds the menu (first child) under the activity's own root view (second child). Opening the
 * menu moves the root view aside through the RootTransformation, uncovering the menu; the menu
 * is hidden while fully closed so that touches never reach it through the content.
 */
public class SlidingRootNavLayout extends FrameLayout implements SlidingRootNav {

    /**
     * This is the content view that gets moved; its current bounds are also where taps count as
     * touching the content.
     */
    private View rootView;
    private RootTransformation rootTransformation;
    private DragListener dragListener;
    private boolean isMenuLocked;
    private boolean isContentClickableWhenMenuOpened;
    /** Where the menu is or is moving to. */
    private boolean isMenuOpened;
    /** 0 = closed, 1 = opened. */
    private float dragProgress;
    private ValueAnimator animator;

    public SlidingRootNavLayout(Context context) {
        super(context);
    }

    void setRootView(View rootView) {
        this.rootView = rootView;
    }

    void setRootTransformation(RootTransformation rootTransformation) {
        this.rootTransformation = rootTransformation;
    }

    void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    void setContentClickableWhenMenuOpened(boolean clickable) {
        isContentClickableWhenMenuOpened = clickable;
    }

    @Override
    public SlidingRootNavLayout getLayout() {
        return this;
    }

    @Override
    public boolean isMenuOpened() {
        return isMenuOpened;
    }

    @Override
    public boolean isMenuClosed() {
        return !isMenuOpened;
    }

    @Override
    public void setMenuLocked(boolean isLock) {
        isMenuLocked = isLock;
    }

    @Override
    public boolean isMenuLocked() {
        return isMenuLocked;
    }

    @Override
    public void openMenu(boolean animated) {
        changeMenuVisibility(animated, 1f);
    }

    @Override
    public void closeMenu(boolean animated) {
        changeMenuVisibility(animated, 0f);
    }

    @Override
    public void openMenu() {
        openMenu(true);
    }

    @Override
    public void closeMenu() {
        closeMenu(true);
    }

    private void changeMenuVisibility(boolean animated, float target) {
        // The target is recorded before any animation, so isMenuOpened reports where the menu is
        // heading during the whole animation, and a tap partway through sends it back the other
        // way.
        isMenuOpened = target == 1f;
        // A running animation is stopped so that two animators never write the progress at once;
        // the new animation starts from wherever the old one left dragProgress.
        if (animator != null) animator.cancel();
        if (!animated) {
            setDragProgress(target);
            return;
        }
        // Starting from the current progress makes a reversal smooth: closing at 0.4 animates from
        // 0.4 down to 0 instead of jumping.
        animator = ValueAnimator.ofFloat(dragProgress, target);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setDragProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setDragProgress(float progress) {
        dragProgress = progress;
        // While closing, isMenuOpened is already false, so the menu stays visible until progress
        // reaches 0 and only then turns invisible. While opening, the menu is shown from the very
        // first step.
        getChildAt(0).setVisibility(progress > 0 || isMenuOpened ? VISIBLE : INVISIBLE);
        rootTransformation.transform(progress, rootView);
        dragListener.onDrag(progress);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With the menu open, a content that is not clickable takes no touches: a tap on it
        // closes the menu instead.
        return isMenuOpened && !isContentClickableWhenMenuOpened && isContentTouched(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches outside the content, and every touch while the menu is closed, get FrameLayout's
        // normal handling.
        if (!isMenuOpened || !isContentTouched(ev)) return super.onTouchEvent(ev);
        // Only the finger lift closes the menu, and a locked menu stays open. The whole gesture is
        // still consumed: returning true on the down event keeps the rest of the stream coming to
        // this view.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !isMenuLocked) closeMenu(true);
        return true;
    }

    private boolean isContentTouched(MotionEvent ev) {
        // getHitRect returns the child's bounds in this layout's coordinates after its scale and
        // translation, so the check follows the shrunk, shifted content.
        Rect hitRect = new Rect();
        rootView.getHitRect(hitRect);
        return hitRect.contains((int) ev.getX(), (int) ev.getY());
    }
}
