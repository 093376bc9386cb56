/*
 * Stand-in for the bottom-bar widget library, which no reachable registry serves: only the
 * members the app calls. Told the id of the tab that becomes selected.
 */
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
