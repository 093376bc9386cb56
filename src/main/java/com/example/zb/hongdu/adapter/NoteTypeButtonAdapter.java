/*
 * Shows one card for each entry of the shared HDApplication.noteButtons list, with its label and a
 * type-specific icon, and turns a tap into opening the new-note panel for that type. The type
 * letter is stored in a hidden TextView on each card. The click handler reads the letter back from
 * that view and saves it in HDApplication.currentNotenewType, where it stays after the handler
 * returns. Before showing the panel, the handler resets the shared editor views in
 * roomFragmentActivity (text, background, picture) and clears HDApplication.tmpImgName, so nothing
 * from an earlier draft carries over. Both the item count and the bound data come from the global
 * list, so that list must be filled before the RecyclerView binds.
 */
package com.example.zb.hongdu.adapter;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.model.NoteButton;

/**
 * 新笔记按钮的适配器
 */

public class NoteTypeButtonAdapter extends RecyclerView.Adapter<NoteTypeButtonAdapter.NoteButtonViewHolder> {

    /**
     * 新笔记按钮的视图
     */
    public class NoteButtonViewHolder extends RecyclerView.ViewHolder {

        // 卡片视图
        public CardView cvNoteButtonByType;

        // 笔记按钮视图
        public TextView tvTextOfNoteButtonType; // 按钮类型名称
        public ImageView ivLogoOfNoteButtonType; // 按钮上的图标
        /**
         * Holds the button's type letter out of sight; the click handler takes the type from here,
         * so this view must be set on every bind.
         */
        public TextView tvHiddenNoteButtonType; // 【隐藏】当前按钮的类型

        // 构造方法
        public NoteButtonViewHolder(View itemView) {
            super(itemView);
            // The lookups run once per holder, and their results are reused each time the card is
            // bound to another button.
            cvNoteButtonByType = (CardView) itemView.findViewById(R.id.cvNoteButtonByType);
            ivLogoOfNoteButtonType = (ImageView) itemView.findViewById(R.id.ivLogoOfNoteButtonType);
            tvTextOfNoteButtonType = (TextView) itemView.findViewById(R.id.tvTextOfNoteButtonType);
            tvHiddenNoteButtonType = (TextView) itemView.findViewById(R.id.tvHiddenNoteButtonType);
        }
    } // END 新笔记按钮的视图


    @Override
    public NoteButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 实例化布局文件
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_of_note_button, parent, false);
        return new NoteButtonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NoteButtonViewHolder holder, int position) {

        // 提取按钮信息
        NoteButton data = HDApplication.noteButtons.get(position);

        // 显示按钮信息
        holder.tvTextOfNoteButtonType.setText(data.text);
        // Refreshed on every bind, so a recycled card always reports the type of the button it now
        // shows, not the one it showed before.
        holder.tvHiddenNoteButtonType.setText(data.type);

        // logo
        switch (data.type) {
            // Only these eight letters start an icon load. Any other letter starts none, so a
            // recycled card keeps whatever icon its image view already had.
            case "C":
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_c).into(holder.ivLogoOfNoteButtonType);
                break;
            case "K":
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_k).into(holder.ivLogoOfNoteButtonType);
                break;
            case "E":
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_e).into(holder.ivLogoOfNoteButtonType);
                break;
            case "A":
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_a).into(holder.ivLogoOfNoteButtonType);
                break;
            case "G":
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_g).into(holder.ivLogoOfNoteButtonType);
                break;
            case "?":
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_question_mark).into(holder.ivLogoOfNoteButtonType);
                break;
            case "S":
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_s).into(holder.ivLogoOfNoteButtonType);
                break;
            case "T":
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_t).into(holder.ivLogoOfNoteButtonType);
                break;
        }

        // 监听笔记按钮
        holder.cvNoteButtonByType.setOnClickListener(new View.OnClickListener() {
            // A new listener is attached on each bind and replaces the previous one, so it always
            // acts on the holder's current hidden type.
            @Override
            public void onClick(View view) {
                // 清除可能有的图片文件名
                HDApplication.tmpImgName = null;

                // 获取标题和文本框
                TextView tvNoteTitle = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvNoteNewTitle);
                EditText etNoteNewTxt = (EditText) HDApplication.roomFragmentActivity.findViewById(R.id.etNoteNewTxt);
                // Passing null leaves the editor empty, so text typed for an earlier note is not
                // shown in the new one.
                etNoteNewTxt.setText(null);
                etNoteNewTxt.setBackgroundColor(Color.BLACK); // 设置EditText背景色为黑色
                etNoteNewTxt.setAlpha(1.0f); // 文本框完全不透明
                ImageView ivNoteNewBgImg = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivNoteNewBgImg);
                // Resource id 0 removes any drawable, so a background picture from an earlier
                // draft is not shown.
                ivNoteNewBgImg.setImageResource(0); // 清除可能有的背景图片

                // 设置当前新笔记的类型
                HDApplication.currentNotenewType = holder.tvHiddenNoteButtonType.getText().toString();

                // 根据笔记类型设置标题
                switch (HDApplication.currentNotenewType) {
                    // Uses the same eight letters as the icon switch. A letter outside them leaves
                    // the title text that tvNoteTitle already had.
                    case "C":
                        tvNoteTitle.setText("新笔记——概念");
                        break;
                    case "K":
                        tvNoteTitle.setText("新笔记——知识点");
                        break;
                    case "E":
                        tvNoteTitle.setText("新笔记——摘录");
                        break;
                    case "A":
                        tvNoteTitle.setText("新笔记——注释");
                        break;
                    case "G":
                        tvNoteTitle.setText("新笔记——概括");
                        break;
                    case "?":
                        tvNoteTitle.setText("新笔记——疑问");
                        break;
                    case "S":
                        tvNoteTitle.setText("新笔记——感悟");
                        break;
                    case "T":
                        tvNoteTitle.setText("新笔记——乱弹");
                        break;
                }

                // 显示新笔记窗口
                FrameLayout flNoteNew = (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flNoteNew);
                TextView tvNoteNewLookPage = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvNoteNewLookPage);
                // Only a currentBookType of exactly 1 hides the page field; every other value
                // shows it.
                if (HDApplication.currentBookType == 1) {
                    tvNoteNewLookPage.setVisibility(View.GONE);
                } else {
                    tvNoteNewLookPage.setVisibility(View.VISIBLE);
                }
                // The panel is made visible first, and then Miscellaneous.hiddenMyRoom hides the
                // room behind it.
                flNoteNew.setVisibility(View.VISIBLE);

                // 隐藏书架
                Miscellaneous.hiddenMyRoom();
            }

        }); // END OnClickListener()

    } // END onBindViewHolder()


    @Override
    public int getItemCount() {
        // The count is read from the global list on each call, so any change to that list needs an
        // adapter notify call before the RecyclerView shows it.
        return HDApplication.noteButtons.size();
    }


}
