/*
 * Lists the entries of HDApplication.dsToMeList as cards showing the other user's avatar,
 * nickname, date and sum. It uses the same card layout as the list of one's own entries. A tap
 * closes the list and opens that user's room.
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

public class DashangToMeAdapter extends RecyclerView.Adapter<DashangToMeAdapter.DashangToMeViewHolder>{

    public class DashangToMeViewHolder extends RecyclerView.ViewHolder{
        public CardView cvDsDetail;
        public ImageView ivHeAvaInList;
        public TextView tvHeNicknameInList;
        public TextView tvDsSumAndDate;

        public DashangToMeViewHolder(View itemView){
            super(itemView);
            cvDsDetail = (CardView) itemView.findViewById(R.id.cvDsDetail);
            ivHeAvaInList = (ImageView) itemView.findViewById(R.id.ivHeAvaInList);
            tvHeNicknameInList = (TextView) itemView.findViewById(R.id.tvHeNicknameInList);
            tvDsSumAndDate = (TextView) itemView.findViewById(R.id.tvDsSumAndDate);
        }
    }

    @Override
    public DashangToMeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_of_dashang_detail,parent,false);
        DashangToMeViewHolder dfmvh = new DashangToMeViewHolder(v);
        return dfmvh;
    }

    @Override
    public void onBindViewHolder(DashangToMeViewHolder holder, int position) {
        // Each entry is taken by position from the shared list, and it is final so the listener
        // below can reach it.
        final Dashang dsData = HDApplication.dsToMeList.get(position);
        // Without an avatar name the default drawable is shown. Otherwise the avatar is loaded
        // from the server URL, with the default drawable on error.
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
        // Text is built as translated date + " 打赏 " + sum + " 元".
        holder.tvDsSumAndDate.setText(dsDate+" 打赏 "+dsData.dsSum+" 元");
        //设置响应
        holder.cvDsDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    //关闭打赏列表，并跳到该用户的房间
                    TextView tvCloseDsList= (TextView) HDApplication.mainActivity.findViewById(R.id.tvCloseDsList);
                    // The close button is clicked in code, so the list closes through its own
                    // handler before switchToHisRoom runs.
                    tvCloseDsList.performClick();
                    Miscellaneous.switchToHisRoom(dsData.heId,dsData.heNickname,dsData.heAvatar);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count reads the shared list directly, which must not be null at that point.
        return HDApplication.dsToMeList.size();
    }
}
