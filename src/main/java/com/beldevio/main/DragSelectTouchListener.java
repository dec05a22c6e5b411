package com.beldevio.main;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * After startDragSelection(position), follows the finger over the list and reports the items
 * that join or leave the range between the start item and the item under the finger, until the
 * finger is lifted.
 */
public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnDragSelectListener {
        void onSelectionStarted(int start);

        void onSelectChange(int start, int end, boolean isSelected);
    }

    private OnDragSelectListener mSelectListener;
    private boolean mIsActive;
    private int mStart, mLastStart, mLastEnd;

    public DragSelectTouchListener withSelectListener(OnDragSelectListener selectListener) {
        mSelectListener = selectListener;
        return this;
    }

    public void startDragSelection(int position) {
        mIsActive = true;
        mStart = mLastStart = mLastEnd = position;
        mSelectListener.onSelectionStarted(position);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // The event that starts the interception is not passed to onTouchEvent, so handle it here.
        if (mIsActive) onTouchEvent(rv, e);
        return mIsActive;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                int position = child == null ? RecyclerView.NO_POSITION : rv.getChildLayoutPosition(child);
                if (position != RecyclerView.NO_POSITION) {
                    updateRange(Math.min(mStart, position), Math.max(mStart, position));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsActive = false;
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /** Reports the items that joined the range as selected and those that left it as deselected. */
    private void updateRange(int start, int end) {
        if (start < mLastStart) mSelectListener.onSelectChange(start, mLastStart - 1, true);
        if (start > mLastStart) mSelectListener.onSelectChange(mLastStart, start - 1, false);
        if (end > mLastEnd) mSelectListener.onSelectChange(mLastEnd + 1, end, true);
        if (end < mLastEnd) mSelectListener.onSelectChange(end + 1, mLastEnd, false);
        mLastStart = start;
        mLastEnd = end;
    }
}
