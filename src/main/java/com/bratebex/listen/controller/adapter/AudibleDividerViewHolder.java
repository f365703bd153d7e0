package com.bratebex.listen.controller.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A divider or padding row between episodes; it shows no data.
 */
public class AudibleDividerViewHolder extends RecyclerView.ViewHolder {

    public AudibleDividerViewHolder(View view) {
        super(view);
    }
}
