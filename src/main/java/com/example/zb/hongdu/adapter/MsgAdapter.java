/*
 * Fills each row of a message list from the shared HDApplication.msgsList, using one layout whose
 * sections are switched on or off by message type. onCreateViewHolder inflates card_of_msg, and
 * the holder looks up its views once. onBindViewHolder then resets the sections, picture loads,
 * colours and fold state that a recycled holder may still carry, fills the parts the message type
 * calls for, and installs fresh click handlers bound to the current message. Row pictures come
 * from the server address in R.string.url plus a Home/get... endpoint and the stored image name.
 * Clicking a picture shows it in a shared full-size view in the message fragment's activity and
 * hides the app's bottom bar.
 */
package com.example.zb.hongdu.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.common.Data;
import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.model.Msg;
import com.example.zb.hongdu.tool.StringTools;

/**
 * Keeps no data of its own: the count and each row are read from HDApplication.msgsList when
 * asked. That list must hold the messages before the RecyclerView asks for rows, and changes to it
 * reach the screen only after the adapter is notified.
 */
public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.MsgViewholder> {

    @Override
    public MsgAdapter.MsgViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the single card_of_msg layout, and viewType is ignored. The parent is
        // passed only for layout parameters; attachToRoot is false because the RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_of_msg, parent, false);
        return new MsgViewholder(view);
    }

    @Override
    public void onBindViewHolder(MsgAdapter.MsgViewholder holder, int position) {
        // position indexes the shared list directly. msgData is final so the click handlers
        // created below capture this message. Because those handlers are replaced on every bind, a
        // recycled holder's handlers never point at the message it showed before.
        final Msg msgData = HDApplication.msgsList.get(position);

        // lyBg colours the card of a message someone left for the user; notLyBg is the default
        // card colour, restored before the switch on each bind.
        int lyBg = ContextCompat.getColor(HDApplication.hdContext, R.color.msg_ly_bg);
        int notLyBg = ContextCompat.getColor(HDApplication.hdContext, R.color.msg_card_bg);

        // White is the default colour of the tip and of the main card text. Black is used only on
        // the lyBg card.
        int lightTxtColor = Color.parseColor("#ffffff");
        int darkTxtColor = Color.parseColor("#000000");
        // The other party's avatar name. When it is null, the bundled default avatar is loaded
        // instead of making a server request.
        String hisAvaName = msgData.heAvatar;

        // The holder may last have shown a message the user sent, which hides this block, so it is
        // made visible again. The next lines hide the optional sections, and the switch turns on
        // only those that the type uses.
        holder.llMsgWrapper.setVisibility(View.VISIBLE);

        holder.llMsgCardWrapper.setVisibility(View.GONE);
        holder.ivMsgArrow.setVisibility(View.GONE);
        holder.cvMsgRelateNoteCard.setVisibility(View.GONE);
        holder.llMsgMyLyWrapper.setVisibility(View.GONE);
        holder.llMsgSpacePadding.setVisibility(View.GONE);

        // Picture loads still running for the message this holder showed before are cancelled,
        // and its pictures taken down; each picture of this message shows when its load arrives.
        if (holder.relateImgTarget != null) {
            Glide.clear(holder.relateImgTarget);
        }
        if (holder.relateNoteCardImgTarget != null) {
            Glide.clear(holder.relateNoteCardImgTarget);
        }
        if (holder.myLyImgTarget != null) {
            Glide.clear(holder.myLyImgTarget);
        }
        holder.ivMsgRelateImg.setImageResource(0);
        holder.ivMsgRelateImg.setVisibility(View.GONE);
        holder.ivMsgRelateNoteCardImg.setImageResource(0);
        holder.ivMsgRelateNoteCardImg.setVisibility(View.GONE);
        holder.ivMsgMyLyImg.setImageResource(0);
        holder.ivMsgMyLyImg.setVisibility(View.GONE);

        // Each text starts folded, whatever the message this holder showed before was left at.
        holder.tvMsgRelateTxt.setMaxLines(3);
        holder.msgRelateTextExpanded = false;
        holder.tvMsgRelateNoteCardTxt.setMaxLines(3);
        holder.msgNoteRelateTextExpanded = false;
        holder.tvMsgMyLyTxt.setMaxLines(3);
        holder.msgMyLyTxtExpanded = false;

        // 消息时间显示 & 头像
        if (msgData.msgType != HDApplication.msgLy || msgData.sendByMe != true) {
            holder.tvMsgDate.setText(Miscellaneous.dateTimeTipTranslater(msgData.msgDate));
            if (hisAvaName != null) {
                // The avatar address is R.string.url followed by Home/getAvatar?avatarName= and
                // the name; if the request fails, Glide shows default_avatar. Loading into the
                // ImageView itself lets Glide drop any load that view still had from its previous
                // message.
                Glide.with(HDApplication.hdContext)
                        .load(HDApplication.mainActivity.getString(R.string.url)
                                + "Home/getAvatar?avatarName=" + hisAvaName)
                        .error(R.drawable.default_avatar)
                        .into(holder.ivMsgHisAva);
            } else {
                // Even without a name, the default drawable goes through Glide, so it still
                // replaces a load that may be pending on this view.
                Glide.with(HDApplication.hdContext)
                        .load(R.drawable.default_avatar)
                        .into(holder.ivMsgHisAva);
            }
        } else {
            holder.tvMsgMyLyDate.setText(Miscellaneous.dateTimeTipTranslater(msgData.msgDate));
            if (hisAvaName != null) {
                Glide.with(HDApplication.hdContext)
                        .load(HDApplication.mainActivity.getString(R.string.url)
                                + "Home/getAvatar?avatarName=" + hisAvaName)
                        .error(R.drawable.default_avatar)
                        .into(holder.ivMsgMyLyHisAva);
            } else {
                Glide.with(HDApplication.hdContext)
                        .load(R.drawable.default_avatar)
                        .into(holder.ivMsgMyLyHisAva);
            }
        }

        // 重置被初始化部件的颜色状态
        holder.tvMsgTip.setTextColor(lightTxtColor);
        holder.tvMsgRelateTxt.setTextColor(lightTxtColor);
        holder.cvMsgRelateCard.setCardBackgroundColor(notLyBg);

        // 删除可能出现的与后续类型无关的东西
        holder.ivMsgHisAva.setVisibility(View.VISIBLE);
        holder.tvMsgRelateTxtBookname.setVisibility(View.GONE);
        holder.tvMsgRelateNoteCardBookname.setVisibility(View.GONE);

        // Kept so the main picture's click handler, which runs later, can choose the image
        // endpoint for this row's type.
        holder.msgType = msgData.msgType;

        // The first four cases set only the tip line. The rest also fill the main card, and msgLz
        // and msgRev add the arrow and a second note card below it.
        switch (msgData.msgType) {
            case HDApplication.msgEnter:
                holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_enter));
                holder.llMsgCardWrapper.setVisibility(View.GONE);
                break;
            case HDApplication.msgSc:
                holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_sc));
                holder.llMsgCardWrapper.setVisibility(View.GONE);
                break;
            case HDApplication.msgCancelSc:
                holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_cancel_sc));
                holder.llMsgCardWrapper.setVisibility(View.GONE);
                break;
            case HDApplication.msgDs:
                // The tip is the msg_tip_ds text, a space, the amount and " 元"; with dsSum 5 it
                // ends in " 5 元". The light_golden colour set here is undone by the reset on the
                // next bind.
                holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_ds) + " " + String.valueOf(msgData.dsSum) + " 元");
                holder.tvMsgTip.setTextColor(ContextCompat.getColor(HDApplication.hdContext, R.color.light_golden));
                holder.llMsgCardWrapper.setVisibility(View.GONE);
                break;
            case HDApplication.msgLz:
                holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_lz));
                holder.llMsgCardWrapper.setVisibility(View.VISIBLE);
                holder.tvMsgRelateTxt.setText(msgData.lzText);
                // With no picture name, no request is made and the image view stays gone.
                if (msgData.lzImg != null) {
                    // The signature is the current time in milliseconds, which gives a new cache
                    // key on every bind, so Glide does not match an earlier cached copy and
                    // fetches the picture again. The returned target is stored so the next bind
                    // can clear it.
                    holder.relateImgTarget = Glide.with(HDApplication.hdContext)
                            .load(HDApplication.mainActivity.getString(R.string.url)
                                    + "Home/getLzImg?lzImgName=" + msgData.lzImg)
                            .asBitmap()
                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                            .into(new SimpleTarget<Bitmap>() {
                                // This image view becomes visible only when the bitmap arrives.
                                // The load is kept on the holder and cancelled by its next bind,
                                // so a late result never fills a view that now belongs to another
                                // message.
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    holder.ivMsgRelateImg.setImageBitmap(resource);
                                    holder.ivMsgRelateImg.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    holder.ivMsgRelateImg.setImageResource(0);
                    holder.ivMsgRelateImg.setVisibility(View.GONE);
                }
                // Below the main card, an arrow leads to a second card holding the note. Its
                // book-name line, hidden at the start of the bind, is shown only for msgLz.
                holder.ivMsgArrow.setVisibility(View.VISIBLE);
                holder.cvMsgRelateNoteCard.setVisibility(View.VISIBLE);
                holder.tvMsgRelateNoteCardTxt.setText(msgData.noteText);
                // For a title T the text is ———《T》, where T is what StringTools.noLineBreak
                // returns for msgData.bookName. msgSq, msgCancelSq, msgNoteForbiddenInHome and
                // msgRev build the same form.
                String bookName = "———《" + StringTools.noLineBreak(msgData.bookName) + "》";
                holder.tvMsgRelateNoteCardBookname.setText(bookName);
                holder.tvMsgRelateNoteCardBookname.setVisibility(View.VISIBLE);
                if (msgData.noteImg != null) {
                    // The note card's picture load is kept in relateNoteCardImgTarget, separate
                    // from the main card's, so that both can be cleared on the next bind.
                    holder.relateNoteCardImgTarget = Glide.with(HDApplication.hdContext)
                            .load(HDApplication.mainActivity.getString(R.string.url)
                                    + "Home/getNoteImg?noteImgName=" + msgData.noteImg)
                            .asBitmap()
                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    holder.ivMsgRelateNoteCardImg.setImageBitmap(resource);
                                    holder.ivMsgRelateNoteCardImg.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    holder.ivMsgRelateNoteCardImg.setImageResource(0);
                    holder.ivMsgRelateNoteCardImg.setVisibility(View.GONE);
                }
                break;
            // msgSq, msgCancelSq and msgNoteForbiddenInHome show the note itself in the main card,
            // with its book name under the text and its picture from getNoteImg. They differ only
            // in tip text and, for the forbidden type, in hiding the avatar.
            case HDApplication.msgSq:
                holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_sq));
                holder.llMsgCardWrapper.setVisibility(View.VISIBLE);
                holder.tvMsgRelateTxt.setText(msgData.noteText);
                String bookName1 = "———《" + StringTools.noLineBreak(msgData.bookName) + "》";
                holder.tvMsgRelateTxtBookname.setText(bookName1);
                holder.tvMsgRelateTxtBookname.setVisibility(View.VISIBLE);
                if (msgData.noteImg != null) {
                    holder.relateImgTarget = Glide.with(HDApplication.hdContext)
                            .load(HDApplication.mainActivity.getString(R.string.url)
                                    + "Home/getNoteImg?noteImgName=" + msgData.noteImg)
                            .asBitmap()
                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    holder.ivMsgRelateImg.setImageBitmap(resource);
                                    holder.ivMsgRelateImg.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    holder.ivMsgRelateImg.setImageResource(0);
                    holder.ivMsgRelateImg.setVisibility(View.GONE);
                }
                break;
            case HDApplication.msgCancelSq:
                holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_cancel_sq));
                holder.llMsgCardWrapper.setVisibility(View.VISIBLE);
                holder.tvMsgRelateTxt.setText(msgData.noteText);
                String bookName2 = "———《" + StringTools.noLineBreak(msgData.bookName) + "》";
                holder.tvMsgRelateTxtBookname.setText(bookName2);
                holder.tvMsgRelateTxtBookname.setVisibility(View.VISIBLE);
                if (msgData.noteImg != null) {
                    holder.relateImgTarget = Glide.with(HDApplication.hdContext)
                            .load(HDApplication.mainActivity.getString(R.string.url)
                                    + "Home/getNoteImg?noteImgName=" + msgData.noteImg)
                            .asBitmap()
                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    holder.ivMsgRelateImg.setImageBitmap(resource);
                                    holder.ivMsgRelateImg.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    holder.ivMsgRelateImg.setImageResource(0);
                    holder.ivMsgRelateImg.setVisibility(View.GONE);
                }
                break;
            // The avatar view is hidden only for this type and msgLzForbiddenInHome. The reset
            // before the switch shows it again on the next bind.
            case HDApplication.msgNoteForbiddenInHome:
                holder.ivMsgHisAva.setVisibility(View.GONE);
                holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_note_forbidden_in_home));
                holder.llMsgCardWrapper.setVisibility(View.VISIBLE);
                holder.tvMsgRelateTxt.setText(msgData.noteText);
                String bookName3 = "———《" + StringTools.noLineBreak(msgData.bookName) + "》";
                holder.tvMsgRelateTxtBookname.setText(bookName3);
                holder.tvMsgRelateTxtBookname.setVisibility(View.VISIBLE);
                if (msgData.noteImg != null) {
                    holder.relateImgTarget = Glide.with(HDApplication.hdContext)
                            .load(HDApplication.mainActivity.getString(R.string.url)
                                    + "Home/getNoteImg?noteImgName=" + msgData.noteImg)
                            .asBitmap()
                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    holder.ivMsgRelateImg.setImageBitmap(resource);
                                    holder.ivMsgRelateImg.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    holder.ivMsgRelateImg.setImageResource(0);
                    holder.ivMsgRelateImg.setVisibility(View.GONE);
                }
                break;
            // Like msgLz but without the arrow and note card: only the main card, with the lz text
            // and picture.
            case HDApplication.msgLzForbiddenInHome:
                holder.ivMsgHisAva.setVisibility(View.GONE);
                holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_lz_forbidden_in_home));
                holder.llMsgCardWrapper.setVisibility(View.VISIBLE);
                holder.tvMsgRelateTxt.setText(msgData.lzText);
                if (msgData.lzImg != null) {
                    holder.relateImgTarget = Glide.with(HDApplication.hdContext)
                            .load(HDApplication.mainActivity.getString(R.string.url)
                                    + "Home/getLzImg?lzImgName=" + msgData.lzImg)
                            .asBitmap()
                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    holder.ivMsgRelateImg.setImageBitmap(resource);
                                    holder.ivMsgRelateImg.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    holder.ivMsgRelateImg.setImageResource(0);
                    holder.ivMsgRelateImg.setVisibility(View.GONE);
                }
                break;
            case HDApplication.msgLy:
                // The user's own message hides the main block and shows the padding and the
                // separate own-message block. Its picture load is kept in myLyImgTarget.
                if (msgData.sendByMe) {
                    holder.llMsgWrapper.setVisibility(View.GONE);
                    holder.llMsgSpacePadding.setVisibility(View.VISIBLE);
                    holder.llMsgMyLyWrapper.setVisibility(View.VISIBLE);
                    holder.tvMsgMyLyTxt.setText(msgData.text);
                    if (msgData.image != null) {
                        holder.myLyImgTarget = Glide.with(HDApplication.hdContext)
                                .load(HDApplication.mainActivity.getString(R.string.url)
                                        + "Home/getLyImg?lyImgName=" + msgData.image)
                                .asBitmap()
                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        holder.ivMsgMyLyImg.setImageBitmap(resource);
                                        holder.ivMsgMyLyImg.setVisibility(View.VISIBLE);
                                    }
                                });
                    } else {
                        holder.ivMsgMyLyImg.setImageResource(0);
                        holder.ivMsgMyLyImg.setVisibility(View.GONE);
                    }
                } else {
                    // A message left for the user reuses the main card, switched to black text on
                    // the lyBg background. The reset before the switch restores both for later
                    // binds.
                    holder.tvMsgRelateTxt.setTextColor(darkTxtColor);
                    holder.cvMsgRelateCard.setCardBackgroundColor(lyBg);
                    holder.llMsgCardWrapper.setVisibility(View.VISIBLE);
                    holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_ly_to_me));
                    holder.tvMsgRelateTxt.setText(msgData.text);
                    if (msgData.image != null) {
                        holder.relateImgTarget = Glide.with(HDApplication.hdContext)
                                .load(HDApplication.mainActivity.getString(R.string.url)
                                        + "Home/getLyImg?lyImgName=" + msgData.image)
                                .asBitmap()
                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        holder.ivMsgRelateImg.setImageBitmap(resource);
                                        holder.ivMsgRelateImg.setVisibility(View.VISIBLE);
                                    }
                                });
                    } else {
                        holder.ivMsgRelateImg.setImageResource(0);
                        holder.ivMsgRelateImg.setVisibility(View.GONE);
                    }
                }
                break;
            // The main card shows the message text, its picture from getRevImg and the book name.
            // The note card below shows the note text and picture but keeps its book-name line
            // hidden.
            case HDApplication.msgRev:
                holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_rev));
                holder.llMsgCardWrapper.setVisibility(View.VISIBLE);
                holder.tvMsgRelateTxt.setText(msgData.text);
                String bookName4 = "———《" + StringTools.noLineBreak(msgData.bookName) + "》";
                holder.tvMsgRelateTxtBookname.setText(bookName4);
                holder.tvMsgRelateTxtBookname.setVisibility(View.VISIBLE);
                if (msgData.image != null) {
                    holder.relateImgTarget = Glide.with(HDApplication.hdContext)
                            .load(HDApplication.mainActivity.getString(R.string.url)
                                    + "Home/getRevImg?revImgName=" + msgData.image)
                            .asBitmap()
                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    holder.ivMsgRelateImg.setImageBitmap(resource);
                                    holder.ivMsgRelateImg.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    holder.ivMsgRelateImg.setImageResource(0);
                    holder.ivMsgRelateImg.setVisibility(View.GONE);
                }
                holder.ivMsgArrow.setVisibility(View.VISIBLE);
                holder.cvMsgRelateNoteCard.setVisibility(View.VISIBLE);
                holder.tvMsgRelateNoteCardTxt.setText(msgData.noteText);
                if (msgData.noteImg != null) {
                    holder.relateNoteCardImgTarget = Glide.with(HDApplication.hdContext)
                            .load(HDApplication.mainActivity.getString(R.string.url)
                                    + "Home/getNoteImg?noteImgName=" + msgData.noteImg)
                            .asBitmap()
                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    holder.ivMsgRelateNoteCardImg.setImageBitmap(resource);
                                    holder.ivMsgRelateNoteCardImg.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    holder.ivMsgRelateNoteCardImg.setImageResource(0);
                    holder.ivMsgRelateNoteCardImg.setVisibility(View.GONE);
                }
                break;
            // No card is shown. When the room currently shown is the user's own (currentBookRoomId
            // equals uid), binding this row has a new Data load the desk garden for that room.
            // This happens each time such a row is bound, including when it scrolls back into
            // view.
            case HDApplication.msgFillACupWater:
                holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_fill));
                holder.llMsgCardWrapper.setVisibility(View.GONE);
                if (HDApplication.currentBookRoomId.equals(HDApplication.uid)) {
                    Data data = new Data();
                    data.getDeskGarden(HDApplication.currentBookRoomId);
                }
                break;
            // Same as msgFillACupWater, with its own tip text.
            case HDApplication.msgWater:
                holder.tvMsgTip.setText(HDApplication.mainActivity.getString(R.string.msg_tip_water));
                holder.llMsgCardWrapper.setVisibility(View.GONE);
                if (HDApplication.currentBookRoomId.equals(HDApplication.uid)) {
                    Data data = new Data();
                    data.getDeskGarden(HDApplication.currentBookRoomId);
                }
                break;
        }

        // Both avatar views open the other party's room, using the id, nickname and avatar name of
        // the message captured at this bind.
        holder.ivMsgHisAva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Miscellaneous.switchToHisRoom(msgData.heId, msgData.heNickname, msgData.heAvatar);
            }
        });

        holder.ivMsgMyLyHisAva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Miscellaneous.switchToHisRoom(msgData.heId, msgData.heNickname, msgData.heAvatar);
            }
        });

        // 消息Text部件的点击事件
        holder.tvMsgRelateTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The expanded flag lives on the holder and is reset to folded on each bind.
                // Collapsing sets the limit back to 3 lines.
                if (holder.msgRelateTextExpanded) {
                    holder.tvMsgRelateTxt.setMaxLines(3);
                    holder.msgRelateTextExpanded = false;
                } else {
                    holder.tvMsgRelateTxt.setMaxLines(Integer.MAX_VALUE);
                    holder.msgRelateTextExpanded = true;
                }
            }
        });

        // Same toggle for the note card's text, with its own flag so that the two texts fold
        // independently.
        holder.tvMsgRelateNoteCardTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.msgNoteRelateTextExpanded) {
                    holder.tvMsgRelateNoteCardTxt.setMaxLines(3);
                    holder.msgNoteRelateTextExpanded = false;
                } else {
                    holder.tvMsgRelateNoteCardTxt.setMaxLines(Integer.MAX_VALUE);
                    holder.msgNoteRelateTextExpanded = true;
                }
            }
        });

        // 给消息卡片中的图片部件添加点击事件
        holder.ivMsgRelateImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full-size view lives in the message fragment's activity, outside the list,
                // and is looked up on each click. The endpoint is chosen from holder.msgType; for
                // msgLy this view belongs only to a message left for the user, because the user's
                // own message has its own picture handler.
                ImageView ivMsgImgBig = (ImageView)HDApplication.msgFragmentActivity.findViewById(R.id.ivMsgImgBig);
                String imgPath = null;
                String imageName = null;
                switch (holder.msgType) {
                    case HDApplication.msgLz: case HDApplication.msgLzForbiddenInHome:
                        imgPath = "Home/getLzImg?lzImgName=";
                        imageName = msgData.lzImg;
                        break;
                    case HDApplication.msgSq: case HDApplication.msgCancelSq: case HDApplication.msgNoteForbiddenInHome:
                        imgPath = "Home/getNoteImg?noteImgName=";
                        imageName = msgData.noteImg;
                        break;
                    case HDApplication.msgLy:
                        imgPath = "Home/getLyImg?lyImgName=";
                        imageName = msgData.image;
                        break;
                    case HDApplication.msgRev:
                        imgPath = "Home/getRevImg?revImgName=";
                        imageName = msgData.image;
                        break;
                }
                // A type with no case leaves imgPath null, and nothing is shown. Otherwise the
                // picture is loaded without the time signature used in the rows, so Glide may
                // serve it from its cache, and the bottom bar is hidden while the large view is
                // up.
                if (imgPath != null) {
                    Glide.with(HDApplication.hdContext)
                            .load(HDApplication.mainActivity.getString(R.string.url) + imgPath + imageName)
                            .into(ivMsgImgBig);
                    ivMsgImgBig.setVisibility(View.VISIBLE);
                    HDApplication.bottomBar.setVisibility(View.GONE);
                }
            }
        });

        // 给微语文本部件添加点击事件
        holder.tvMsgMyLyTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same fold toggle for the text of the user's own message, with its own flag.
                if (holder.msgMyLyTxtExpanded) {
                    holder.tvMsgMyLyTxt.setMaxLines(3);
                    holder.msgMyLyTxtExpanded = false;
                } else {
                    holder.tvMsgMyLyTxt.setMaxLines(Integer.MAX_VALUE);
                    holder.msgMyLyTxtExpanded = true;
                }
            }
        });

        // 给微语图片添加点击事件
        holder.ivMsgMyLyImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user's own message picture always comes from getLyImg, so no type check is
                // needed.
                ImageView ivMsgImgBig = (ImageView)HDApplication.msgFragmentActivity.findViewById(R.id.ivMsgImgBig);
                String imgPath = "Home/getLyImg?lyImgName=";
                String imageName = msgData.image;

                Glide.with(HDApplication.hdContext)
                        .load(HDApplication.mainActivity.getString(R.string.url) + imgPath + imageName)
                        .into(ivMsgImgBig);
                ivMsgImgBig.setVisibility(View.VISIBLE);
                HDApplication.bottomBar.setVisibility(View.GONE);
            }
        });

        // 给碎片图片添加点击事件
        holder.ivMsgRelateNoteCardImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note card's picture always comes from getNoteImg. msgLz and msgRev are the
                // two types that show this card.
                ImageView ivMsgImgBig = (ImageView)HDApplication.msgFragmentActivity.findViewById(R.id.ivMsgImgBig);
                String imgPath = "Home/getNoteImg?noteImgName=";
                String imageName = msgData.noteImg;

                Glide.with(HDApplication.hdContext)
                        .load(HDApplication.mainActivity.getString(R.string.url) + imgPath + imageName)
                        .into(ivMsgImgBig);
                ivMsgImgBig.setVisibility(View.VISIBLE);
                HDApplication.bottomBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Read from the shared list on every call, matching how onBindViewHolder indexes it.
        return HDApplication.msgsList.size();
    }

    /**
     * Holds the views of one card_of_msg row, looked up once in the constructor, plus the per-row
     * state the click handlers read: the three fold flags, the bound message type and the three
     * picture targets. As an inner class, each holder keeps a reference to its adapter.
     */
    public class MsgViewholder extends RecyclerView.ViewHolder {

        /**
         * Views of the main block, used by every message except a msgLy one the user sent.
         */
        TextView tvMsgDate;
        ImageView ivMsgHisAva;
        TextView tvMsgTip;
        LinearLayout llMsgCardWrapper;
        CardView cvMsgRelateCard;
        TextView tvMsgRelateTxt;
        ImageView ivMsgRelateImg;
        ImageView ivMsgArrow;
        CardView cvMsgRelateNoteCard;
        TextView tvMsgRelateNoteCardTxt;
        ImageView ivMsgRelateNoteCardImg;
        TextView tvMsgRelateTxtBookname;
        TextView tvMsgRelateNoteCardBookname;

        /**
         * llMsgWrapper holds the main block. llMsgSpacePadding, llMsgMyLyWrapper and the four
         * views after them make up the block for the user's own msgLy message, which is shown
         * instead of the main block.
         */
        LinearLayout llMsgWrapper;
        LinearLayout llMsgSpacePadding;
        LinearLayout llMsgMyLyWrapper;
        TextView tvMsgMyLyDate;
        ImageView ivMsgMyLyHisAva;
        TextView tvMsgMyLyTxt;
        ImageView ivMsgMyLyImg;

        /**
         * Fold state of the main text, the note card text and the own-message text; true means the
         * three-line limit is lifted.
         */
        boolean msgRelateTextExpanded;
        boolean msgNoteRelateTextExpanded;
        boolean msgMyLyTxtExpanded;
        /**
         * Type of the message last bound, read by the main picture's click handler.
         */
        int msgType;
        // The picture loads started at the last bind, kept so the next bind can cancel them.
        SimpleTarget<Bitmap> relateImgTarget;
        SimpleTarget<Bitmap> relateNoteCardImgTarget;
        SimpleTarget<Bitmap> myLyImgTarget;

        public MsgViewholder(View itemView) {
            super(itemView);
            // Each view is found by id once here, so binding does no lookups. The casts assume the
            // layout declares these ids with these view types.
            llMsgWrapper = (LinearLayout) itemView.findViewById(R.id.llMsgWrapper);
            tvMsgDate = (TextView) itemView.findViewById(R.id.tvMsgDate);
            ivMsgHisAva = (ImageView) itemView.findViewById(R.id.ivMsgHisAva);
            tvMsgTip = (TextView) itemView.findViewById(R.id.tvMsgTip);
            llMsgCardWrapper = (LinearLayout) itemView.findViewById(R.id.llMsgCardWrapper);
            cvMsgRelateCard = (CardView) itemView.findViewById(R.id.cvMsgRelateCard);
            tvMsgRelateTxt = (TextView) itemView.findViewById(R.id.tvMsgRelateTxt);
            ivMsgRelateImg = (ImageView) itemView.findViewById(R.id.ivMsgRelateImg);
            ivMsgArrow = (ImageView) itemView.findViewById(R.id.ivMsgArrow);
            cvMsgRelateNoteCard = (CardView) itemView.findViewById(R.id.cvMsgRelateNoteCard);
            tvMsgRelateNoteCardTxt = (TextView) itemView.findViewById(R.id.tvMsgRelateNoteCardTxt);
            ivMsgRelateNoteCardImg = (ImageView) itemView.findViewById(R.id.ivMsgRelateNoteCardImg);
            tvMsgRelateTxtBookname = (TextView) itemView.findViewById(R.id.tvMsgRelateTxtBookname);
            tvMsgRelateNoteCardBookname = (TextView) itemView.findViewById(R.id.tvMsgRelateNoteCardBookname);
            llMsgSpacePadding = (LinearLayout) itemView.findViewById(R.id.llMsgSpacePadding);
            llMsgMyLyWrapper = (LinearLayout) itemView.findViewById(R.id.llMsgMyLyWrapper);
            tvMsgMyLyDate = (TextView) itemView.findViewById(R.id.tvMsgMyLyDate);
            ivMsgMyLyHisAva = (ImageView) itemView.findViewById(R.id.ivMsgMyLyHisAva);
            tvMsgMyLyTxt = (TextView) itemView.findViewById(R.id.tvMsgMyLyTxt);
            ivMsgMyLyImg = (ImageView) itemView.findViewById(R.id.ivMsgMyLyImg);
            // All three text views start collapsed. The flags record what the click handlers last
            // set; each bind clears them again.
            msgRelateTextExpanded = false;
            msgNoteRelateTextExpanded = false;
            msgMyLyTxtExpanded = false;
        }
    }
}
