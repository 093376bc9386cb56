/*
 * Stand-in for the bottom-bar widget library, which no reachable registry serves: only the
 * members the app calls. A row of BottomBarTab children (declared in the layout); tapping a tab
 * or selectTabAtPosition selects it, and the listener hears the id of each newly selected tab.
 * Registering the listener tells it the current tab at once.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    private OnTabSelectListener listener;
    private int selectedPosition = 0;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.parseColor("#5D4037"));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getTabAtPosition(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabAtPosition(position);
                }
            });
        }
        markSelected();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onTabSelected(getTabAtPosition(selectedPosition).getId());
        }
    }

    public void selectTabAtPosition(int position) {
        if (position == selectedPosition) {
            return;
        }
        selectedPosition = position;
        markSelected();
        if (listener != null) {
            listener.onTabSelected(getTabAtPosition(position).getId());
        }
    }

    public BottomBarTab getTabAtPosition(int position) {
        return (BottomBarTab) getChildAt(position);
    }

    public BottomBarTab getTabWithId(int tabId) {
        return (BottomBarTab) findViewById(tabId);
    }

    private void markSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            getTabAtPosition(i).setActive(i == selectedPosition);
        }
    }
}
