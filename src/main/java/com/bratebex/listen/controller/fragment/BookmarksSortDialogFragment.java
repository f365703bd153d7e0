package com.bratebex.listen.controller.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.R;
import com.bratebex.listen.model.Sort;

/**
 * Asks how to order the listen later list: by date added, date published or expiry.
 */
public class BookmarksSortDialogFragment extends DialogFragment {

    public interface BookmarksSortDialogListener {
        void onSortClick(Sort sort);
    }

    private static final Sort[] SORTS = {Sort.ADDED, Sort.PUBLISHED, Sort.EXPIRY};

    private BookmarksSortDialogListener listener;
    private String title, added, published, expiry;

    public void setBookmarksSortDialogListener(BookmarksSortDialogListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) { this.title = title; }

    public void setAdded(String added) { this.added = added; }

    public void setPublished(String published) { this.published = published; }

    public void setExpiry(String expiry) { this.expiry = expiry; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.ListenDialogTheme)
                .setTitle(title)
                .setItems(new CharSequence[]{added, published, expiry}, (dialog, which) -> {
                    if (listener != null) {
                        listener.onSortClick(SORTS[which]);
                    }
                })
                .create();
    }
}
