/*
 * Shows one row per voice effect, each with an icon, a name and a play or pause button, and
 * forwards row taps to a caller-supplied ActionResult. The adapter holds the caller's own list, so
 * a change to that list shows up only after the caller notifies the adapter. Each Holder listens
 * to its play and save buttons and reports the row's layout position. The caller uses that
 * position as an index into the same list.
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
import com.gallanex.changevoice.vocalrecorder.musicforfun.free.item.ItemAction;

import java.util.ArrayList;

public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.Holder> {
    private ActionResult actionResult;
    private ArrayList<ItemAction> arr;

    public ActionAdapter(ArrayList<ItemAction> arr, ActionResult actionResult) {
        this.actionResult = actionResult;
        this.arr = arr;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action, parent, false), actionResult);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ItemAction itemAction = arr.get(position);
        holder.im.setImageResource(itemAction.getImage());
        holder.tv.setText(itemAction.getName());
        // The icon reflects isPlay only at bind time, so after the flag is toggled the row has to
        // be rebound before the icon switches between pause and play.
        if (itemAction.isPlay()) {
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
        ActionResult actionResult;
        ImageView im, imPlay;
        TextView tv;

        Holder(@NonNull View itemView, ActionResult actionResult) {
            super(itemView);
            this.actionResult = actionResult;
            im = itemView.findViewById(R.id.im_item);
            tv = itemView.findViewById(R.id.tv_item);
            imPlay = itemView.findViewById(R.id.im_play);
            imPlay.setOnClickListener(this);
            itemView.findViewById(R.id.im_save).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only the play and save views get this listener, so these two cases cover every
            // click. The position is read at click time rather than stored at bind time.
            switch (v.getId()) {
                case R.id.im_play:
                    actionResult.onPlay(getLayoutPosition());
                    break;
                case R.id.im_save:
                    actionResult.onSave(getLayoutPosition());
                    break;
            }
        }
    }

    public interface ActionResult {
        void onPlay(int position);

        void onSave(int position);
    }
}
