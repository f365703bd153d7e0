/*
 * Builds a scrolling page of mixed rows from a list of PageItem objects, where each item's type
 * value chooses both the layout that is inflated and the method that binds it. getItemViewType
 * returns that value, onCreateViewHolder maps it to a layout and holder class, and
 * onBindViewHolder switches on the same type to cast the holder and fill it from the item's show
 * or video-event data. Each binder copies the current click listener onto its button and tags the
 * button with the item, so listeners must be set before rows bind. Highlighted rows hold a nested
 * horizontal ShowHighlightedAdapter whose scroll offset lives in a static counter shared by all
 * instances, and video event rows start and stop their timers as they attach and detach.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.AudiblesAdapter.TitleViewHolder;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.SpeedLinearLayoutManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class ShowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept exactly as passed in, not copied, so every position and the item count are read
     * straight from the caller's list.
     */
    private ArrayList<PageItem> items;
    /**
     * Application singleton used as the Glide context and as the source of colours, dimensions,
     * premium status and localized strings.
     */
    private ListenMainApplication app;
    /**
     * Shared by show, highlighted and podcast rows, and handed down to every nested highlighted
     * adapter, so one handler serves taps at both levels.
     */
    private View.OnClickListener showButtonListener;
    /**
     * Static, so it is true only until the first highlighted list bound by any ShowAdapter in the
     * process plays the scroll hint, after which every list restores its saved offset instead.
     */
    private static boolean showHighlightedAnim = true;
    private View.OnClickListener signInButtonListener;
    private View.OnClickListener videoEventButtonListener;

    /**
     * Horizontal offset in pixels, static and therefore shared by every highlighted list in every
     * adapter instance; the scroll listener adds to it and a rebind reads it and resets it.
     */
    private static int mScrollX = 0;

    /**
     * Listeners are read only when a row binds, so a listener set after binding reaches only the
     * rows bound afterwards.
     */
    public void setShowButtonListener(View.OnClickListener showButtonListener){
        this.showButtonListener = showButtonListener;
    }

    public void setSignInButtonListener(View.OnClickListener signInButtonListener){
        this.signInButtonListener = signInButtonListener;
    }

    public void setVideoEventButtonListener(View.OnClickListener videoEventButtonListener){
        this.videoEventButtonListener = videoEventButtonListener;
    }

    /**
     * The application singleton is fetched here, so it must already exist when the adapter is
     * constructed.
     */
    public ShowAdapter(ArrayList<PageItem> items){

        this.items = items;
        this.app = ListenMainApplication.getInstance();
    }

    /**
     * The title types share TitleViewHolder and differ only in padding, both podcast types share
     * row_podcast, and both highlighted list types share the list row, so their bind code is
     * shared too.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(viewType == PageItemType.TITLE.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_title, parent, false);
            return new TitleViewHolder(view);
        }else if(viewType == PageItemType.TITLE_LARGE.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_title_no_padding, parent, false);
            return new TitleViewHolder(view);
        }else if(viewType == PageItemType.TITLE_NO_PADDING.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_title_no_bottom_padding, parent, false);
            return new TitleViewHolder(view);
        }else if(viewType == PageItemType.SIGN_IN_BUTTON.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_sign_in, parent, false);
            return new SignInViewHolder(view);
        }else if(viewType == PageItemType.SHOW.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show, parent, false);
            return new ShowViewHolder(view);
        }else if(viewType == PageItemType.SHOW_HIGHLIGHTED.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted, parent, false);
            return new ShowHighlightedViewHolder(view);
        }else if(viewType == PageItemType.SHOW_HIGHLIGHTED_LIST.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_list, parent, false);
            return new ShowHighlightedListViewHolder(view);
        }else if(viewType == PageItemType.PODCAST.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_podcast, parent, false);
            return new PodcastViewHolder(view);
        }else if(viewType == PageItemType.PODCAST_HIGHLIGHTED.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_podcast, parent, false);
            return new PodcastViewHolder(view);
        }else if(viewType == PageItemType.PODCAST_HIGHLIGHTED_LIST.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_list, parent, false);
            return new ShowHighlightedListViewHolder(view);
        }
        else if(viewType == PageItemType.VIDEO_EVENT.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_video_featured_event, parent, false);
            // Reuses HomeAdapter's holder, so the attach and detach hooks below can start and stop
            // its timer.
            return new HomeAdapter.VideoEventViewHolder(view);
        }
        else if(viewType == PageItemType.VIDEO_EVENT_LIST.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_event_list, parent, false);
            return new VideoEventListViewHolder(view);
        }

        return null;
    }

    /**
     * Every cast depends on onCreateViewHolder having built the matching holder for the same type
     * value, so this switch and that if-chain must be changed together when a type is added.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        PageItem item = items.get(position);

        switch (item.type) {

            case TITLE:
            case TITLE_LARGE:
            case TITLE_NO_PADDING:
                setTitle((TitleViewHolder)holder, item);
                break;

            case SIGN_IN_BUTTON:
                setSignInButton((SignInViewHolder)holder, item.title);
                break;

            case SHOW:
                setShow((ShowViewHolder)holder, item);
                break;

            case SHOW_HIGHLIGHTED:
                setShowHighlighted((ShowHighlightedViewHolder)holder, item);
                break;

            case SHOW_HIGHLIGHTED_LIST:
            case PODCAST_HIGHLIGHTED_LIST:
                setShowHighlightedList((ShowHighlightedListViewHolder)holder, item);
                break;

            case PODCAST_HIGHLIGHTED:
            case PODCAST:
                setPodcast((PodcastViewHolder)holder, item);
                break;

            case VIDEO_EVENT_LIST:
                setVideoEventList((VideoEventListViewHolder)holder, item);
                break;

            case VIDEO_EVENT:
                setVideoEvent((HomeAdapter.VideoEventViewHolder)holder, item);
                break;
        }
    }

    /**
     * The enum's int value is used directly as the view type, which is why onCreateViewHolder
     * compares against getValue() for each type.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The timer runs only while a video event row is on screen; onViewDetachedFromWindow stops it
     * again.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {

        if(holder instanceof HomeAdapter.VideoEventViewHolder){
            HomeAdapter.VideoEventViewHolder vH = (HomeAdapter.VideoEventViewHolder)holder;
            vH.startTimer();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if(holder instanceof HomeAdapter.VideoEventViewHolder){
            HomeAdapter.VideoEventViewHolder vH = (HomeAdapter.VideoEventViewHolder)holder;
            vH.stopTimer();
        }
    }

    /**
     * Returns the column stored on the item; this adapter does not read it itself, so it is for
     * callers outside it.
     */
    public int getItemColumn(int position){
        return items.get(position).column;
    }

    private void setTitle(TitleViewHolder holder, PageItem item){
        holder.txtTitle.setText(item.title);
    }


    /**
     * The title must be non-null because it is trimmed before display.
     */
    private void setSignInButton(SignInViewHolder holder, String title){

        holder.lytRow.setCardBackgroundColor(app.getAppBackgroundColor());

        holder.txtTitle.setText(title.trim());

        // The listener goes on the text view rather than on a button, so only taps on the text
        // reach it.
        holder.txtTitle.setOnClickListener(signInButtonListener);
    }

    /**
     * Loads the same image into the front and back views with a cross-fade. When the URL is null
     * neither load runs, so a recycled holder keeps whatever image its previous bind left.
     */
    private void setShow(ShowViewHolder holder, PageItem item){

        String url = item.show.getImageUrl();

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

        holder.txtTitle.setText(item.show.getTitle());
        holder.txtTitle.setShadowLayer(
                app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));
        holder.lytButton.setOnClickListener(showButtonListener);
        // The tag lets the shared listener find which PageItem was tapped.
        holder.lytButton.setTag(item);
        // Using the show title as the transition name lets a shared-element transition match this
        // back image by title.
        holder.imgShowBack.setTransitionName(item.show.getTitle());

        // The badge depends only on the show being premium-only, not on whether the user is
        // premium.
        holder.imgPremium.setVisibility(item.show.isPremiumOnly ? View.VISIBLE : View.GONE);

        // The localized template is expected to contain #SHOW#, which is replaced by the show
        // title; if the token is missing, the label is the template unchanged.
        String access = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", item.show.getTitle());
        holder.lytButton.setContentDescription(access);
    }

    /**
     * Wired like setShow, but with the highlighted image URL, a description whose line limit
     * depends on the title, and premium icons that depend on the user's status.
     */
    private void setShowHighlighted(final ShowHighlightedViewHolder vH, PageItem item){

        String url = item.show.getHighlightedImageUrl();

        if(url != null) {

            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(vH.imgShow);

            GlideApp.with(app)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(vH.imgShowBack);
        }

        vH.txtTitle.setText(item.show.getTitle());
        vH.txtDescription.setText(item.show.getDescription());

        // Give the description fewer lines when the title wraps onto two lines
        vH.txtTitle.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, when getLineCount reflects the wrapped title. A two-line
                // title leaves two description lines, and any other count, such as 1 or 3, leaves
                // three.
                if(vH.txtTitle.getLineCount() == 2){
                    vH.txtDescription.setMaxLines(2);
                }
                else{
                    vH.txtDescription.setMaxLines(3);
                }
            }
        });

        vH.lytButton.setOnClickListener(showButtonListener);
        vH.lytButton.setTag(item);
        vH.imgShowBack.setTransitionName(item.show.getTitle());

        // A premium-only show gets exactly one icon: the title icon for non-premium users and the
        // other icon for premium users. A free show gets neither.
        vH.imgPremiumTitle.setVisibility(item.show.isPremiumOnly && !app.isUserPremium() ? View.VISIBLE : View.GONE);
        vH.imgPremium.setVisibility(item.show.isPremiumOnly && app.isUserPremium() ? View.VISIBLE : View.GONE);

        String access = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", item.show.getTitle());
        vH.lytButton.setContentDescription(access);
    }

    /**
     * The highlighted title fills the text, but the plain title still sets the transition name and
     * accessibility label, and no premium badge is shown.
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
     * Builds a new nested adapter from item.highlightedItems on every bind, but reuses the layout
     * manager that the holder created once.
     */
    private void setShowHighlightedList(final ShowHighlightedListViewHolder vH, PageItem item){

        vH.recItems.setHasFixedSize(true);
        vH.recItems.setNestedScrollingEnabled(false);
        vH.recItems.setLayoutManager(vH.highlightedItemsLayoutManager);
        // Every highlighted list feeds the same static counter through this one listener.
        vH.recItems.setOnScrollListener(mTotalScrollListener);
        vH.showHighlightedAdapter = new ShowHighlightedAdapter(item.highlightedItems);
        vH.showHighlightedAdapter.setShowButtonListener(showButtonListener);
        vH.recItems.setAdapter(vH.showHighlightedAdapter);


        if(showHighlightedAnim) {
            // First bind only: start one item in and scroll back to hint that the list scrolls
            vH.highlightedItemsLayoutManager.scrollToPosition(1);
            showHighlightedAnim = false;

            vH.recItems.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vH.recItems.smoothScrollToPosition(0);
                }
            }, 1000);
        }
        else{
            // Restore the horizontal scroll offset from before the rebind
            vH.recItems.post(new Runnable() {
                @Override
                public void run() {
                    // The counter is read and zeroed before scrolling because scrollBy reports the
                    // movement to onScrolled, which adds it back. For example, a saved value of
                    // 300 is set to 0, then scrollBy(300) reports dx 300 and the counter returns
                    // to 300.
                    int scroll = mScrollX;
                    mScrollX = 0;
                    vH.recItems.scrollBy(scroll, 0);
                }
            });

        }
    }

    /**
     * Like the highlighted list, this builds a new nested adapter on every bind, but it adds no
     * scroll tracking and no hint animation.
     */
    private void setVideoEventList(VideoEventListViewHolder holder, PageItem item){

        holder.recItems.setHasFixedSize(true);
        holder.recItems.setNestedScrollingEnabled(false);
        holder.recItems.setLayoutManager(holder.videoEventsLayoutManager);
        holder.videoEventAdapter = new VideoOdEventAdapter(item.videoEventItems);
        holder.videoEventAdapter.setEventButtonListener(videoEventButtonListener);
        holder.recItems.setAdapter(holder.videoEventAdapter);
    }

    /**
     * The heading is refreshed through VideoManager, and the card colour comes from the event's
     * highlight colour.
     */
    private void setVideoEvent(HomeAdapter.VideoEventViewHolder holder, PageItem item){

        VideoManager.getInstance().updateHeading(holder.lytHeading, item.videoEventItem);

        GlideApp.with(app)
                .load(item.videoEventItem.getImageHeroSmallUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imgEvent);

        holder.txtEventTitle.setText(item.videoEventItem.getTitle());

        holder.setItem(item.videoEventItem);
        holder.update();
        holder.carButton.setCardBackgroundColor(item.videoEventItem.getHighlightColor());
        holder.lytButton.setOnClickListener(videoEventButtonListener);
        // The tag is the event object itself, unlike show rows, whose tag is the whole PageItem,
        // so the video listener receives the event directly.
        holder.lytButton.setTag(item.videoEventItem);
    }

    // Tracks the total horizontal scroll of the highlighted list, never below zero
    private RecyclerView.OnScrollListener mTotalScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            mScrollX += dx;

            if(mScrollX < 0)
                mScrollX = 0;
        }
    };

    /**
     * The root view is cast to CardView so that setSignInButton can colour the whole row.
     */
    public static class SignInViewHolder extends RecyclerView.ViewHolder{

        CardView lytRow;
        TextView txtTitle;
        FrameLayout lytButton;

        public SignInViewHolder(View view) {
            super(view);

            lytRow = (CardView) view;
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) view.findViewById(R.id.lytButton);
        }
    }

    /**
     * The row_show root must be a CardView for this cast to succeed.
     */
    public static class ShowViewHolder extends RecyclerView.ViewHolder {

        CardView lytRow;
        ImageView imgShowBack;
        ImageView imgShow;
        ImageView imgPremium;
        TextView txtTitle;
        FrameLayout lytButton;

        public ShowViewHolder(View view) {
            super(view);

            lytRow = (CardView) view;

            imgShowBack = (ImageView) view.findViewById(R.id.imgShowBack);
            imgShow = (ImageView) view.findViewById(R.id.imgShow);
            imgPremium = (ImageView) view.findViewById(R.id.imgPremium);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) view.findViewById(R.id.lytButton);
        }
    }

    /**
     * The root is kept as a plain View, so the highlighted layout's root may be any view type.
     */
    public static class ShowHighlightedViewHolder extends RecyclerView.ViewHolder {

        View lytRow;
        ImageView imgShowBack;
        ImageView imgShow;
        ImageView imgPremium;
        ImageView imgPremiumTitle;
        TextView txtTitle;
        TextView txtDescription;
        FrameLayout lytButton;

        public ShowHighlightedViewHolder(View view) {
            super(view);

            lytRow = view;

            imgShowBack = (ImageView) view.findViewById(R.id.imgShowBack);
            imgShow = (ImageView) view.findViewById(R.id.imgShow);
            imgPremium = (ImageView) view.findViewById(R.id.imgPremium);
            imgPremiumTitle = (ImageView) view.findViewById(R.id.imgPremiumTitle);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtDescription = (TextView) view.findViewById(R.id.txtDescription);
            lytButton = (FrameLayout) view.findViewById(R.id.lytButton);
        }
    }

    /**
     * The row_podcast root must be a CardView, and both podcast types use this holder.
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

    /**
     * The horizontal layout manager is created once per holder with the application as context, so
     * it survives rebinds; the nested adapter field is replaced on each bind.
     */
    public static class ShowHighlightedListViewHolder extends RecyclerView.ViewHolder{

        RecyclerView recItems;
        ShowHighlightedAdapter showHighlightedAdapter;
        SpeedLinearLayoutManager highlightedItemsLayoutManager;

        public ShowHighlightedListViewHolder(View view) {
            super(view);

            recItems = (RecyclerView) view.findViewById(R.id.recItems);

            highlightedItemsLayoutManager = new SpeedLinearLayoutManager(ListenMainApplication.getInstance());
            highlightedItemsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
    }
}
