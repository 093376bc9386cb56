/*
 * Lists every user in HDApplication.usersAll as a card with a nickname, a sentence giving the
 * number of books, and an avatar. Tapping a card calls Miscellaneous.switchToHisRoom with that
 * user's id, nickname and avatar. Avatars are fetched from the server address in R.string.url. The
 * bundled default avatar is used when the avatar name is null or when the remote load fails.
 */
package com.example.zb.hongdu.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.model.User;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserInListViewHolder> {

    /**
     * 列表中的用户视图
     */
    public class UserInListViewHolder extends RecyclerView.ViewHolder {

        // 卡片视图
        public CardView cvUserInList;

        // 列表中的用户
        public ImageView ivUserAvaInList; // 列表中用户的头像
        public TextView tvUserNicknameInList; // 列表中用户的昵称
        public TextView tvBooknum; // 列表中用户的藏书量

        public UserInListViewHolder(View itemView) {
            super(itemView);
            cvUserInList = (CardView) itemView.findViewById(R.id.cvUserInList);
            ivUserAvaInList = (ImageView) itemView.findViewById(R.id.ivUserAvaInList);
            tvUserNicknameInList = (TextView) itemView.findViewById(R.id.tvUserNicknameInList);
            tvBooknum = (TextView) itemView.findViewById(R.id.tvBooknum);
        }
    } // END 列表中的用户视图


    @Override
    public UserInListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 实例化布局文件
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_of_user_for_list, parent, false);
        return new UserInListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserInListViewHolder holder, int position) {

        // 提取用户信息
        final User userData = HDApplication.usersAll.get(position);

        // 显示列表中的用户信息
        holder.tvUserNicknameInList.setText(userData.nickname);
        // For example, a booknum of 12 gives "书橱中共有 12 本书".
        holder.tvBooknum.setText("书橱中共有 " + String.valueOf(userData.booknum) + " 本书");

        //  显示列表中用户的头像
        if (userData.avatar != null) { // 使用自定义头像
            // error() shows the default avatar if the remote load fails, so a missing avatar file
            // still leaves a picture on the card.
            Glide.with(HDApplication.hdContext)
                    .load(HDApplication.mainActivity.getString(R.string.url) + "Home/getAvatar?avatarName=" + userData.avatar)
                    .error(R.drawable.default_avatar)
                    .into(holder.ivUserAvaInList);
        } else {
            Glide.with(HDApplication.hdContext)
                    .load(R.drawable.default_avatar)
                    .into(holder.ivUserAvaInList);
        }

        // 给列表中的用户打开点击监听器
        holder.cvUserInList.setOnClickListener(new View.OnClickListener() {
            // userData is final and captured here, so each card switches to the user it was bound
            // to last; a later bind replaces this listener.
            @Override
            public void onClick(View view) {

                // 切换到该用户的书房
                Miscellaneous.switchToHisRoom(userData.userId, userData.nickname, userData.avatar);
            }
        });

    } // END onBindViewHolder()


    @Override
    public int getItemCount() {
        // The count comes from the same global list that onBindViewHolder indexes by position.
        return HDApplication.usersAll.size();
    }


}
