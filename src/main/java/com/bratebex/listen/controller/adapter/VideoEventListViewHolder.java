package com.bratebex.listen.controller.adapter;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;

/**
 * A row holding a sideways list of video events; the adapter is set when the row is bound.
 */
public class VideoEventListViewHolder extends RecyclerView.ViewHolder {

    RecyclerView recItems;
    LinearLayoutManager videoEventsLayoutManager;
    VideoEventAdapter videoEventAdapter;

    public VideoEventListViewHolder(View view) {
        super(view);
        recItems = view.findViewById(R.id.recItems);
        videoEventsLayoutManager = new LinearLayoutManager(ListenMainApplication.getInstance());
        videoEventsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    }
}
