/*
 * Activity callbacks; browse pages track scrolling only for activities implementing this
 * interface.
 */
package com.alroto.handheld.ui;

public interface MainNavigationListener {
    void onScrollDown();
    void onLogout();
}
