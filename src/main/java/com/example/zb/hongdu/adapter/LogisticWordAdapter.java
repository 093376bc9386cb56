/*
 * Shows the entries of HDApplication.logicWordArrayList as tappable word cards. When a logged-in
 * user taps one, its id goes into HDApplication.currentLogicWordId and its text into the editor,
 * the bottom bar is hidden, and the editing panel slides into place. The editor views are looked
 * up in HDApplication.homeFragmentActivity at tap time, so that activity must be set and its
 * layout must contain those ids.
 */
package com.example.zb.hongdu.adapter;

import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.model.LogicWord;
import com.example.zb.hongdu.tool.CheckLogin;

public class LogisticWordAdapter extends RecyclerView.Adapter<LogisticWordAdapter.LogisticWordViewHolder>{

    @Override
    public LogisticWordViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The standard card layout is inflated first. On devices older than Lollipop (API 21) it
        // is inflated again from the below-api21 layout and the first view is discarded.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_of_logistic_word, viewGroup, false);
        //API < 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_of_logistic_word_below_api21, viewGroup, false);
        }
        return new LogisticWordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LogisticWordViewHolder logisticWordViewHolder, int position) {
        // The word is re-read from the shared list on each bind, and the listener captures it, so
        // a recycled card acts on the word it currently shows.
        final LogicWord lwData = HDApplication.logicWordArrayList.get(position);
        logisticWordViewHolder.tvWordOfLogistic.setText(lwData.text);
        logisticWordViewHolder.tvWordOfLogistic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CheckLogin.hasLogined()) {
                    final FrameLayout flEditLz = (FrameLayout) HDApplication.homeFragmentActivity.findViewById(R.id.flEditLz);
                    FrameLayout flLzBottomPanel = (FrameLayout) HDApplication.homeFragmentActivity.findViewById(R.id.flLzBottomPanel);
                    TextView tvLzNewOfWord = (TextView) HDApplication.homeFragmentActivity.findViewById(R.id.tvLzNewOfWord);
                    final CardView cvLzNewOfWord = (CardView) HDApplication.homeFragmentActivity.findViewById(R.id.cvLzNewOfWord);
                    // The word's id is recorded before the panel opens, so code reading
                    // currentLogicWordId afterwards sees the tapped word.
                    HDApplication.currentLogicWordId = lwData.wordId;
                    tvLzNewOfWord.setText(lwData.text);
                    HDApplication.bottomBar.setVisibility(View.GONE);
                    flEditLz.setVisibility(View.VISIBLE);
                    // The bottom panel animates back to translationY 0 over 500 ms, and the word
                    // card only becomes visible in the end action once the slide has finished.
                    flLzBottomPanel.animate().translationY(0).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            cvLzNewOfWord.setVisibility(View.VISIBLE);
                        }
                    }).setDuration(500).start();
                } else {
                    // Without a login, only a short toast appears, and neither the stored word id
                    // nor the panels change.
                    Toast.makeText(HDApplication.hdContext, R.string.no_login_tip, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is read live from the same static list that binding indexes into.
        return HDApplication.logicWordArrayList.size();
    }

    public class LogisticWordViewHolder extends RecyclerView.ViewHolder {
        public TextView tvWordOfLogistic;

        public LogisticWordViewHolder(View itemView) {
            super(itemView);
            tvWordOfLogistic = (TextView) itemView.findViewById(R.id.tvWordOfLogistic);
        }
    }
}
