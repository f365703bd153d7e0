package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.PageItemDiffCallback;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * The episodes of a My list page (continue listening, or listen later with its sort row). A row
 * carries its AudibleOnDemandItem as tag; a swiped row is taken off its list.
 */
public class MyListAdapter extends ListAdapter<PageItem, RecyclerView.ViewHolder> {

    private final ListenMainApplication app = ListenMainApplication.getInstance();
    private View.OnClickListener audibleButtonListener;
    private View.OnClickListener playButtonListener;
    private View.OnClickListener optionsButtonListener;
    private View.OnClickListener sortButtonListener;
    private boolean bookmarks = false;

    public MyListAdapter() {
        super(new PageItemDiffCallback());
    }

    public void setAudibleButtonListener(View.OnClickListener listener) { audibleButtonListener = listener; }

    public void setPlayButtonListener(View.OnClickListener listener) { playButtonListener = listener; }

    public void setOptionsButtonListener(View.OnClickListener listener) { optionsButtonListener = listener; }

    public void setSortButtonListener(View.OnClickListener listener) { sortButtonListener = listener; }

    /**
     * True for the listen later list, false for continue listening.
     */
    public void setBookmarks(boolean bookmarks) { this.bookmarks = bookmarks; }

    /**
     * Whether a row can be swiped away: episodes can, the sort row cannot.
     */
    public boolean isDeletable(int position) {
        return position >= 0 && position < getItemCount() && getItem(position).type == PageItemType.ON_DEMAND;
    }

    /**
     * Takes the row's episode off the list it shows.
     */
    public void deleteItem(int position) {
        AudibleOnDemandItem audible = getItem(position).onDemand;
        if (bookmarks)
            BookmarkManager.getInstance().deleteBookmarkAudible(audible.id);
        else
            ListeningManager.getInstance().deleteAudible(audible.id);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type.getValue();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == PageItemType.SORT.getValue()) {
            return new SortViewHolder(inflater.inflate(R.layout.row_my_list_sort, parent, false));
        }
        return new SubscriptionsAudiblesAdapter.AudibleViewHolder(inflater.inflate(R.layout.row_generic_audible, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PageItem item = getItem(position);
        if (item.type == PageItemType.SORT) {
            SortViewHolder sortHolder = (SortViewHolder) holder;
            sortHolder.txtTitle.setText(app.getLanguageString("sort_title"));
            sortHolder.btnSort.setText(item.title);
            sortHolder.btnSort.setOnClickListener(sortButtonListener);
            return;
        }

        SubscriptionsAudiblesAdapter.AudibleViewHolder audibleHolder = (SubscriptionsAudiblesAdapter.AudibleViewHolder) holder;
        AudibleOnDemandItem audible = item.onDemand;

        if (audible.imageUrl != null) {
            GlideApp.with(app).load(audible.imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(audibleHolder.imgAudible);
        }
        audibleHolder.txtTitle.setText(audible.title);
        audibleHolder.txtShow.setText(audible.getShow());
        audibleHolder.txtShow.setVisibility(audible.getShow() != null ? View.VISIBLE : View.GONE);
        audibleHolder.txtInfo.setText(audible.getInfo());

        boolean locked = !app.isUserPremium() && audible.isPremiumOnly;
        audibleHolder.imgPlay.setVisibility(locked ? View.GONE : View.VISIBLE);
        audibleHolder.imgPlayBackground.setVisibility(locked ? View.GONE : View.VISIBLE);
        audibleHolder.imgPremium.setVisibility(locked ? View.VISIBLE : View.GONE);
        audibleHolder.imgPlay.setImageResource(app.isAudiblePlaying(audible) ? R.drawable.pause_small : R.drawable.play_small);
        audibleHolder.imgPlay.setTag(audible);
        audibleHolder.imgPlay.setOnClickListener(playButtonListener);
        audibleHolder.imgPremium.setTag(audible);
        audibleHolder.imgPremium.setOnClickListener(playButtonListener);
        audibleHolder.lytButton.setTag(audible);
        audibleHolder.lytButton.setOnClickListener(audibleButtonListener != null ? audibleButtonListener : optionsButtonListener);
        audibleHolder.lytButton.setContentDescription(app.getLanguageString("access_audibles_audible_button", "access_suffix_button").replace("#TITLE#", audible.title));
    }

    public static class SortViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle, btnSort;

        public SortViewHolder(View view) {
            super(view);
            txtTitle = view.findViewById(R.id.txtTitle);
            btnSort = view.findViewById(R.id.btnSort);
        }
    }
}
