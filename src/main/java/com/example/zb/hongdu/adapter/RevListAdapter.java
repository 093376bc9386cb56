/*
 * Binds each review in HDApplication.revsForANote to a card showing the reviewer's nickname and
 * avatar, the review text clipped to five lines, and an optional picture. The avatar and the
 * picture are fetched from the server address in R.string.url, with the file name added as a query
 * parameter. Each holder keeps its own expand flag and the Glide target of its last picture load;
 * a bind resets the flag and cancels that target before starting new loads. Three listeners are
 * attached on each bind. Tapping the avatar closes the review list and the big note, then switches
 * to the reviewer's room. Tapping the picture shows it full size. Tapping the text toggles between
 * five lines and the full text.
 */
package com.example.zb.hongdu.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.model.Review;

public class RevListAdapter  extends RecyclerView.Adapter<RevListAdapter.RevViewHolder> {


    /**
     * 点评的视图
     */
    public class RevViewHolder extends RecyclerView.ViewHolder {

        // 卡片视图
        public CardView cvRev; // 整个卡片视图

        // 点评视图
        public ImageView ivReviewerAva; // 点评者头像
        public TextView tvReviewerNickname; // 点评者昵称
        public TextView tvRevText; // 点评文本
        /**
         * Its visibility is controlled by the bind and by the load callback, not by the layout
         * alone.
         */
        public ImageView ivRevImg; // 点评图片

        // 文本是否展开(用于tvRevText)
        public boolean txtExpanded;
        // The picture load started at the last bind, kept so the next bind can cancel it.
        SimpleTarget<Bitmap> imgTarget;

        // 构造方法
        public RevViewHolder(View itemView) {
            super(itemView);
            cvRev = (CardView) itemView.findViewById(R.id.cvRev);
            ivReviewerAva = (ImageView) itemView.findViewById(R.id.ivReviewerAva);
            tvReviewerNickname = (TextView) itemView.findViewById(R.id.tvReviewerNickname);
            tvRevText = (TextView) itemView.findViewById(R.id.tvRevText);
            ivRevImg = (ImageView) itemView.findViewById(R.id.ivRevImg);
            // A new holder starts collapsed, and each bind folds it again.
            txtExpanded = false;

        }
    } // END 点评视图


    @Override
    public RevViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 实例化布局文件
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_of_rev, parent, false);
        return new RevViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RevViewHolder holder, int position) {

        // 提取点评信息
        final Review revData = HDApplication.revsForANote.get(position);

        // 显示点评信息
        holder.tvReviewerNickname.setText(revData.userNickname);
        holder.tvRevText.setText(revData.text);
        holder.txtExpanded = false;
        // Five lines is the collapsed height, and the text listener restores the same value when
        // it folds the text.
        holder.tvRevText.setMaxLines(5);
        // A picture load still running for the review this row showed before is cancelled, so it
        // cannot land on this review.
        if (holder.imgTarget != null) {
            Glide.clear(holder.imgTarget);
        }
        // A non-null avatar name is added to the server's getAvatar address; null falls back to
        // the bundled default avatar.
        if (revData.userAvatar != null) {
            Glide.with(HDApplication.hdContext)
                    .load(HDApplication.mainActivity.getString(R.string.url) +
                            "Home/getAvatar?avatarName=" + revData.userAvatar)
                    .into(holder.ivReviewerAva);
        } else { // 使用默认头像
            Glide.with(HDApplication.hdContext)
                    .load(R.drawable.default_avatar)
                    .into(holder.ivReviewerAva);
        }

        // 显示点评图片
        if (revData.image != null && !revData.image.equals("")) { // 有图片
            // The image is loaded into a SimpleTarget, not the view, so the view is made visible
            // only once the bitmap arrives. A failed load leaves it in whatever state the recycled
            // row had, without the last review's picture.
            holder.ivRevImg.setImageResource(0);
            // into() returns the SimpleTarget it was given, so the saved reference is the same
            // object the next bind passes to Glide.clear.
            holder.imgTarget = Glide.with(HDApplication.hdContext)
                    .load(HDApplication.mainActivity.getString(R.string.url) +
                            "Home/getRevImg?revImgName=" + revData.image)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override // 异步加载图片
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            holder.ivRevImg.setImageBitmap(resource);
                            holder.ivRevImg.setVisibility(View.VISIBLE);
                        }
                    });
        } else { // 没有图片
            // Reviews with no picture, or an empty picture name, clear the bitmap and use GONE, so
            // the row takes up no space for the picture.
            holder.ivRevImg.setImageResource(0);
            holder.ivRevImg.setVisibility(View.GONE);
        }

        // 给头像设置监听器：点击头像后切换到点评者的书房
        holder.ivReviewerAva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a logged-in uid, the tap only shows a toast and does not close or switch
                // anything.
                if (HDApplication.uid != null) {

                    // 检查是否是自己
                    // 是自己，则不用切换
                    // 不是自己，切换一下
                    if (revData.userId != Integer.parseInt(HDApplication.uid)) {

                        // 关闭点评列表
                        TextView tvRevReadClose = (TextView) HDApplication.mainActivity.findViewById(R.id.tvRevReadClose);
                        // performClick runs whatever those close buttons do, so the review list
                        // and then the big note are closed before the room switch, without
                        // repeating their closing steps here.
                        tvRevReadClose.performClick();

                        // 关闭大笔记
                        TextView tvNoteBigClose = (TextView) HDApplication.mainActivity.findViewById(R.id.tvNoteBigClose);
                        tvNoteBigClose.performClick();

                        // 切换为点评者的书房
                        Miscellaneous.switchToHisRoom(revData.userId, revData.userNickname, revData.userAvatar);
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "请重新登录", Toast.LENGTH_SHORT).show();
                } // END if

            } // END OnClick()
        });

        // 给图片点评设置监听器：点击图片后，切换到阅读模式（图片查看模式）
        holder.ivRevImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 隐藏点评列表和输入框
                FrameLayout flRevList =
                        (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flRevList);
                FrameLayout flRevBottomPanel =
                        (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flRevBottomPanel);
                ImageView ivRevImgBig =
                        (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivRevImgBig);
                // Both the bottom panel and the list are hidden, so only the large picture stays
                // in view.
                flRevBottomPanel.setVisibility(View.GONE);
                flRevList.setVisibility(View.GONE);

                // 显示图片
                Glide.with(HDApplication.hdContext)
                        .load(HDApplication.mainActivity.getString(R.string.url) +
                                "Home/getRevImg?revImgName=" + revData.image)
                        .into(ivRevImgBig);
                // The view is shown at once, and the picture appears when the load from the same
                // getRevImg address finishes.
                ivRevImgBig.setVisibility(View.VISIBLE);

            } // END OnClick()
        });

        // 点评文本设置监听器，点击可以切换展开和缩小
        holder.tvRevText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 展开还是缩回去
                if (holder.txtExpanded) { // 已经展开，缩回去
                    holder.txtExpanded = false;
                    holder.tvRevText.setMaxLines(5);
                } else { // 已经缩回去，展开
                    holder.txtExpanded = true;
                    holder.tvRevText.setMaxLines(Integer.MAX_VALUE);
                }
            }
        });

    } // END onBindViewHolder()


    @Override
    public int getItemCount() {
        // Read from the shared list each time, so it must match the data that onBindViewHolder
        // indexes.
        return HDApplication.revsForANote.size();
    }

}
