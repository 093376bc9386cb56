/*
 * Binds each home note card to a note from one of two application-wide lists, chosen by
 * HDApplication.isLookSq, and nests a NoteLogisticAdapter under each card for the LunZheng entries
 * stored in HDApplication.lzsList at that card's position. Each holder keeps a stack of
 * NoteCardHeadAndLzList entries for the branch path walked below its note. The nested adapter
 * pushes onto that stack when a branch is clicked, and the up arrow here pops it, refilling the
 * card head and the shared list. The click handlers read the stack top to decide whether the card
 * head shows the note itself or a LunZheng, and so which user or image they act on. getItemCount
 * and onBindViewHolder index the same list, picked by the same flag.
 */
package com.example.zb.hongdu.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.common.Data;
import com.example.zb.hongdu.common.Home;
import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.model.LunZheng;
import com.example.zb.hongdu.model.Note;
import com.example.zb.hongdu.model.NoteCardHeadAndLzList;
import com.example.zb.hongdu.tool.CheckLogin;

import java.util.Stack;

public class NoteListInHomeAdapter
        extends RecyclerView.Adapter<NoteListInHomeAdapter.NoteViewHolder> {

    /**
     * The card is inflated without attaching it to the parent, because RecyclerView attaches the
     * returned holder's view itself.
     */
    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.card_of_note_in_home, parent, false);
        NoteViewHolder holder = new NoteViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final NoteViewHolder holder, int position) {

    // *** 设置纸条下面的logistic卡片列表 ***
        LinearLayoutManager llmLogistic = new LinearLayoutManager(
                HDApplication.hdContext,
                LinearLayoutManager.VERTICAL,
                false);
        // A fresh layout manager and nested adapter are made on every bind. The nested adapter
        // finds its rows through the holder, so it follows whatever notePosOfAdapter the holder
        // carries when it is asked for rows.
        holder.rvLogisticInHome.setLayoutManager(llmLogistic);

        NoteLogisticAdapter noteLogisticAdapter = new NoteLogisticAdapter();

        // 方便在验证链表adapter里直接获取其纸条卡片的notePosOfAdapter, 以及treeStack.
        noteLogisticAdapter.viewHolderOfNote = holder;

        holder.rvLogisticInHome.setAdapter(noteLogisticAdapter);


    // *** 填充 纸条卡片 数据 和 纸条下面的验证链表卡片 数据 ***
        holder.notePosOfAdapter = position;
        // The position indexes the same list that getItemCount counted: sqNotes when isLookSq is
        // true, otherwise ci.currentNotesData.
        Note noteData;
        if (HDApplication.isLookSq) {
            noteData = HDApplication.sqNotes.get(position);
        } else {
            noteData = HDApplication.ci.currentNotesData.get(position);
        }

        // A holder bound to another note drops the branch path it walked for the note before and
        // starts folded, at this note's root.
        if (holder.noteData != noteData) {
            holder.treeStack.clear();
            holder.textExpanded = false;
            holder.tvNoteTextInHome.setMaxLines(3);
        }

        // 不好的办法: 把整个纸条对象放进viewHolder
        // 好的办法: 在其内显示的纸条全数据存放到此viewHolder上
        holder.noteData = noteData;

        // 标记首页(树根上)的第一个viewHolder
        if (HDApplication.currentNoteCardInHome == null) {
            // Only the first holder bound while currentNoteCardInHome is null is marked, and the
            // LunZheng list for its note is requested once through Data.getLzOfANote. Later binds
            // leave the mark as it is.
            HDApplication.currentNoteCardInHome = holder;
            Data dataHandler = new Data();
            dataHandler.getLzOfANote(HDApplication.currentNoteCardInHome);
        }

        final boolean noChildren;
        // A newestLzerId below 1 (0 or negative) is read as the note having no LunZheng under it.
        // The flag is final so the up-arrow handler can pass the same value when it returns the
        // card to the root.
        if (noteData.newestLzerId < 1) {
            noChildren = true;
        } else {
            noChildren = false;
        }

        // 填充 纸条卡片 数据
        Home.fillNoteCardHead(noteData.ownerAvatar,
                holder.civAvatarOfNoteOwner,
                noteData.newestLzerAvatar,
                holder.civAvatarOfNewestLzer,
                noteData.text,
                holder.tvNoteTextInHome,
                noteData.bookName,
                holder.tvBooknameInHome,
                holder.llBooknameInHome,
                noteData.image,
                holder.ivNoteImgInHome,
                false,
                false, // 未知是否为叶子
                noChildren);

        // Only hides the up arrow; a holder bound again to the same note keeps its branch path and
        // the arrow with it.
        if (holder.treeStack.empty()) {
            holder.ivUpBranch.setVisibility(View.GONE);
        }

        // A final copy lets the listeners below capture this bind's note. The listeners are set
        // again on every bind, so they never outlive a change of note.
        final Note note = noteData;

    // *** 给控件添加事件 ***
    // 展开或收起纸条内容
    holder.tvNoteTextInHome.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Collapsed means three lines; expanded lifts the limit. The flag is per holder and is
            // reset when the holder is bound to another note.
            if (holder.textExpanded) {
                holder.tvNoteTextInHome.setMaxLines(3);
                holder.textExpanded = false;
            } else {
                holder.tvNoteTextInHome.setMaxLines(Integer.MAX_VALUE);
                holder.textExpanded = true;
            }
        }
    });

    // 返回到上一层树枝
    holder.ivUpBranch.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // At the root there is nothing to pop, so the click does nothing.
            if (holder.treeStack.empty()) { return; }

            // The popped entry holds the LunZheng list of the level being returned to, saved when
            // its branch was clicked below.
            NoteCardHeadAndLzList tmpData = holder.treeStack.pop();

            if (holder.treeStack.empty()) {

                // With the stack empty the card is back at the note itself, filled with the same
                // arguments as at bind time.
                Home.fillNoteCardHead(note.ownerAvatar,
                        holder.civAvatarOfNoteOwner,
                        note.newestLzerAvatar,
                        holder.civAvatarOfNewestLzer,
                        note.text,
                        holder.tvNoteTextInHome,
                        note.bookName,
                        holder.tvBooknameInHome,
                        holder.llBooknameInHome,
                        note.image, holder.ivNoteImgInHome,
                        false,
                        false,
                        noChildren);

                holder.ivUpBranch.setVisibility(View.GONE);

            } else {
                // 上一层另说
                NoteCardHeadAndLzList nchal = holder.treeStack.peek();
                // The new top records which row of its list was clicked to reach the level being
                // left, so that LunZheng becomes the card head. For example, a top with
                // lzPosOfAdapter 2 shows lzs.get(2) with the book fields cleared.
                LunZheng tmpLz = nchal.lzs.get(nchal.lzPosOfAdapter);
                Home.fillNoteCardHead(tmpLz.avaOfLzer,
                        holder.civAvatarOfNoteOwner,
                        tmpLz.newestAvatarOfLeafLzer,
                        holder.civAvatarOfNewestLzer,
                        tmpLz.text,
                        holder.tvNoteTextInHome,
                        null, null,
                        holder.llBooknameInHome,
                        tmpLz.image,
                        holder.ivNoteImgInHome,
                        true, tmpLz.isLeaf,
                        false);

                holder.ivUpBranch.setVisibility(View.VISIBLE);
            }

            // 取出并加入 上上一层的验证 链表
            HDApplication.lzsList.get(holder.notePosOfAdapter).clear();
            // The shared list at this note's position is emptied and refilled item by item. The
            // nested adapter therefore keeps reading the same list object, now holding the popped
            // level's rows.
            for (int i = 0; i < tmpData.lzs.size(); i++) {
                LunZheng lz = tmpData.lzs.get(i);
                HDApplication.lzsList.get(holder.notePosOfAdapter).add(lz);
            }

            // Only the nested list is refreshed; the outer card is not rebound, so the stack and
            // head set above stay.
            holder.rvLogisticInHome.getAdapter().notifyDataSetChanged();
        }
    });


    // 进入纸条头像的小屋
    holder.civAvatarOfNoteOwner.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Visiting a room needs a login and an existing roomFragmentActivity. If either is
            // missing, a toast is shown and the click stops.
            if (!CheckLogin.hasLogined()) {
                Toast.makeText(HDApplication.hdContext, R.string.no_login_tip,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (HDApplication.roomFragmentActivity == null) {
                Toast.makeText(HDApplication.hdContext, R.string.tip_of_btn_lock,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // With an empty stack the head shows the note, so its owner's room opens. Otherwise
            // the head shows the LunZheng at the top entry's lzPosOfAdapter, and its author's room
            // opens.
            if (holder.treeStack.empty()) {
                Miscellaneous.switchToHisRoom(note.ownerId, note.ownerNickname, note.ownerAvatar);
            } else {
                NoteCardHeadAndLzList nchal = holder.treeStack.peek();
                LunZheng tmpLz = nchal.lzs.get(nchal.lzPosOfAdapter);
                Miscellaneous.switchToHisRoom(tmpLz.idOfLzer,
                        tmpLz.nicknameOfLzer,
                        tmpLz.avaOfLzer);
            }
        }
    });


    // 进入新验证者头像的小屋
    holder.civAvatarOfNewestLzer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!CheckLogin.hasLogined()) {
                Toast.makeText(HDApplication.hdContext, R.string.no_login_tip,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (HDApplication.roomFragmentActivity == null) {
                Toast.makeText(HDApplication.hdContext, R.string.tip_of_btn_lock,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // At the root this is the note's newest LunZheng author. Deeper in the tree it is the
            // newest leaf author under the LunZheng shown in the head.
            if (holder.treeStack.empty()) {
                Miscellaneous.switchToHisRoom(note.newestLzerId,
                        note.newestLzerNickname,
                        note.newestLzerAvatar);
            } else {
                NoteCardHeadAndLzList nchal = holder.treeStack.peek();
                LunZheng tmpLz = nchal.lzs.get(nchal.lzPosOfAdapter);
                Miscellaneous.switchToHisRoom(tmpLz.newestIdOfLeafLzer,
                        tmpLz.newestNicknameOfLeafLzer,
                        tmpLz.newestAvatarOfLeafLzer);
            }
        }
    });


    // 查看 纸条图片 或 验证图片 的大图
    holder.ivNoteImgInHome.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The full-size image view belongs to homeFragmentActivity, outside this list, and is
            // looked up on each click.
            ImageView ivImgBigInHome = (ImageView) HDApplication.homeFragmentActivity
                    .findViewById(R.id.ivImgBigInHome);

            String url = "";
            String imgName = "";

            // Note images and LunZheng images come from different server paths. The image name is
            // appended as is to the base address from R.string.url.
            if (holder.treeStack.empty()) {
                url = "Home/getNoteImg?noteImgName=";
                imgName = note.image;
            } else {
                url = "Home/getLzImg?lzImgName=";
                NoteCardHeadAndLzList nchal = holder.treeStack.peek();
                LunZheng tmpLz = nchal.lzs.get(nchal.lzPosOfAdapter);
                imgName = tmpLz.image;
            }

            Glide.with(HDApplication.hdContext)
                    .load(HDApplication.mainActivity.getString(R.string.url)
                            + url + imgName)
                    .into(ivImgBigInHome);
            ivImgBigInHome.setVisibility(View.VISIBLE);

            // The bottom bar is hidden while the big image is shown; this handler does not show it
            // again.
            HDApplication.bottomBar.setVisibility(View.GONE);
        }
    });
    }

    /**
     * This must count the same list that onBindViewHolder indexes, or a bind could read past its
     * end.
     */
    @Override
    public int getItemCount() {
        if (HDApplication.isLookSq) {
            return HDApplication.sqNotes.size();
        } else {
            return HDApplication.ci.currentNotesData.size();
        }
    }

    /**
     * Holds one note card's views plus the per-card state that the nested adapter reaches through
     * its viewHolderOfNote field.
     */
    public class NoteViewHolder
            extends RecyclerView.ViewHolder {
        // 纸条卡片
        public TextView tvNoteTextInHome;
        public TextView tvBooknameInHome;
        public LinearLayout llBooknameInHome;
        public RecyclerView rvLogisticInHome;
        public ImageView ivNoteImgInHome;
        public ImageView civAvatarOfNoteOwner;
        public ImageView civAvatarOfNewestLzer;

        // 树梢
        public ImageView ivUpBranch;

        // 点击展开
        public int notePosOfAdapter;// 该卡片在NoteListInHome数据集合里的位置
        /**
         * Whether the note text is unfolded. The click toggle flips it, and a bind to a different
         * note resets it.
         */
        public boolean textExpanded;
        public LinearLayout llClimbUp;

        // 该变量不好的方法
        public Note noteData;

        // 存储本树枝各树节点的轮征
        public Stack<NoteCardHeadAndLzList> treeStack;

        /**
         * Looks up the card's views once per holder.
         */
        public NoteViewHolder(View itemView) {
            super(itemView);
            // 纸条卡片
            tvNoteTextInHome = (TextView) itemView.findViewById(R.id.tvNoteTextInHome);
            tvBooknameInHome = (TextView) itemView.findViewById(R.id.tvBooknameInHome);
            llBooknameInHome = (LinearLayout) itemView.findViewById(R.id.llBooknameInHome);
            rvLogisticInHome = (RecyclerView) itemView.findViewById(R.id.rvLogisticInHome);
            ivNoteImgInHome = (ImageView) itemView.findViewById(R.id.ivNoteImgInHome);
            civAvatarOfNoteOwner = (ImageView) itemView.findViewById(R.id.civAvatarOfNoteOwner);
            civAvatarOfNewestLzer = (ImageView) itemView.findViewById(R.id.civAvatarOfNewestLzer);

            // 树梢
            ivUpBranch = (ImageView) itemView.findViewById(R.id.ivUpBranch);

            // Stays -1 until the first bind, so the nested adapter has no valid position before
            // then.
            notePosOfAdapter = -1;
            textExpanded = false;

            noteData = null;
            // Each holder owns its stack, so the branch path stays with the view object while it
            // shows the same note; binding it to another note empties the stack.
            treeStack = new Stack<NoteCardHeadAndLzList>();
        }
    }

    @Override
    public void onViewAttachedToWindow(NoteViewHolder holder) {
    }

    @Override
    public void onViewDetachedFromWindow(NoteViewHolder holder) {
    }
}
