/*
 * Lists saved recordings with an icon, a name, a formatted timestamp and a play or pause button,
 * and reports taps back through AudioResult as row positions. The list is the caller's ArrayList,
 * read by index on each bind, so a reported position indexes into that same list. Each Holder
 * keeps the callback and sends both of its buttons to one click handler.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallanex.changevoice.vocalrecorder.musicforfun.free.R;
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.item.ItemList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.Holder> {
    private ArrayList<ItemList> arr;
    private AudioResult audioResult;

    public ListAdapter(ArrayList<ItemList> arr, AudioResult audioResult) {
        this.arr = arr;
        this.audioResult = audioResult;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false), audioResult);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ItemList item = arr.get(position);
        holder.im.setImageResource(item.getImage());
        holder.tvName.setText(item.getName());
        // getDate is passed to Date(long), so it is read as milliseconds since the epoch and shown
        // in the device's default time zone and locale. A new formatter is built on every bind.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        holder.tvDate.setText(simpleDateFormat.format(new Date(item.getDate())));
        // As with the effect rows, the play or pause icon follows isPlay only when the row is
        // rebound.
        if (item.isPlay()) {
            holder.imPlay.setImageResource(R.drawable.ic_pause);
        } else {
            holder.imPlay.setImageResource(R.drawable.ic_play);
        }
    }

    @Override
    public int getItemCount() {
        return arr.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView im;
        private ImageView imPlay;
        private AudioResult audioResult;
        private TextView tvName, tvDate;

        Holder(@NonNull View itemView, AudioResult audioResult) {
            super(itemView);
            this.audioResult = audioResult;
            im = itemView.findViewById(R.id.im_item);
            imPlay = itemView.findViewById(R.id.im_play);
            imPlay.setOnClickListener(this);
            itemView.findViewById(R.id.im_more).setOnClickListener(this);
            tvName = itemView.findViewById(R.id.tv_name);
            tvDate = itemView.findViewById(R.id.tv_date);
        }

        @Override
        public void onClick(View v) {
            // Only im_play and im_more are registered with this listener, so any id other than
            // im_play means the more button.
            if (v.getId() == R.id.im_play) {
                audioResult.onPlay(getLayoutPosition());
            } else {
                audioResult.onMore(getLayoutPosition());
            }
        }
    }

    public interface AudioResult {
        void onPlay(int p);

        void onMore(int p);
    }
}
