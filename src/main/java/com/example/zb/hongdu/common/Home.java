/*
 * Binds the header of a note card: the owner's avatar, the newest lz's avatar, the text, the book
 * name and an optional image. Remote pictures are loaded with Glide from the server address in
 * R.string.url plus an endpoint path. Whether the newest-lz avatar is hidden or shows a default
 * depends on isLz, isLeafLz and noChildren. Any exception is caught and ignored, so a failure
 * partway leaves the later views as they were.
 */
package com.example.zb.hongdu.common;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.tool.StringTools;

public class Home {

    /**
     * All views passed in are used directly; a null view throws, and the catch block silently
     * stops the rest of the binding.
     */
    public static void fillNoteCardHead(

            String ownerAvatar,
            final ImageView civAvatarOfOwner,

            String newestLzerAvatar,
            final ImageView civAvatarOfNewestLzer,

            String text,
            TextView tvTextOfHead,

            String bookName,
            TextView tvBooknameInHome,
            LinearLayout llBooknameInHome,

            String img,
            final ImageView ivImgOfHead,

            boolean isLz,
            boolean isLeafLz,
            boolean noChildren
    )
    {
        try {

            // The same avatar endpoint is used for both the owner's avatar and the newest lz's
            // avatar.
            final String avaPath = "Home/getAvatar?avatarName=";
            // With no avatar name, the owner gets the default avatar without a network request.
            if (ownerAvatar != null) {
                Glide.
                        with(HDApplication.hdContext).
                        load(HDApplication.mainActivity.getString(R.string.url) + avaPath + ownerAvatar).
                        error(R.drawable.default_avatar).into(civAvatarOfOwner);
            } else {
                Glide.with(HDApplication.hdContext).load(R.drawable.default_avatar).into(civAvatarOfOwner);
            }

            if (newestLzerAvatar != null) {
                // The view's own target is used so the view becomes visible only once a bitmap
                // actually arrives, and binding the card again cancels a load still running for it.
                // The error drawable reaches onLoadFailed, so a failed load shows the default avatar.
                Glide.
                        with(HDApplication.hdContext).
                        load(HDApplication.mainActivity.getString(R.string.url) + avaPath + newestLzerAvatar).
                        asBitmap().
                        error(R.drawable.default_avatar).
                        into(new BitmapImageViewTarget(civAvatarOfNewestLzer) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                                civAvatarOfNewestLzer.setImageBitmap(resource);
                                civAvatarOfNewestLzer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                civAvatarOfNewestLzer.setImageDrawable(errorDrawable);
                                civAvatarOfNewestLzer.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                // With no avatar name: isLz with isLeafLz hides the view; isLz without isLeafLz
                // shows the default; not isLz with noChildren hides the view; not isLz without
                // noChildren shows the default.
                if (isLz) {
                    if (isLeafLz) {
                        // Clearing cancels any load still pending for the view, so a late result
                        // cannot fill or show the view after it is hidden.
                        Glide.clear(civAvatarOfNewestLzer);
                        civAvatarOfNewestLzer.setImageBitmap(null);
                        civAvatarOfNewestLzer.setVisibility(View.GONE);

                    } else {
                        // The default is loaded through a bitmap target, so the view becomes
                        // visible only in onResourceReady; this target does not override
                        // onLoadFailed and so does not change visibility on failure.
                        Glide.
                                with(HDApplication.hdContext).
                                load(R.drawable.default_avatar).
                                asBitmap().
                                error(R.drawable.default_avatar).
                                into(new BitmapImageViewTarget(civAvatarOfNewestLzer) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        civAvatarOfNewestLzer.setImageBitmap(resource);
                                        civAvatarOfNewestLzer.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                } else {
                    if (noChildren) {
                        Glide.clear(civAvatarOfNewestLzer);
                        civAvatarOfNewestLzer.setImageBitmap(null);
                        civAvatarOfNewestLzer.setVisibility(View.GONE);
                    } else {
                        Glide.
                                with(HDApplication.hdContext).
                                load(R.drawable.default_avatar).
                                asBitmap().
                                error(R.drawable.default_avatar).
                                into(new BitmapImageViewTarget(civAvatarOfNewestLzer) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        civAvatarOfNewestLzer.setImageBitmap(resource);
                                        civAvatarOfNewestLzer.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                }
            }

            tvTextOfHead.setText(text);

            if (isLz) {
                llBooknameInHome.setVisibility(View.GONE);
            } else {
                // The book name goes through StringTools.noLineBreak and is wrapped in 《》; the
                // char plus String expression produces a String.
                tvBooknameInHome.setText('《' + StringTools.noLineBreak(bookName) + '》');
                llBooknameInHome.setVisibility(View.VISIBLE);
            }

            String imgPath;
            // A null or empty image name hides the image view and clears it, so a recycled view
            // never keeps a previous picture. The target is the view's own, so binding the card
            // again cancels a load still running for it; it asks for the original size, as the
            // hidden view has none yet.
            if (img != null && !img.equals("")) {
                // lz cards use the lz image endpoint and all other cards use the note image
                // endpoint, both with the same image name.
                imgPath = "Home/getNoteImg?noteImgName=";
                if (isLz) {
                    imgPath = "Home/getLzImg?lzImgName=";
                }
                Glide.
                        with(HDApplication.hdContext).
                        load(HDApplication.mainActivity.getString(R.string.url) + imgPath + img).
                        asBitmap().
                        into(new BitmapImageViewTarget(ivImgOfHead) {

                            @Override
                            public void getSize(SizeReadyCallback cb) {
                                cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                // Visibility is set here, after the bitmap arrives, so the view
                                // stays hidden if the load fails.
                                ivImgOfHead.setImageBitmap(resource);
                                ivImgOfHead.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                Glide.clear(ivImgOfHead);
                ivImgOfHead.setImageBitmap(null);
                ivImgOfHead.setVisibility(View.GONE);
            }

        } catch (Exception e) {

        }
    }

}
