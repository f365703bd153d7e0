/*
 * Builds the rows of a show page in a RecyclerView: each PageItem's type becomes an int view type,
 * which picks the layout and holder in onCreateViewHolder and the binding method in
 * onBindViewHolder. Click handling is delegated to listeners injected through the setters. Each
 * bind copies the current listener reference onto its views, so listeners should be set before the
 * list is shown. Audible rows keep refreshing themselves: attaching one to the window starts a
 * one-second Handler loop in its holder that redraws play state and listening progress, and
 * detaching it stops that loop.
 */
package com.bratebex.listen.controller.adapter;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.OnDemandProgress;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class AudiblesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so changes the caller makes to this list show up here; the
     * adapter must then be notified so positions match getItemCount.
     */
    private ArrayList<PageItem> items;
    /**
     * Handed to each SeasonsAdapter built in setSeasonsTab so it can mark the selected season; a
     * new value only shows once the seasons tab row is bound again.
     */
    private int currentSeason = 0;
    /**
     * When true, audible titles get the podcast episode number as a prefix, e.g. episode 3 titled
     * "Intro" is shown as "3. Intro".
     */
    private boolean showEpisodeNumbers = false;
    private View.OnClickListener audibleButtonListener;
    private View.OnClickListener seasonSelectedListener;
    private View.OnClickListener playButtonListener;
    private View.OnClickListener optionsButtonListener;
    private View.OnClickListener signInButtonListener;
    private View.OnClickListener shareShowButtonListener;
    private View.OnClickListener loadMoreButtonListener;
    private View.OnClickListener subscriptionButtonListener;
    /**
     * Replaced on every bind of a seasons tab row, so only the adapter of the most recent bind is
     * kept here.
     */
    private SeasonsAdapter seasonsAdapter;
    private LinearLayoutManager seasonsLayoutManager;
    private ListenMainApplication app;
    private boolean showShow = false;

    public void setAudibleButtonListener(View.OnClickListener audibleButtonListener) {
        this.audibleButtonListener = audibleButtonListener;
    }

    public void setSeasonButtonListener(View.OnClickListener seasonSelectedListener) {
        this.seasonSelectedListener = seasonSelectedListener;
    }

    public void setPlayButtonListener(View.OnClickListener playButtonListener) {
        this.playButtonListener = playButtonListener;
    }

    public void setOptionsButtonListener(View.OnClickListener optionsButtonListener) {
        this.optionsButtonListener = optionsButtonListener;
    }

    public void setSignInButtonListener(View.OnClickListener signInButtonListener) {
        this.signInButtonListener = signInButtonListener;
    }

    public void setShareButtonListener(View.OnClickListener shareShowButtonListener) {
        this.shareShowButtonListener = shareShowButtonListener;
    }

    public void setLoadMoreButtonListener(View.OnClickListener loadMoreButtonListener) {
        this.loadMoreButtonListener = loadMoreButtonListener;
    }

    public void setSubscriptionButtonListener(View.OnClickListener subscriptionButtonListener) {
        this.subscriptionButtonListener = subscriptionButtonListener;
    }

    /**
     * Only stores the value; no row is rebound, so callers must notify the adapter for the tab to
     * change.
     */
    public void setCurrentSeason(int currentSeason) {
        this.currentSeason = currentSeason;
    }

    public void setShowEpisodeNumbers(boolean showEpisodeNumbers) {
        this.showEpisodeNumbers = showEpisodeNumbers;
    }

    public AudiblesAdapter(ArrayList<PageItem> items) {
        this.items = items;
        app = ListenMainApplication.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The chain compares against PageItemType int values, so it must agree with
        // getItemViewType. Sign-in and load-more share ButtonViewHolder, and both title variants
        // share TitleViewHolder while inflating different layouts.
        if (viewType == PageItemType.IMAGE.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_image, parent, false);
            return new ImageViewHolder(view);
        } else if (viewType == PageItemType.DESCRIPTION.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_description, parent, false);
            return new DescriptionViewHolder(view);
        } else if (viewType == PageItemType.SIGN_IN_BUTTON.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_sign_in, parent, false);
            return new ButtonViewHolder(view);
        } else if (viewType == PageItemType.SEASONS_TAB.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_season_tab, parent, false);
            return new SeasonsTabViewHolder(view);
        } else if (viewType == PageItemType.AUDIBLE.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_audible, parent, false);
            return new AudibleViewHolder(view);
        } else if (viewType == PageItemType.TITLE.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_title, parent, false);
            return new TitleViewHolder(view);
        } else if (viewType == PageItemType.TITLE_NO_PADDING.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_title_no_padding, parent, false);
            return new TitleViewHolder(view);
        } else if (viewType == PageItemType.DIVIDER.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_padding_16dp, parent, false);
            return new DividerViewHolder(view);
        } else if (viewType == PageItemType.LOAD_MORE_BUTTON.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_load_more, parent, false);
            return new ButtonViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageItem item = items.get(position);

        // Each cast relies on onCreateViewHolder having built the matching holder for the same
        // type. DIVIDER rows match no case and get nothing bound.
        switch (item.type) {
            case IMAGE: {
                setImage((ImageViewHolder) holder, item);
                break;
            }
            case DESCRIPTION: {
                setDescription((DescriptionViewHolder) holder, item);
                break;
            }
            case SIGN_IN_BUTTON: {
                setSignInButton((ButtonViewHolder) holder, item.title);
                break;
            }
            case SEASONS_TAB: {
                setSeasonsTab((SeasonsTabViewHolder) holder, item);
                break;
            }
            case TITLE:
            case TITLE_NO_PADDING: {
                setTitle((TitleViewHolder) holder, item.title);
                break;
            }
            case AUDIBLE: {
                setAudible((AudibleViewHolder) holder, item);
                break;
            }
            case LOAD_MORE_BUTTON: {
                setLoadMoreButton((ButtonViewHolder) holder, item.title);
                break;
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Polling runs only while a row is on screen; starting here and stopping in
        // onViewDetachedFromWindow keeps at most one loop alive per attached audible row.
        if (holder instanceof AudibleViewHolder) {
            ((AudibleViewHolder) holder).startProgressTimer();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AudibleViewHolder) {
            ((AudibleViewHolder) holder).stopProgressTimer();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The enum's int value is used as the RecyclerView view type, so rows of the same
        // PageItemType reuse each other's recycled holders.
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setImage(ImageViewHolder holder, PageItem item) {
        String imageUrl = item.show.getImageUrl();
        // Only values starting with "http" start a Glide load; for null or other values no load is
        // made and the image view is left as it was.
        if (imageUrl != null && imageUrl.startsWith("http")) {
            GlideApp.with(app).load(item.show.getImageUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgShow);
        }

        // The premium badge follows the show's premium-only flag, whatever the user's own premium
        // status is.
        holder.imgPremium.setVisibility(item.show.isPremiumOnly ? View.VISIBLE : View.GONE);

        holder.imgShow.setContentDescription(item.show.title);
    }

    private void setSignInButton(ButtonViewHolder holder, String title) {
        // The card takes the app's background colour each time it is bound, so the colour is read
        // from the app at bind time.
        holder.lytRow.setCardBackgroundColor(app.getAppBackgroundColor());
        holder.txtTitle.setText(title.trim());
        holder.txtTitle.setOnClickListener(signInButtonListener);
    }

    private void setSeasonsTab(SeasonsTabViewHolder holder, PageItem item) {
        Log.d("AUD setSeasonsTab()");

        // This runs on every bind, so the nested horizontal list gets a fresh layout manager and
        // adapter each time. Nested scrolling is turned off so that vertical drags go to the outer
        // list.
        holder.recSeasons.setHasFixedSize(false);
        holder.recSeasons.setNestedScrollingEnabled(false);
        seasonsLayoutManager = new LinearLayoutManager(app);
        seasonsLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        holder.recSeasons.setLayoutManager(seasonsLayoutManager);
        // The season click listener is passed into the child adapter at this point, so
        // setSeasonButtonListener has to be called before this row binds or the child gets null.
        seasonsAdapter = new SeasonsAdapter(item.seasonNumbers, seasonSelectedListener);
        seasonsAdapter.setCurrentSeason(currentSeason);
        holder.recSeasons.setAdapter(seasonsAdapter);
    }

    private void setDescription(DescriptionViewHolder holder, PageItem item) {
        holder.btnShare.setOnClickListener(shareShowButtonListener);
        holder.btnShare.setContentDescription(app.getLanguageString("access_share", "access_suffix_button"));

        // Subscriptions
        if (app.isLoginEnabled()) {
            // The subscription block appears only when login is enabled. Exactly one of its two
            // buttons is visible, depending on whether SubscriptionsManager already holds the
            // show.
            holder.lytSubscription.setVisibility(View.VISIBLE);

            holder.txtSubscribe.setText(app.getLanguageString("show_subscribe"));
            holder.txtSubscribed.setText(app.getLanguageString("show_subscribed"));

            if (SubscriptionsManager.getInstance().hasSubscription(item.show)) {
                holder.btnSubscribed.setOnClickListener(subscriptionButtonListener);
                holder.btnSubscribed.setVisibility(View.VISIBLE);
                // The show is stored as the tag so the shared subscriptionButtonListener can tell
                // which show was tapped. Both buttons use that one listener.
                holder.btnSubscribed.setTag(item.show);
                holder.btnSubscribed.setContentDescription(app.getLanguageString("access_unsubscribe_button", "access_suffix_button"));

                holder.btnSubscribe.setVisibility(View.GONE);
            }
            else {
                holder.btnSubscribe.setOnClickListener(subscriptionButtonListener);
                holder.btnSubscribe.setVisibility(View.VISIBLE);
                holder.btnSubscribe.setTag(item.show);
                // Tints the button background with the app colour; SRC_IN keeps the drawable's
                // shape and replaces its colour.
                holder.btnSubscribe.getBackground().setColorFilter(app.getAppColor(), PorterDuff.Mode.SRC_IN);
                holder.btnSubscribe.setContentDescription(app.getLanguageString("access_subscribe_button", "access_suffix_button"));

                holder.btnSubscribed.setVisibility(View.GONE);
            }
        }
        else {
            holder.lytSubscription.setVisibility(View.GONE);
        }

        holder.txtShowDescription.setText(item.show.getDescription());
    }

    private void setTitle(TitleViewHolder holder, String title) {
        holder.txtTitle.setText(title.trim());
    }

    private void setAudible(AudibleViewHolder holder, PageItem item) {
        // The item is stored in the holder first, so its progress loop redraws this audible and
        // not the one the recycled holder showed before.
        holder.setAudible(item.audible);

        // In this list the per-audible image is always hidden.
        holder.imgAudible.setVisibility(View.GONE);

        if (showEpisodeNumbers) {
            // Only the title is trimmed; the number is concatenated as it is, e.g. 12 and " Outro
            // " give "12. Outro".
            holder.txtTitle.setText(item.audible.podcastEpisode.podcastEpisodeNumber + ". " + item.audible.title.trim());
        }
        else {
            holder.txtTitle.setText(item.audible.title.trim());
        }

        // The play button carries the on-demand item as its tag so the shared playButtonListener
        // knows what to play.
        holder.imgPlay.setTag(item.audible.toAudibleOnDemandItem());
        holder.imgPlay.setOnClickListener(playButtonListener);

        Log.d("STATE " + item.audible.title + ": " + app.isAudiblePlaying(item.audible));

        // A non-premium user sees the premium badge in place of the play button for premium-only
        // audibles. updateProgress repeats the same check every second, so both places have to
        // change together.
        if (!app.isUserPremium() && item.audible.isPremiumOnly) {
            holder.imgPlay.setVisibility(View.GONE);
            holder.imgPlayBackground.setVisibility(View.GONE);
            holder.imgPremium.setVisibility(View.VISIBLE);
        }
        else {
            holder.imgPlay.setVisibility(View.VISIBLE);
            holder.imgPlayBackground.setVisibility(View.VISIBLE);
            holder.imgPremium.setVisibility(View.GONE);

            if (app.isAudiblePlaying(item.audible)) {
                holder.imgPlay.setImageResource(R.drawable.pause_small);
            }
            else {
                holder.imgPlay.setImageResource(R.drawable.play_small);
            }
        }

        // The badge gets the same tag and listener as the play button, so tapping it reaches the
        // same handler.
        holder.imgPremium.setTag(item.audible.toAudibleOnDemandItem());
        holder.imgPremium.setOnClickListener(playButtonListener);

        // Draws progress right away, so the row does not wait a second for the timer's first run.
        OnDemandProgress.setOnDemandProgress(holder.txtInfo, holder.prgListen, item.audible.toAudibleOnDemandItem());

        holder.lytButton.setOnClickListener(audibleButtonListener);
        holder.lytButton.setTag(item.audible.toAudibleOnDemandItem());

        // "#TITLE#" in the localized label is replaced with the untrimmed title.
        String contentDescription = app.getLanguageString("access_audibles_audible_button", "access_suffix_button").replace("#TITLE#", item.audible.title);
        holder.lytButton.setContentDescription(contentDescription);

        // The play or pause label comes from the play state at bind time. updateProgress later
        // swaps the icon but does not touch these labels.
        if (app.isAudiblePlaying(item.audible)) {
            contentDescription = app.getLanguageString("access_audibles_pause_button").replace("#TITLE#", item.audible.title);
            holder.imgPlay.setContentDescription(contentDescription);
            holder.imgPremium.setContentDescription(contentDescription);
        }
        else {
            contentDescription = app.getLanguageString("access_audibles_play_button").replace("#TITLE#", item.audible.title);
            holder.imgPlay.setContentDescription(contentDescription);
            holder.imgPremium.setContentDescription(contentDescription);
        }
    }

    private void setLoadMoreButton(ButtonViewHolder holder, String title) {
        holder.lytRow.setCardBackgroundColor(app.getAppBackgroundColor());
        holder.txtTitle.setText(title.trim());
        holder.txtTitle.setOnClickListener(loadMoreButtonListener);
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView imgShow;
        ImageView imgPremium;

        public ImageViewHolder(View view) {
            super(view);
            imgShow = view.findViewById(R.id.imgShow);
            imgPremium = view.findViewById(R.id.imgPremium);
        }
    }

    public static class DescriptionViewHolder extends RecyclerView.ViewHolder {

        FrameLayout btnShare;
        FrameLayout lytSubscription;
        RelativeLayout btnSubscribe;
        RelativeLayout btnSubscribed;
        TextView txtSubscribe;
        TextView txtSubscribed;
        TextView txtShowDescription;

        public DescriptionViewHolder(View view) {
            super(view);
            btnShare = view.findViewById(R.id.btnShare);
            lytSubscription = view.findViewById(R.id.lytSubscription);
            btnSubscribe = view.findViewById(R.id.btnSubscribe);
            btnSubscribed = view.findViewById(R.id.btnSubscribed);
            txtSubscribe = view.findViewById(R.id.txtSubscribe);
            txtSubscribed = view.findViewById(R.id.txtSubscribed);
            txtShowDescription = view.findViewById(R.id.txtShowDescription);
        }
    }

    public static class ButtonViewHolder extends RecyclerView.ViewHolder {

        FrameLayout lytButton;
        CardView lytRow;
        TextView txtTitle;

        public ButtonViewHolder(View view) {
            super(view);
            // The inflated root itself must be a CardView, or this cast throws a
            // ClassCastException. Both the sign-in and the load-more layouts rely on it.
            lytRow = (CardView) view;
            txtTitle = view.findViewById(R.id.txtTitle);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }

    public static class SeasonsTabViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recSeasons;

        public SeasonsTabViewHolder(View view) {
            super(view);
            recSeasons = view.findViewById(R.id.recSeasons);
        }
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView txtTitle;

        public TitleViewHolder(View view) {
            super(view);
            txtTitle = view.findViewById(R.id.txtTitle);
        }
    }

    /**
     * Views of one audible row, plus the bound AudibleItem and a self-rescheduling Runnable that
     * refreshes the row while it is attached.
     */
    public static class AudibleViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout lytRow;
        ImageView imgAudible;
        View imgPlayBackground;
        ImageView imgPlay;
        ImageView imgPremium;
        TextView txtTitle;
        TextView txtShow;
        TextView txtInfo;
        ProgressBar prgListen;
        FrameLayout lytButton;
        /**
         * Non-null only between startProgressTimer and stopProgressTimer; updateProgress skips all
         * drawing while it is null.
         */
        ListenMainApplication app = null;
        AudibleItem audible = null;

        public void setAudible(AudibleItem audible) {
            this.audible = audible;
        }

        public AudibleViewHolder(View view) {
            super(view);
            lytRow = (RelativeLayout) view;
            imgAudible = view.findViewById(R.id.imgAudible);
            imgPlayBackground = view.findViewById(R.id.imgPlayBackground);
            imgPlay = view.findViewById(R.id.imgPlay);
            imgPremium = view.findViewById(R.id.imgPremium);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtShow = view.findViewById(R.id.txtShow);
            txtInfo = view.findViewById(R.id.txtInfo);
            prgListen = view.findViewById(R.id.prgListen);
            lytButton = view.findViewById(R.id.lytButton);
        }

        /**
         * A new Handler is created on each start and cleared on stop; every run of progressTimer
         * posts itself to it again.
         */
        Handler handler = null;
        private Runnable progressTimer = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };

        /**
         * Posts a run for one second later and then calls updateProgress at once, which queues
         * another run one second out as well. removeCallbacks in stopProgressTimer removes every
         * queued post of this Runnable, however many there are.
         */
        public void startProgressTimer() {
            app = ListenMainApplication.getInstance();
            // The no-argument Handler binds to the calling thread's Looper, so this must run on
            // the UI thread, as RecyclerView attach callbacks do.
            handler = new Handler();
            handler.postDelayed(progressTimer, 1000);
            prgListen.setProgressTintList(ColorStateList.valueOf(app.getAppColor()));
            updateProgress();
        }

        /**
         * Must follow startProgressTimer, because handler is used here without a null check.
         */
        public void stopProgressTimer() {
            app = null;
            handler.removeCallbacks(progressTimer);
            handler = null;
        }

        // Refreshes play state and progress, then schedules itself again
        private void updateProgress() {
            // Without the app reference or a bound audible nothing is drawn, but the loop still
            // reschedules below.
            if (app != null && audible != null) {
                if (!app.isUserPremium() && audible.isPremiumOnly) {
                    imgPlay.setVisibility(View.GONE);
                    imgPlayBackground.setVisibility(View.GONE);
                    imgPremium.setVisibility(View.VISIBLE);
                }
                else {
                    imgPlay.setVisibility(View.VISIBLE);
                    imgPlayBackground.setVisibility(View.VISIBLE);
                    imgPremium.setVisibility(View.GONE);

                    if (app.isAudiblePlaying(audible)) {
                        imgPlay.setImageResource(R.drawable.pause_small);
                    } else {
                        imgPlay.setImageResource(R.drawable.play_small);
                    }
                }

                OnDemandProgress.setOnDemandProgress(txtInfo, prgListen, audible.toAudibleOnDemandItem());
            }

            // Reschedules every time, so the loop ends only when stopProgressTimer removes the
            // callbacks.
            handler.postDelayed(progressTimer, 1000);
        }
    }

    public static class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(View view) {
            super(view);
        }
    }
}
