/*
 * Fills the horizontal strip nested inside ShowAdapter's highlighted list rows. Each PageItem's
 * type value chooses one of three small layouts: a highlighted show, a podcast, or a divider that
 * binds nothing. Show and podcast rows load the highlighted image into front and back views, show
 * the highlighted title, and attach the listener from setShowButtonListener with the PageItem as
 * tag. Because the listener is read at bind time, ShowAdapter sets it before attaching this
 * adapter.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class ShowHighlightedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is used as passed; positions and count are read straight from it.
     */
    private ArrayList<PageItem> items;
    private ListenMainApplication app;
    private View.OnClickListener showButtonListener;

    /**
     * Must be called before rows bind, because each bind copies the current value onto its button.
     */
    public void setShowButtonListener(View.OnClickListener showButtonListener){
        this.showButtonListener = showButtonListener;
    }

    public ShowHighlightedAdapter(ArrayList<PageItem> items){

        this.items = items;
        this.app = ListenMainApplication.getInstance();
    }

    /**
     * These holder names refer to this class's own nested types, not ShowAdapter's types of the
     * same names, which expect different views.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(viewType == PageItemType.SHOW_HIGHLIGHTED.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_small, parent, false);
            return new ShowHighlightedViewHolder(view);
        }else if(viewType == PageItemType.PODCAST_HIGHLIGHTED.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_podcast_small, parent, false);
            return new PodcastViewHolder(view);
        }else if(viewType == PageItemType.SHOW_HIGHLIGHTED_DIVIDER.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_divider, parent, false);
            return new DividerViewHolder(view);
        }

        return null;
    }

    /**
     * Divider rows match no case, so they stay exactly as inflated.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        PageItem item = items.get(position);

        switch (item.type) {

            case SHOW_HIGHLIGHTED:
                setShowHighlighted((ShowHighlightedViewHolder)holder, item);
                break;

            case PODCAST_HIGHLIGHTED:
                setPodcast((PodcastViewHolder)holder, item);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The enum's int value is the view type that onCreateViewHolder compares against.
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Unlike ShowAdapter's version, this shows the highlighted title and has no description,
     * premium icons or line-count adjustment. A null image URL skips both loads.
     */
    private void setShowHighlighted(ShowHighlightedViewHolder holder, PageItem item){

        String url = item.show.getHighlightedImageUrl();

        if(url != null) {

            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgShow);

            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgShowBack);
        }

        holder.txtTitle.setText(item.show.getHighlightedTitle());
        holder.lytButton.setOnClickListener(showButtonListener);
        holder.lytButton.setTag(item);
        // The transition name uses the plain title, even though the visible text is the
        // highlighted title.
        holder.imgShowBack.setTransitionName(item.show.getTitle());

        // The accessibility label replaces #SHOW# in the localized template with the plain title.
        String access = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", item.show.getTitle());
        holder.lytButton.setContentDescription(access);
    }

    /**
     * Binds exactly as setShowHighlighted does; only the holder class and its layout differ.
     */
    private void setPodcast(PodcastViewHolder holder, PageItem item){

        String url = item.show.getHighlightedImageUrl();

        if(url != null) {

            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgShow);

            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgShowBack);
        }

        holder.txtTitle.setText(item.show.getHighlightedTitle());
        holder.lytButton.setOnClickListener(showButtonListener);
        holder.lytButton.setTag(item);
        holder.imgShowBack.setTransitionName(item.show.getTitle());

        String access = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", item.show.getTitle());
        holder.lytButton.setContentDescription(access);
    }

    /**
     * Holds no views, because divider rows only take up space in the strip.
     */
    public static class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(View view) {
            super(view);
        }
    }

    /**
     * The row_show_highlighted_small root must be a LinearLayout for this cast to succeed.
     */
    public static class ShowHighlightedViewHolder extends RecyclerView.ViewHolder {

        LinearLayout lytRow;
        ImageView imgShowBack;
        ImageView imgShow;
        TextView txtTitle;
        FrameLayout lytButton;

        public ShowHighlightedViewHolder(View view) {
            super(view);

            lytRow = (LinearLayout) view;

            imgShowBack = (ImageView) view.findViewById(R.id.imgShowBack);
            imgShow = (ImageView) view.findViewById(R.id.imgShow);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) view.findViewById(R.id.lytButton);
        }
    }

    /**
     * The row_podcast_small root must be a CardView for this cast to succeed.
     */
    public static class PodcastViewHolder extends RecyclerView.ViewHolder {

        CardView lytRow;
        ImageView imgShowBack;
        ImageView imgShow;
        TextView txtTitle;
        FrameLayout lytButton;

        public PodcastViewHolder(View view) {
            super(view);

            lytRow = (CardView) view;

            imgShowBack = (ImageView) view.findViewById(R.id.imgShowBack);
            imgShow = (ImageView) view.findViewById(R.id.imgShow);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) view.findViewById(R.id.lytButton);
        }
    }
}
