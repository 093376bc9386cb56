/*
 * Lists the entries of HDApplication.dsFromMeList as cards with the other user's avatar, nickname,
 * date and sum. A tap on a card closes the list and switches to that user's room.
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
import com.example.zb.hongdu.model.Dashang;

public class DashangFromMeAdapter extends RecyclerView.Adapter<DashangFromMeAdapter.DashangFromMeViewHolder>{

    public class DashangFromMeViewHolder extends RecyclerView.ViewHolder{
        public CardView cvDsDetail;
        public ImageView ivHeAvaInList;
        public TextView tvHeNicknameInList;
        public TextView tvDsSumAndDate;

        public DashangFromMeViewHolder(View itemView){
            super(itemView);
            cvDsDetail = (CardView) itemView.findViewById(R.id.cvDsDetail);
            ivHeAvaInList = (ImageView) itemView.findViewById(R.id.ivHeAvaInList);
            tvHeNicknameInList = (TextView) itemView.findViewById(R.id.tvHeNicknameInList);
            tvDsSumAndDate = (TextView) itemView.findViewById(R.id.tvDsSumAndDate);
        }
    }

    @Override
    public DashangFromMeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_of_dashang_detail,parent,false);
        DashangFromMeViewHolder dfmvh = new DashangFromMeViewHolder(v);
        return dfmvh;
    }

    @Override
    public void onBindViewHolder(DashangFromMeViewHolder holder, int position) {
        // The entry is read from the shared list by position, and it is final so the click
        // listener can use it.
        final Dashang dsData = HDApplication.dsFromMeList.get(position);
        // A null avatar name loads the bundled default avatar. A named avatar is fetched from the
        // server and falls back to the same default on error.
        if(dsData.heAvatar!=null){
            Glide.with(HDApplication.hdContext)
                    .load(HDApplication.mainActivity.getString(R.string.url)+"Home/getAvatar?avatarName="
                            +dsData.heAvatar)
                    .error(R.drawable.default_avatar)
                    .into(holder.ivHeAvaInList);
        }else{
            Glide.with(HDApplication.hdContext)
                    .load(R.drawable.default_avatar)
                    .into(holder.ivHeAvaInList);
        }
        holder.tvHeNicknameInList.setText(dsData.heNickname);
        String dsDate = Miscellaneous.dateTimeTipTranslater(dsData.dsDate);
        // The line reads as the translated date, then " 打赏 ", the sum and " 元".
        holder.tvDsSumAndDate.setText(dsDate+" 打赏 "+dsData.dsSum+" 元");
        //设置打赏详情条目的响应
        holder.cvDsDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    //关闭打赏列表，并跳到该用户的房间
                    TextView tvCloseDsList= (TextView) HDApplication.mainActivity.findViewById(R.id.tvCloseDsList);
                    tvCloseDsList.performClick();
                    Miscellaneous.switchToHisRoom(dsData.heId,dsData.heNickname,dsData.heAvatar);
            }
        });
    }

    @Override
    public int getItemCount() {
        // No null check here: dsFromMeList must exist whenever RecyclerView asks for the count.
        return HDApplication.dsFromMeList.size();
    }
}
