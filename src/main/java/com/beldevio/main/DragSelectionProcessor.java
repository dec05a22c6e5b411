package com.beldevio.main;

import java.util.HashSet;

/**
 * Turns the ranges reported by DragSelectTouchListener into calls on the list's selection
 * handler, according to the mode.
 */
public class DragSelectionProcessor implements DragSelectTouchListener.OnDragSelectListener {

    public enum Mode {
        /** Items the drag passes over are selected, items it leaves again are deselected. */
        Simple
    }

    public interface ISelectionHandler {
        HashSet<Integer> getSelection();

        boolean isSelected(int index);

        void updateSelection(int start, int end, boolean isSelected, boolean calledFromOnStart);
    }

    private final ISelectionHandler mSelectionHandler;
    private Mode mMode;

    public DragSelectionProcessor(ISelectionHandler selectionHandler) {
        mSelectionHandler = selectionHandler;
    }

    public DragSelectionProcessor withMode(Mode mode) {
        mMode = mode;
        return this;
    }

    @Override
    public void onSelectionStarted(int start) {
        if (mMode == Mode.Simple) {
            mSelectionHandler.updateSelection(start, start, true, true);
        }
    }

    @Override
    public void onSelectChange(int start, int end, boolean isSelected) {
        if (mMode == Mode.Simple) {
            mSelectionHandler.updateSelection(start, end, isSelected, false);
        }
    }
}
