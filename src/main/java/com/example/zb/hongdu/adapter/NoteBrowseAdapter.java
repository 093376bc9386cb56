package com.example.zb.hongdu.adapter;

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
import com.example.zb.hongdu.model.Note;

/**
 * Lists every note of a book from HDApplication.notesForABook, with per-card text expansion.
 */
public class NoteBrowseAdapter extends RecyclerView.Adapter<NoteBrowseAdapter.NoteBrowseViewHolder>{
    @Override
    public NoteBrowseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.card_of_browse_notes,parent,false);
        return new NoteBrowseViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NoteBrowseViewHolder holder, int position) {
        final Note data=HDApplication.notesForABook.get(position);

        // Numbers run downwards, so with 5 notes position 0 shows 5 and position 4 shows 1.
        holder.tvNoteOrder.setText(String.valueOf(HDApplication.notesForABook.size()-position));
        Miscellaneous.setNoteTypeImg(data.type, holder.ivNoteTypeInBrowse);

        holder.tvNoteTextInBrowse.setText(data.text);//博客正文
        // Each bind starts folded, whatever the note this holder showed before was left at.
        holder.textExpanded=false;
        holder.tvNoteTextInBrowse.setMaxLines(3);
        holder.tvNoteTextInBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanded cards show the full text and hide the image; collapsing limits the text
                // to 3 lines and shows the image again, for a note that has one.
                if(holder.textExpanded){
                    holder.tvNoteTextInBrowse.setMaxLines(3);
                    if(data.image!=null&&!data.image.equals("")) {
                        holder.ivNoteImgInBrowse.setVisibility(View.VISIBLE);
                    }
                    holder.textExpanded=false;
                }else{
                    holder.tvNoteTextInBrowse.setMaxLines(Integer.MAX_VALUE);
                    holder.ivNoteImgInBrowse.setVisibility(View.GONE);
                    holder.textExpanded=true;
                }
            }
        });
        // The image and its click handler are set only here; the text-only branch clears the
        // bitmap and keeps the view hidden, so a listener left on a recycled holder can't be hit.
        if(data.image!=null&&!data.image.equals("")) {//博客图片
            Glide.with(HDApplication.hdContext).load(HDApplication.mainActivity.getString(R.string.url)+"Home/getNoteImg?noteImgName="+data.image)
                    .into(holder.ivNoteImgInBrowse);
            holder.ivNoteImgInBrowse.setVisibility(View.VISIBLE);

            holder.ivNoteImgInBrowse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The full-size image view belongs to the room activity and is only made
                    // visible here; hiding it is left to that screen.
                    ImageView ivImgBig=(ImageView)HDApplication.roomFragmentActivity.findViewById(R.id.ivImgBig);
                    Glide.with(HDApplication.hdContext).load(HDApplication.mainActivity.getString(R.string.url)+"Home/getNoteImg?noteImgName="+data.image)
                            .into(ivImgBig);
                    ivImgBig.setVisibility(View.VISIBLE);
                }
            });
        }else{//无图片
            holder.ivNoteImgInBrowse.setImageResource(0);
            holder.ivNoteImgInBrowse.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return HDApplication.notesForABook.size();
    }
    public class NoteBrowseViewHolder extends RecyclerView.ViewHolder{
        public TextView tvNoteOrder;
        public ImageView ivNoteTypeInBrowse;
        public TextView tvNoteTextInBrowse;
        public ImageView ivNoteImgInBrowse;
        /**
         * The expansion flag lives on the holder, not the note; each bind resets it to folded.
         */
        boolean textExpanded;
        public NoteBrowseViewHolder(View itemView) {
            super(itemView);
            tvNoteOrder=(TextView) itemView.findViewById(R.id.tvNoteOrder);
            ivNoteTypeInBrowse=(ImageView) itemView.findViewById(R.id.ivNoteTypeInBrowse);
            tvNoteTextInBrowse=(TextView) itemView.findViewById(R.id.tvNoteTextInBrowse);
            ivNoteImgInBrowse=(ImageView) itemView.findViewById(R.id.ivNoteImgInBrowse);

            textExpanded=false;
        }
    }
}
