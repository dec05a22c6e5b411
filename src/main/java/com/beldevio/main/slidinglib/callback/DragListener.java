/*
 * Receives the sliding menu's drag progress as a float.
 */
package com.beldevio.main.slidinglib.callback;

public interface DragListener {

    void onDrag(float progress);
}
