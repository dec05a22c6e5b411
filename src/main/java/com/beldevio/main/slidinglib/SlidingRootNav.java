/*
 * Contract for a sliding root menu: query its open, closed and locked state, lock it, and open or
 * close it with or without animation.
 */
package com.beldevio.main.slidinglib;

public interface SlidingRootNav {

    SlidingRootNavLayout getLayout();

    boolean isMenuOpened();

    boolean isMenuClosed();

    void setMenuLocked(boolean isLock);

    boolean isMenuLocked();

    /***
     * 开启菜单
     * @param animated
     */
    void openMenu(boolean animated);

    /***
     * 关闭菜单
     * @param animated
     */
    void closeMenu(boolean animated);

    /***
     * 开启菜单
     */
    void openMenu();

    /***
     * 关闭菜单
     */
    void closeMenu();
}
