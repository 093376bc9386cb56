/*
 * Fills the LunZheng list under one home note card, reading its rows from HDApplication.lzsList at
 * the position held by the parent card's holder in viewHolderOfNote. Clicking a row's branch saves
 * a copy of the current rows and the clicked index on the parent holder's stack. It then shows
 * that LunZheng in the parent card head and asks Data to load its branch; the parent adapter's up
 * arrow walks back. Rows also fold and unfold their text, open the author's room and show their
 * image full size.
 */
package com.example.zb.hongdu.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.common.Data;
import com.example.zb.hongdu.common.Home;
import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.model.LunZheng;
import com.example.zb.hongdu.model.NoteCardHeadAndLzList;

import java.util.ArrayList;

public class NoteLogisticAdapter extends RecyclerView.Adapter<NoteLogisticAdapter.LogisticViewHolder> {
    // 方便在验证链表adapter里直接获取其纸条卡片的notePosOfAdapter
    public NoteListInHomeAdapter.NoteViewHolder viewHolderOfNote;

    /**
     * The row is inflated without attaching it; RecyclerView attaches the returned holder's view.
     */
    @Override
    public LogisticViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.card_of_logistic, parent, false);
        LogisticViewHolder holder = new LogisticViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final LogisticViewHolder holder, int position) {
        // Rows are read through the parent holder's current position, so rebinding the parent to
        // another note switches the source of this list.
        final LunZheng lzData = HDApplication.lzsList.
                get(viewHolderOfNote.notePosOfAdapter).get(position);

        // Stored on the holder so the branch click records which row was chosen.
        holder.lzPosOfAdapter = position;

        // A picture load still running for the entry this row showed before is cancelled, so it
        // cannot land on this entry; the text starts folded.
        if (holder.imgTarget != null) {
            Glide.clear(holder.imgTarget);
        }
        holder.textExpanded = false;
        holder.tvTextOfLz.setMaxLines(3);

        // 轮征文
        holder.tvWordOfLogisticInCard.setText(lzData.txtOfLogicWord);

        // 填充 文本、头像、图片
        holder.tvTextOfLz.setText(lzData.text);
        holder.tvTextOfLz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.textExpanded) {
                    holder.tvTextOfLz.setMaxLines(3);
                    holder.textExpanded = false;
                } else {
                    holder.tvTextOfLz.setMaxLines(Integer.MAX_VALUE);
                    holder.textExpanded = true;
                }
            }
        });

        // UI上自带头像
        if (lzData.avaOfLzer != null) { // 有可能avatar为null
            // A null avatar name loads the bundled default directly. A failed network load also
            // ends on the default through error().
            Glide.with(HDApplication.hdContext)
                    .load(HDApplication.mainActivity.getString(R.string.url)+
                            "Home/getAvatar?avatarName=" +
                            lzData.avaOfLzer)
                    .error(R.drawable.default_avatar)
                    .into(holder.civAvaOfLzer);
        } else {
            Glide.with(HDApplication.hdContext)
                    .load(R.drawable.default_avatar)
                    .into(holder.civAvaOfLzer);
        }

        // 验证图片
        if (lzData.image == null || lzData.image.equals("")) {
            // 设为空，以免之前的补测在新位置出现导致图片错位。
            holder.ivImgOfLz.setImageBitmap(null);
            holder.ivImgOfLz.setVisibility(View.GONE);
        } else {
            // Cleared before the load so the picture of the row's previous entry does not show
            // while waiting. If the view was GONE from an earlier bind, it stays hidden until
            // onResourceReady makes it visible.
            holder.ivImgOfLz.setImageBitmap(null);
            holder.imgTarget = Glide.with(HDApplication.hdContext)
                    .load(HDApplication.mainActivity.getString(R.string.url)+
                            "Home/getLzImg?lzImgName=" + lzData.image)
                    .asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    holder.ivImgOfLz.setImageBitmap(resource);
                    holder.ivImgOfLz.setVisibility(View.VISIBLE);
                }
            });
        }

    // *** 给控件添加事件 ***
        // 点击树枝去看锄耕他的轮征
        holder.ivBranch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 把当前纸条卡片的所有补测和 树枝被点的索引 存入栈
                NoteCardHeadAndLzList item = new NoteCardHeadAndLzList();

                // The stack entry records the parent's position and the clicked row, for example
                // notePosOfAdapter 0 and lzPosOfAdapter 1 for the second row of the first card.
                item.notePosOfAdapter = viewHolderOfNote.notePosOfAdapter;

                item.lzPosOfAdapter = holder.lzPosOfAdapter;

                // The rows are copied element by element, so the stack entry keeps this level's
                // list even when the shared list at that position is emptied and refilled, as the
                // up arrow does. For example, clicking row 1 of 4 pushes an entry holding 4 rows
                // and index 1.
                ArrayList<LunZheng> tmpAL = new ArrayList<LunZheng>();
                ArrayList<LunZheng> lzList = HDApplication.lzsList.get(viewHolderOfNote.notePosOfAdapter);
                for (int i = 0; i < lzList.size(); i++) {
                    tmpAL.add(lzList.get(i));
                }
                item.lzs = tmpAL;

                // The entry is pushed before the head is refilled, so the parent's handlers
                // already treat this LunZheng as the card head.
                viewHolderOfNote.treeStack.push(item);

                // 拼装上面的纸条卡片
                Home.fillNoteCardHead(
                        lzData.avaOfLzer,
                        viewHolderOfNote.civAvatarOfNoteOwner,
                        lzData.newestAvatarOfLeafLzer,
                        viewHolderOfNote.civAvatarOfNewestLzer,
                        lzData.text,
                        viewHolderOfNote.tvNoteTextInHome,
                        null, null,
                        viewHolderOfNote.llBooknameInHome,
                        lzData.image,
                        viewHolderOfNote.ivNoteImgInHome,
                        true,
                        lzData.isLeaf,
                        false);
                // Hides this nested list and shows the up arrow, since the stack is no longer
                // empty.
                viewHolderOfNote.rvLogisticInHome.setVisibility(View.GONE);
                viewHolderOfNote.ivUpBranch.setVisibility(View.VISIBLE);

                // 拼装点了树枝的那个纸条卡片下面的验证链表
                Data dataHandler = new Data();
                // Loading the branch's rows is handed to Data together with the parent holder,
                // which carries the position and the stack.
                dataHandler.getLzOfABranch(viewHolderOfNote);
            }
        });

        // 进入小屋
        holder.civAvaOfLzer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a missing roomFragmentActivity stops the switch to the author's room, with
                // a toast; no login check is made here.
                if (HDApplication.roomFragmentActivity == null) {
                    Toast.makeText(HDApplication.hdContext, R.string.tip_of_btn_lock, Toast.LENGTH_SHORT).show();
                } else {
                    Miscellaneous.switchToHisRoom(lzData.idOfLzer, lzData.nicknameOfLzer, lzData.avaOfLzer);
                }
            }
        });

        // 查看验证图片的大图
        holder.ivImgOfLz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-size view belongs to homeFragmentActivity and is filled from the
                // LunZheng image path; the bottom bar is hidden while it shows.
                ImageView ivImgBigInHome = (ImageView) HDApplication.homeFragmentActivity
                        .findViewById(R.id.ivImgBigInHome);
                Glide.with(HDApplication.hdContext)
                        .load(HDApplication.mainActivity.getString(R.string.url)+
                                "Home/getLzImg?lzImgName=" +
                                lzData.image)
                        .into(ivImgBigInHome);
                ivImgBigInHome.setVisibility(View.VISIBLE);
                HDApplication.bottomBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Any exception while reading the list gives zero rows. Such cases include a null
        // viewHolderOfNote, a missing list, or an out-of-range position such as the -1 a holder
        // has before its first bind.
        try {
            // 用lzs里面的数量作为本adapter里的负载数。
            ArrayList<LunZheng> lzs = HDApplication.lzsList.get(viewHolderOfNote.notePosOfAdapter);
            return lzs.size();
        } catch (Exception e) {
            return 0;
        }
    }

    public class LogisticViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivFootprintOflz;
        public TextView tvWordOfLogisticInCard;
        public TextView tvTextOfLz;
        public ImageView civAvaOfLzer;
        public ImageView ivImgOfLz;
        public ImageView ivBranch;

        public boolean textExpanded;

        /**
         * Starts at -1 and is set on each bind; the branch click reads it.
         */
        public int lzPosOfAdapter;
        // The picture load started at the last bind, kept so the next bind can cancel it.
        SimpleTarget<Bitmap> imgTarget;

        public LogisticViewHolder(View itemView) {
            super(itemView);
            tvWordOfLogisticInCard = (TextView) itemView.findViewById(R.id.tvWordOfLogisticInCard);
            tvTextOfLz = (TextView) itemView.findViewById(R.id.tvTextOfLz);
            civAvaOfLzer = (ImageView) itemView.findViewById(R.id.civAvaOfLzer);
            ivImgOfLz = (ImageView) itemView.findViewById(R.id.ivImgOfLz);
            ivBranch = (ImageView) itemView.findViewById(R.id.ivBranch);

            textExpanded = false;

            lzPosOfAdapter = -1;
        }
    }
}
