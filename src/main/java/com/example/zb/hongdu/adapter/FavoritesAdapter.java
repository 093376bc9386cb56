/*
 * Lists the users in the shared HDApplication.favorites list as cards showing nickname, book count
 * and avatar. Tapping a card opens that user's room through Miscellaneous.switchToHisRoom, passing
 * the user's id, nickname and avatar. Binding and the item count both read the static list
 * directly, so it has to match what the RecyclerView was last notified about.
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

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavViewHolder>{
    @Override
    public FavViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_of_user_for_list, viewGroup, false);
        return new FavViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FavViewHolder favViewHolder, int position) {
        final User favData = HDApplication.favorites.get(position);
        favViewHolder.tvUserNicknameInList.setText(favData.nickname);
        // The count is placed in a fixed sentence; a booknum of 3 gives "书橱中共有 3 本书".
        favViewHolder.tvBooknum.setText("书橱中共有 " + String.valueOf(favData.booknum) + " 本书");
        // A null avatar loads the bundled default image. Otherwise the image comes from
        // R.string.url plus Home/getAvatar with the avatar name, and the default image is shown if
        // that load fails.
        if (favData.avatar != null) {
            Glide.with(HDApplication.hdContext).load(HDApplication.mainActivity.getString(R.string.url) + "Home/getAvatar?avatarName=" + favData.avatar).error(R.drawable.default_avatar).into(favViewHolder.ivUserAvaInList);
        } else {
            Glide.with(HDApplication.hdContext).load(R.drawable.default_avatar).into(favViewHolder.ivUserAvaInList);
        }
        // The listener is replaced on every bind and captures this position's favData, so a
        // recycled card always opens the user it currently shows.
        favViewHolder.cvUserInList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Miscellaneous.switchToHisRoom(favData.userId, favData.nickname, favData.avatar);
            }
        });
    }

    @Override
    public int getItemCount() {
        return HDApplication.favorites.size();
    }

    public class FavViewHolder extends RecyclerView.ViewHolder {
        public CardView cvUserInList;
        public ImageView ivUserAvaInList;
        public TextView tvUserNicknameInList;
        public TextView tvBooknum;

        public FavViewHolder(View itemView) {
            super(itemView);
            cvUserInList = (CardView) itemView.findViewById(R.id.cvUserInList);
            ivUserAvaInList = (ImageView) itemView.findViewById(R.id.ivUserAvaInList);
            tvUserNicknameInList = (TextView) itemView.findViewById(R.id.tvUserNicknameInList);
            tvBooknum = (TextView) itemView.findViewById(R.id.tvBooknum);
        }
    }
}
