package com.bratebex.listen.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.bratebex.listen.model.ShowItem;

import java.util.Objects;

/**
 * List diffing for shows: the same show has the same id; its row is redrawn when any field
 * differs.
 */
public class ShowItemDiffCallback extends DiffUtil.ItemCallback<ShowItem> {

    @Override
    public boolean areItemsTheSame(@NonNull ShowItem oldItem, @NonNull ShowItem newItem) {
        return Objects.equals(oldItem.id, newItem.id);
    }

    @Override
    public boolean areContentsTheSame(@NonNull ShowItem oldItem, @NonNull ShowItem newItem) {
        return oldItem.equals(newItem);
    }
}
