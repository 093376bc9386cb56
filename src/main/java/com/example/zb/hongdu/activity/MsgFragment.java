/*
 * Inflates the messages tab and wires three things into it: the vertical message list with its
 * MsgAdapter, a scroll listener that asks Data for older messages once scrolling stops at the
 * bottom, and a tap on the full-size picture that hides it again. The hosting activity and the
 * list are published through HDApplication statics, so they are set again each time the view is
 * made. Miscellaneous.refreshMsgTab redraws the tab from the root view.
 */
package com.example.zb.hongdu.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.adapter.MsgAdapter;
import com.example.zb.hongdu.common.Data;
import com.example.zb.hongdu.common.Miscellaneous;

/**
 * The messages tab: the list of HDApplication.msgsList, the empty tip, and the full-size picture
 * that MsgAdapter opens. Scrolling to the end of the list loads older messages.
 */
public class MsgFragment extends Fragment {

    public MsgFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_msg, container, false);

        // Replaced on every onCreateView, so the static points at the activity of the newest view.
        HDApplication.msgFragmentActivity = getActivity();

        final RecyclerView rvMsg = (RecyclerView) rootView.findViewById(R.id.rvMsg);
        rvMsg.setLayoutManager(new LinearLayoutManager(HDApplication.hdContext, LinearLayoutManager.VERTICAL, false));
        rvMsg.setAdapter(new MsgAdapter());
        HDApplication.msgRV = rvMsg;

        rvMsg.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Checking only on IDLE sends one request per scroll that stops at the end rather
                // than one per frame; canScrollVertically(1) is false once the last row is fully
                // shown.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                    new Data().getOldMsgs();
                }
            }
        });

        final ImageView ivMsgImgBig = (ImageView) rootView.findViewById(R.id.ivMsgImgBig);
        ivMsgImgBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resource 0 drops the picture from the view before it is hidden.
                ivMsgImgBig.setImageResource(0);
                ivMsgImgBig.setVisibility(View.GONE);
                HDApplication.bottomBar.setVisibility(View.VISIBLE);
                Miscellaneous.refreshMsgTab(rootView);
            }
        });

        // MainActivity refreshes the tab before this view exists on the first open.
        Miscellaneous.refreshMsgTab(rootView);

        return rootView;
    }
}
