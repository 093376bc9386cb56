/*
 * Stand-in for the bottom-bar widget library, which no reachable registry serves: only the
 * members the app calls. One tab of a BottomBar: it shows its title and, when set, a badge count.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BottomBarTab extends TextView {

    private String title;
    private int badgeCount = 0;

    public BottomBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = getText().toString();
        setGravity(Gravity.CENTER);
    }

    public void setTitle(String title) {
        this.title = title;
        render();
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
        render();
    }

    public void removeBadge() {
        setBadgeCount(0);
    }

    void setActive(boolean active) {
        setTextColor(active ? Color.WHITE : Color.parseColor("#BCAAA4"));
    }

    private void render() {
        setText(badgeCount > 0 ? title + " (" + badgeCount + ")" : title);
    }
}
