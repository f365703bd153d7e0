package com.bratebex.listen.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.bratebex.listen.model.PageItem;

/**
 * List diffing for page rows: a row is the same item, with the same content, when the two page
 * items are equal.
 */
public class PageItemDiffCallback extends DiffUtil.ItemCallback<PageItem> {

    @Override
    public boolean areItemsTheSame(@NonNull PageItem oldItem, @NonNull PageItem newItem) {
        return oldItem.equals(newItem);
    }

    @Override
    public boolean areContentsTheSame(@NonNull PageItem oldItem, @NonNull PageItem newItem) {
        return oldItem.equals(newItem);
    }
}
