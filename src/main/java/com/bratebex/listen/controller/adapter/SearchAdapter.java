/*
 * Renders a mixed search result list in a RecyclerView: section titles, on-demand audibles,
 * stations, shows, "load more" buttons and spacer rows. Lists arrive through ListAdapter
 * submissions diffed by PageItemDiffCallback, and each PageItem's type picks the view type, the
 * inflated layout and the bind routine. The host injects click listeners through the setters;
 * binding attaches them and stores the bound model or search type as the view tag so a listener
 * can tell which item was tapped. Station rows start a one-second polling loop when attached to
 * the window and stop it on detach. The adapter keeps the RecyclerView reference while attached so
 * it can scroll back to the top after each list change.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.AudiblesAdapter.TitleViewHolder;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.search.SearchType;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.PageItemDiffCallback;
import com.bratebex.listen.utils.OnDemandProgress;
import com.bratebex.listen.view.GlideCircleTransformation;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.player.StreamingApplication;

import java.util.List;

public class SearchAdapter extends ListAdapter<PageItem, RecyclerView.ViewHolder> {

    private static final String TAG = "SearchAdapter";
    /**
     * Captured once at construction; Glide loads below use the application as their context, so
     * they follow the application's lifecycle rather than an activity's.
     */
    private ListenMainApplication app = ListenMainApplication.getInstance();
    /**
     * Listeners are read only at bind time, so they must be set before rows bind; a listener set
     * later reaches only rows bound afterwards.
     */
    private View.OnClickListener audibleButtonListener;
    private View.OnClickListener playButtonListener;
    private View.OnClickListener stationButtonListener;
    private View.OnClickListener showButtonListener;
    private View.OnClickListener loadMoreButtonListener;

    /**
     * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView.
     */
    private RecyclerView recItems;

    public SearchAdapter() {
        super(new PageItemDiffCallback());
    }

    public void setAudibleButtonListener(View.OnClickListener audibleButtonListener) {
        this.audibleButtonListener = audibleButtonListener;
    }

    public void setPlayButtonListener(View.OnClickListener playButtonListener) {
        this.playButtonListener = playButtonListener;
    }

    public void setStationButtonListener(View.OnClickListener stationButtonListener) {
        this.stationButtonListener = stationButtonListener;
    }

    public void setShowButtonListener(View.OnClickListener showButtonListener) {
        this.showButtonListener = showButtonListener;
    }

    public void setLoadMoreButtonListener(View.OnClickListener loadMoreButtonListener) {
        this.loadMoreButtonListener = loadMoreButtonListener;
    }

    @Override
    public void onCurrentListChanged(@NonNull List<PageItem> previousList, @NonNull List<PageItem> currentList) {
        // With no RecyclerView attached there is nothing to scroll.
        if (recItems == null) {
            return;
        }
        // After each new list, waits one second and smooth-scrolls back to position 0; the inner
        // null check is needed because the adapter may be detached during the delay.
        recItems.postDelayed(() -> {
            if (recItems != null) {
                recItems.getLayoutManager().smoothScrollToPosition(recItems, new RecyclerView.State(), 0);
            }
        }, 1000);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType values come from getItemViewType, so each branch must match a PageItemType
        // value one to one.
        if (viewType == PageItemType.TITLE.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_title, parent, false);
            return new TitleViewHolder(v);
        }
        else if (viewType == PageItemType.AUDIBLE.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_audible, parent, false);
            return new AudibleViewHolder(v);
        }
        else if (viewType == PageItemType.STATION.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_station, parent, false);
            return new StationViewHolder(v);
        }
        else if (viewType == PageItemType.SHOW.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_show, parent, false);
            // Show rows reuse ShowAdapter's holder, whose views are bound by setShowHighlighted
            // below.
            return new ShowAdapter.ShowHighlightedViewHolder(v);
        }
        else if (viewType == PageItemType.LOAD_MORE_BUTTON.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_more_results, parent, false);
            return new ButtonViewHolder(v);
        }
        else if (viewType == PageItemType.DIVIDER.getValue()) {
            // DIVIDER and LARGE_DIVIDER share one holder type and differ only in the padding
            // layout, 16dp versus 24dp; neither is bound in onBindViewHolder.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_padding_16dp, parent, false);
            return new AudibleDividerViewHolder(v);
        }
        else if (viewType == PageItemType.LARGE_DIVIDER.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_padding_24dp, parent, false);
            return new AudibleDividerViewHolder(v);
        }
        // Types without a branch here fall through to null, so every type that appears in a
        // submitted list needs a branch above.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        PageItem item = getItem(position);

        // Each cast relies on onCreateViewHolder having built the matching holder for the same
        // type; divider types have no case and stay as inflated.
        switch (item.type) {

            case TITLE:
                setTitle((TitleViewHolder)holder, item);
                break;

            case AUDIBLE:
                setAudible((AudibleViewHolder)holder, item);
                break;

            case STATION:
                ((StationViewHolder)holder).setStation(item, stationButtonListener);
                break;

            case SHOW:
                setShowHighlighted((ShowAdapter.ShowHighlightedViewHolder)holder, item);
                break;

            case LOAD_MORE_BUTTON:
                // The search type travels with the row so the load-more listener knows which
                // result section to extend.
                setLoadMoreButton((ButtonViewHolder)holder, item.title, item.searchType);
                break;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Timers run only while a row is on screen; the matching stop in onViewDetachedFromWindow
        // removes pending callbacks for rows that scroll away.
        if (holder instanceof AudibleViewHolder) {
            ((AudibleViewHolder)holder).startProgressTimer();
        }
        if (holder instanceof StationViewHolder) {
            ((StationViewHolder)holder).startProgressTimer();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof AudibleViewHolder) {
            ((AudibleViewHolder)holder).stopProgressTimer();
        }
        if (holder instanceof StationViewHolder) {
            ((StationViewHolder)holder).stopProgressTimer();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recItems = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recItems = null;
    }

    @Override
    public int getItemViewType(int position) {
        // The same int drives both onCreateViewHolder and the bind dispatch.
        return getItem(position).type.getValue();
    }

    //region Setters

    private void setTitle(TitleViewHolder holder, PageItem item) {
        holder.txtTitle.setText(item.title);
    }

    private void setShowHighlighted(ShowAdapter.ShowHighlightedViewHolder holder, PageItem item) {

        String highlightUrl = item.show.getHighlightedImageUrl();
        if (highlightUrl != null) {
            GlideApp.with(app)
                    .load(highlightUrl)
                    .transform(new CircleCrop())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgShow);
        }

        holder.txtTitle.setText(item.show.getTitle());

        // Any count other than 1 uses the plural, e.g. 0 gives "0 episodes" style text and 1 uses
        // the singular string.
        if (item.show.numAudibles != 1) {
            holder.txtDescription.setText(item.show.numAudibles + " " + app.getLanguageString("episodes_plural"));
        }
        else {
            holder.txtDescription.setText(item.show.numAudibles + " " + app.getLanguageString("episode_singular"));
        }

        // Show either 2 or 3 lines of the description, depending on how many lines the title takes up
        holder.txtTitle.post(new Runnable() {
            public void run() {
                // Posting defers the check until after layout, when getLineCount reflects the
                // wrapped title; a two-line title leaves room for 2 description lines, any other
                // count allows 3.
                if (holder.txtTitle.getLineCount() == 2) {
                    holder.txtDescription.setMaxLines(2);
                } else {
                    holder.txtDescription.setMaxLines(3);
                }
            }
        });

        holder.lytButton.setOnClickListener(showButtonListener);
        holder.lytButton.setTag(item);

        // For premium-only shows exactly one badge appears: the title badge for non-premium users,
        // the plain badge for premium users; free shows show neither.
        holder.imgPremiumTitle.setVisibility(!item.show.isPremiumOnly || app.isUserPremium() ? View.GONE : View.VISIBLE);
        holder.imgPremium.setVisibility(!item.show.isPremiumOnly || !app.isUserPremium() ? View.GONE : View.VISIBLE);

        // The localized template's #SHOW# placeholder is replaced with the show title for screen
        // readers.
        String contentDescription = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", item.show.getTitle());
        holder.lytButton.setContentDescription(contentDescription);
    }

    private void setAudible(AudibleViewHolder holder, PageItem item) {

        AudibleOnDemandItem audible = item.onDemand;

        // Image
        GlideApp.with(app)
                .load(audible.imageUrl)
                .transform(new CircleCrop())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imgAudible);

        // Title
        holder.txtTitle.setText(audible.title.trim());

        // Following code sets text, progress bar and progress timer
        holder.setAudible(audible);

        // Play image
        holder.imgPlay.setTag(audible);
        holder.imgPlay.setOnClickListener(playButtonListener);

        // Play controls appear when the user is premium or the audible is free; otherwise the
        // premium badge replaces them, and the icon reads pause only while the app reports this
        // audible as playing.
        if (app.isUserPremium() || !audible.isPremiumOnly) {
            holder.imgPlay.setVisibility(View.VISIBLE);
            holder.imgPlayBackground.setVisibility(View.VISIBLE);
            holder.imgPremium.setVisibility(View.GONE);

            if (app.isAudiblePlaying(audible)) {
                holder.imgPlay.setImageResource(R.drawable.pause_small);
            }
            else {
                holder.imgPlay.setImageResource(R.drawable.play_small);
            }
        }
        else {
            holder.imgPlay.setVisibility(View.GONE);
            holder.imgPlayBackground.setVisibility(View.GONE);
            holder.imgPremium.setVisibility(View.VISIBLE);
        }

        holder.imgPremium.setTag(audible);
        // The badge shares the play listener and the same audible tag, so a tap on either view
        // reaches one handler with the same item.
        holder.imgPremium.setOnClickListener(playButtonListener);

        // Set the image and text as greyscale is this audible is now expired
        ColorMatrix matrix = new ColorMatrix();
        // Expired audibles get grey 777 text, saturation 0 (full greyscale), an empty progress bar
        // and no row click; the listener, tag and description are cleared so a recycled row does
        // not keep the previous item's action.
        if (audible.isExpired()) {
            int titleColor = app.getResources().getColor(R.color.grey_777);
            holder.txtTitle.setTextColor(titleColor);
            holder.txtInfo.setTextColor(titleColor);
            matrix.setSaturation(0);
            holder.prgListen.setProgress(0);
            holder.lytButton.setOnClickListener(null);
            holder.lytButton.setTag(null);
            holder.lytButton.setContentDescription(null);
        }
        else {
            // Both branches set every colour, listener and tag, because a recycled holder may
            // still carry the other state; saturation 1 gives an identity matrix, removing earlier
            // greyscale.
            int titleColor = app.getResources().getColor(R.color.grey_555);
            holder.txtTitle.setTextColor(titleColor);
            holder.txtInfo.setTextColor(titleColor);
            matrix.setSaturation(1);

            // Set the progress bar and text
            OnDemandProgress.setOnDemandProgress(holder.txtInfo, holder.prgListen, audible);

            // On click
            holder.lytButton.setOnClickListener(audibleButtonListener);
            holder.lytButton.setTag(audible);

            // Content description / a11y
            String contentDescription = app.getLanguageString("access_audibles_audible_button", "access_suffix_button").replace("#TITLE#", audible.title);
            holder.lytButton.setContentDescription(contentDescription);
        }

        // The filter is applied in both cases so a row that was greyed for an expired item shows
        // full colour when rebound to a live one.
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        holder.imgAudible.setColorFilter(filter);
    }

    private void setLoadMoreButton(ButtonViewHolder viewHolder, String text, SearchType searchType) {

        // Set the background color
        viewHolder.lytRow.setCardBackgroundColor(app.getAppBackgroundColor());

        // Title text
        viewHolder.txtTitle.setText(text.trim());
        // The click target is the title text, not lytButton; text must be non-null since it is
        // trimmed.
        viewHolder.txtTitle.setOnClickListener(loadMoreButtonListener);
        // The listener reads this tag to learn which search type to load more of.
        viewHolder.txtTitle.setTag(searchType); // Store the Tag so we know the search type to update
    }

    //endregion

    public static class ButtonViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        FrameLayout lytButton;
        CardView lytRow;

        public ButtonViewHolder(View view) {
            super(view);
            // The row layout's root must be a CardView, or this cast throws ClassCastException.
            lytRow = (CardView)view;
            txtTitle = view.findViewById(R.id.txtTitle);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }

    /**
     * Binds a station row and, between startProgressTimer and stopProgressTimer, re-checks
     * playback every second to switch the play icon between play and stop and to show play
     * controls or the premium badge. handler and app are set when the timer starts and cleared
     * when it stops, so updateProgress needs a started timer.
     */
    public class StationViewHolder extends RecyclerView.ViewHolder {

        View lytRow;
        ImageView imgStation;
        ImageView imgPremiumTitle;
        ImageView imgPlay;
        View imgPlayBackground;
        ImageView imgPremium;
        TextView txtStationName;
        FrameLayout lytButton;

        ListenMainApplication app;

        /**
         * Stays null until setStation; while null, updateProgress changes nothing and does not
         * reschedule, which ends the loop.
         */
        StationListItem stationListItem = null;

        Handler handler = null;

        public StationViewHolder(View view) {
            super(view);
            lytRow = view;
            imgPremiumTitle = view.findViewById(R.id.imgPremiumTitle);
            imgStation = view.findViewById(R.id.imgStation);
            imgPlay = view.findViewById(R.id.imgPlay);
            imgPlayBackground = view.findViewById(R.id.imgPlayBackground);
            imgPremium = view.findViewById(R.id.imgPremium);
            txtStationName = view.findViewById(R.id.txtStationName);
            lytButton = view.findViewById(R.id.lytButton);
            app = ListenMainApplication.getInstance();
        }

        public void setStation(PageItem item, View.OnClickListener listenRowButtonListener) {

            Log.d(TAG, "setStation()");
            stationListItem = item.station;
            // Re-read on every bind because stopProgressTimer sets app to null.
            app = ListenMainApplication.getInstance();

            // If the application instance is unavailable the row is left as it was.
            if (app != null) {

                Log.d(TAG, "app: " + app);
                Log.d(TAG, "imgStation: " + imgStation);
                Log.d(TAG, "imgUrl: " + app.getStationListenBarLogoUrl(item.station.stationCode));
                // Any exception from building the Glide request is swallowed, so the row still
                // gets its name and listeners.
                try {
                    GlideApp.with(app)
                            .load(app.getStationListenBarLogoUrl(item.station.stationCode))
                            .transform(new GlideCircleTransformation())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imgStation);
                }
                catch (Exception ex) {
                }

                txtStationName.setText(item.station.getName());

                // The crown shows for premium stations, or for premium users when premiumEnabled
                // is 1; premium users see the gold crown, others the crown with title.
                if (item.station.isPremium() || (app.isUserPremium() && item.station.premiumEnabled == 1)) {
                    imgPremiumTitle.setVisibility(View.VISIBLE);
                    imgPremiumTitle.setImageResource(app.isUserPremium() ? R.drawable.crown_gold : R.drawable.crown_and_title);
                }
                else {
                    imgPremiumTitle.setVisibility(View.GONE);
                }

                // Row and play button share one listener and the same station tag, so either tap
                // reaches the handler with the station; the content description goes on lytButton.
                lytRow.setOnClickListener(listenRowButtonListener);
                lytRow.setHapticFeedbackEnabled(true);
                lytRow.setTag(item.station);
                imgPlay.setOnClickListener(listenRowButtonListener);
                imgPlay.setHapticFeedbackEnabled(true);
                imgPlay.setTag(item.station);

                String contentDescription = app.getLanguageString("access_home_station_button", "access_suffix_button").replace("#STATION#", item.station.stationName);
                lytButton.setContentDescription(contentDescription);
            }
        }

        /**
         * The Handler is bound to the calling thread's Looper, the main thread when called from
         * onViewAttachedToWindow; one tick is scheduled for a second later and the row is also
         * refreshed at once.
         */
        public void startProgressTimer() {

            Log.d(TAG, "startProgressTimer()");
            app = ListenMainApplication.getInstance();
            handler = new Handler();
            handler.postDelayed(progressTimer, 1000);
            updateProgress();
        }

        /**
         * Must follow startProgressTimer, since handler is dereferenced; removeCallbacks drops
         * every pending post of progressTimer before the references are cleared.
         */
        public void stopProgressTimer() {

            Log.d(TAG, "stopProgressTimer()");
            app = null;
            handler.removeCallbacks(progressTimer);
            handler = null;
        }

        /**
         * A single Runnable instance, so removeCallbacks in stopProgressTimer can match every post
         * of it.
         */
        private Runnable progressTimer = () -> updateProgress();

        private void updateProgress() {

            if (stationListItem != null) {
                // Mirrors the premium rule in setAudible: play controls for premium users or free
                // stations, otherwise the badge.
                if (app.isUserPremium() || !stationListItem.isPremium()) {
                    imgPlay.setVisibility(View.VISIBLE);
                    imgPlayBackground.setVisibility(View.VISIBLE);
                    imgPremium.setVisibility(View.GONE);
                }
                else {
                    imgPlay.setVisibility(View.GONE);
                    imgPlayBackground.setVisibility(View.GONE);
                    imgPremium.setVisibility(View.VISIBLE);
                }

                // The stop icon appears only when the app's current station has a "name" attribute
                // equal to this station's name and the stream is PLAYING; every other case shows
                // play.
                if (app.currentStation != null && app.currentStation.getRootAttribute("name").equals(stationListItem.stationName)) {
                    if (app.getCurrentStreamingState() == StreamingApplication.PlayerState.PLAYING)
                        imgPlay.setImageResource(R.drawable.stop_small);
                    else
                        imgPlay.setImageResource(R.drawable.play_small);
                } else {
                    imgPlay.setImageResource(R.drawable.play_small);
                }

                // Reschedules itself, so the loop repeats each second until stopProgressTimer
                // removes the pending callback.
                handler.postDelayed(progressTimer, 1000);
            }
        }
    }
}
