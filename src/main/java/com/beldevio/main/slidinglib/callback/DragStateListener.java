/*
 * Notified at drag start, and at drag end with the final menu state.
 */
package com.beldevio.main.slidinglib.callback;

public interface DragStateListener {

    void onDragStart();

    void onDragEnd(boolean isMenuOpened);
}
