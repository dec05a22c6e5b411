package com.beldevio.main.slidinglib.transform;

import android.view.View;

/**
 * 菜单按钮的动画效果
 */
public interface RootTransformation {

    /**
     * 菜单按钮的动画效果
     * @param slideOffset 动画的执行百分比，滑动的百分比。
     * @param rootView 需要被执行动画的View
     */
    void transform(float slideOffset, View rootView);
}
