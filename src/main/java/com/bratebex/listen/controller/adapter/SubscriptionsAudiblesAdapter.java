/*
 * Lists audible items, dividers and a horizontal subscription filter in one RecyclerView, with the
 * rows diffed through ListAdapter. Each row's view type is the integer value of its PageItemType,
 * which picks both the layout and holder in onCreateViewHolder and the bind path in
 * onBindViewHolder. The owner supplies click listeners through setters, and they are handed to
 * rows at bind time with the clicked item carried in view tags. While attached, audible rows run a
 * one-second handler loop that refreshes the play or pause icon, the premium lock and listening
 * progress. Attach starts the loop and detach stops it.
 */
package com.bratebex.listen.controller.adapter;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.Sort;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.OnDemandProgress;
import com.bratebex.listen.utils.PageItemDiffCallback;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.Collections;
import java.util.List;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

/**
 * Binding reads the listener fields at that moment, so set the listeners before rows are bound. A
 * listener set later only reaches rows bound afterwards.
 */
public class SubscriptionsAudiblesAdapter extends ListAdapter<PageItem, RecyclerView.ViewHolder>
{
    /**
     * Taken once, when the adapter is constructed, and used by every bind.
     */
    private ListenMainApplication app = ListenMainApplication.getInstance();

    // Audible button callback
    private View.OnClickListener audibleButtonListener = null;
    public void setAudibleButtonListener(View.OnClickListener listener)
    {
        this.audibleButtonListener = listener;
    }

    // Play buttoncallback
    private View.OnClickListener playButtonListener = null;
    public void setPlayButtonListener(View.OnClickListener listener)
    {
        this.playButtonListener = listener;
    }

    // Options callback
    private View.OnClickListener optionsButtonListener = null;
    public void setOptionsButtonListener(View.OnClickListener optionsButtonListener) { this.optionsButtonListener = optionsButtonListener; }

    // Subscription 'All' button listener
    private View.OnClickListener subscriptionFilterAllButtonListener = null;
    public void setSubscriptionFilterAllButtonListener(View.OnClickListener subscriptionFilterAllButtonListener) { this.subscriptionFilterAllButtonListener = subscriptionFilterAllButtonListener; }


    public SubscriptionsAudiblesAdapter()
    {
        // The diff callback lets submitList work out which rows changed instead of rebinding the
        // whole list.
        super(new PageItemDiffCallback());
    }


    // CREATE VIEW HOLDER
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;

        // Divider rows get a holder, but onBindViewHolder binds nothing to them.
        if (viewType == PageItemType.AUDIBLE.getValue())
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_audible, parent, false);
            viewHolder = new AudibleViewHolder(view);
        }
        else if (viewType == PageItemType.DIVIDER.getValue())
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audibles_divider, parent, false);
            viewHolder = new AudibleDividerViewHolder(view);
        }
        else if (viewType == PageItemType.SUBSCRIPTION_FILTER.getValue())
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subscription_filter, parent, false);
            // The filter holder builds its nested list in its constructor, so each inflated filter
            // row gets its own adapter.
            viewHolder = new SubscriptionFilterViewHolder(view);
        }

        return viewHolder;
    }


    // BIND VIEW HOLDER
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // getItem reads from the list last passed to submitList.
        PageItem item = getItem(position);

        // Each case casts to the holder that onCreateViewHolder built for the same type value,
        // which getItemViewType keeps consistent. Dividers fall through to default.
        switch (item.type)
        {
            case AUDIBLE:
            {
                AudibleViewHolder audibleViewHolder = (AudibleViewHolder)holder;
                setAudible(audibleViewHolder, item);
            }
            break;

            case SUBSCRIPTION_FILTER:
            {
                SubscriptionFilterViewHolder subscriptionFilterViewHolder = (SubscriptionFilterViewHolder)holder;
                setSubscriptionFilter(subscriptionFilterViewHolder);
            }
            break;

            default:
                break;
        }
    }


    // ATTACH
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
    {
        // Attach and detach are paired: the one-second refresh starts when an audible row enters
        // the window, and its pending callbacks are removed when the row leaves.
        if (holder instanceof AudibleViewHolder)
        {
            AudibleViewHolder audibleViewHolder = (AudibleViewHolder)holder;
            audibleViewHolder.startProgressTimer();
        }
        else if (holder instanceof SubscriptionFilterViewHolder)
        {
            SubscriptionFilterViewHolder subscriptionFilterViewHolder = (SubscriptionFilterViewHolder)holder;
            subscriptionFilterViewHolder.addObserver();
        }
    }


    // DETACH
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
    {
        if (holder instanceof AudibleViewHolder)
        {
            AudibleViewHolder audibleViewHolder = (AudibleViewHolder)holder;
            audibleViewHolder.stopProgressTimer();
        }
        else if (holder instanceof SubscriptionFilterViewHolder)
        {
            SubscriptionFilterViewHolder subscriptionFilterViewHolder = (SubscriptionFilterViewHolder)holder;
            subscriptionFilterViewHolder.deleteObserver();
        }
    }


    // GET ITEM TYPE
    @Override
    public int getItemViewType(int position)
    {
        // Returning the enum's integer value ties each position to the layout chosen in
        // onCreateViewHolder.
        PageItem item = getItem(position);
        return item.type.getValue();
    }


    // AUDIBLE VIEW HOLDER
    public static class AudibleViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Set in startProgressTimer and cleared in stopProgressTimer. updateProgress skips the
         * view refresh while it is null.
         */
        ListenMainApplication app = null;
        RelativeLayout lytRow = null;
        ImageView imgAudible = null;
        View imgPlayBackground = null;
        ImageView imgPlay = null;
        ImageView imgPremium = null;
        TextView txtTitle = null;
        TextView txtShow = null;
        TextView txtInfo = null;
        ProgressBar prgListen = null;
        FrameLayout lytButton = null;
        /**
         * The row's current item, replaced on each bind through setAudible, so the timer reads
         * whichever item is now bound.
         */
        AudibleItem audible = null;
        /**
         * Created on each start and dropped on stop. The progress loop reposts itself on it.
         */
        Handler handler = null;
        /**
         * One runnable instance is reused so that removeCallbacks in stopProgressTimer cancels
         * every pending post of it.
         */
        private Runnable progressTimer = new Runnable()
        {
            @Override
            public void run()
            {
                updateProgress();
            }
        };

        public AudibleViewHolder(View rowView)
        {
            super(rowView);
            // The root of row_generic_audible must be a RelativeLayout for this cast to succeed.
            lytRow = (RelativeLayout)rowView;
            imgAudible = rowView.findViewById(R.id.imgAudible);
            imgPlayBackground = rowView.findViewById(R.id.imgPlayBackground);
            imgPlay = rowView.findViewById(R.id.imgPlay);
            imgPremium = rowView.findViewById(R.id.imgPremium);
            txtTitle = rowView.findViewById(R.id.txtTitle);
            txtShow = rowView.findViewById(R.id.txtShow);
            txtInfo = rowView.findViewById(R.id.txtInfo);
            prgListen = rowView.findViewById(R.id.prgListen);
            lytButton = rowView.findViewById(R.id.lytButton);
        }

        public void setAudible(AudibleItem audible) { this.audible = audible; }

        /**
         * Schedules a tick one second ahead and also refreshes at once, so the row is current as
         * soon as it attaches. It also tints the progress bar with the app colour.
         */
        public void startProgressTimer()
        {
            app = ListenMainApplication.getInstance();
            handler = new Handler();
            handler.postDelayed(progressTimer, 1000);
            prgListen.setProgressTintList(ColorStateList.valueOf(app.getAppColor()));
            updateProgress();
        }

        /**
         * Calls removeCallbacks on the handler that startProgressTimer created, so it depends on a
         * prior start.
         */
        public void stopProgressTimer()
        {
            app = null;
            handler.removeCallbacks(progressTimer);
            handler = null;
        }

        /**
         * Repeats the play and premium logic from setAudible so the icons follow playback changes
         * made after binding. For example, a row switches from play to pause within a second of
         * its audible starting.
         */
        private void updateProgress()
        {
            if (app != null && audible != null)
            {
                // A non-premium user on a premium-only audible sees the premium icon instead of
                // the play controls.
                if (!app.isUserPremium() && audible.isPremiumOnly)
                {
                    imgPlay.setVisibility(View.GONE);
                    imgPlayBackground.setVisibility(View.GONE);
                    imgPremium.setVisibility(View.VISIBLE);
                }
                else
                {
                    imgPlay.setVisibility(View.VISIBLE);
                    imgPlayBackground.setVisibility(View.VISIBLE);
                    imgPremium.setVisibility(View.GONE);

                    if (app.isAudiblePlaying(audible))
                        imgPlay.setImageResource(R.drawable.pause_small);
                    else
                        imgPlay.setImageResource(R.drawable.play_small);
                }

                OnDemandProgress.setOnDemandProgress(txtInfo, prgListen, audible.toAudibleOnDemandItem());
            }

            // Reposting at the end keeps the loop running every 1000 ms until stopProgressTimer
            // removes it.
            handler.postDelayed(progressTimer, 1000);
        }
    }


    // SET AUDIBLE
    private void setAudible(AudibleViewHolder viewHolder, PageItem item)
    {
        // Set audible
        viewHolder.setAudible(item.audible);

        // Set image
        GlideApp.with(app).load(item.audible.getImageUrl()).transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(16))).transition(withCrossFade()).into(viewHolder.imgAudible);

        // Set title
        viewHolder.txtTitle.setText(item.audible.title.trim());

        // Set play button
        viewHolder.imgPlay.setTag(item.audible.toAudibleOnDemandItem());
        // The play and premium icons share playButtonListener and both carry the on-demand item in
        // their tag, so the listener can act on whichever icon is visible.
        viewHolder.imgPlay.setOnClickListener(playButtonListener);

        // Same rule as updateProgress, applied straight away so the row is correct before the
        // first timer tick.
        if (!app.isUserPremium() && item.audible.isPremiumOnly)
        {
            viewHolder.imgPlay.setVisibility(View.GONE);
            viewHolder.imgPlayBackground.setVisibility(View.GONE);
            viewHolder.imgPremium.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.imgPlay.setVisibility(View.VISIBLE);
            viewHolder.imgPlayBackground.setVisibility(View.VISIBLE);
            viewHolder.imgPremium.setVisibility(View.GONE);

            if (app.isAudiblePlaying(item.audible))
                viewHolder.imgPlay.setImageResource(R.drawable.pause_small);
            else
                viewHolder.imgPlay.setImageResource(R.drawable.play_small);
        }

        // Set premium icon
        viewHolder.imgPremium.setTag(item.audible.toAudibleOnDemandItem());
        viewHolder.imgPremium.setOnClickListener(playButtonListener);

        // Set progress
        OnDemandProgress.setOnDemandProgress(viewHolder.txtInfo, viewHolder.prgListen, item.audible.toAudibleOnDemandItem());

        // Set button
        viewHolder.lytButton.setOnClickListener(audibleButtonListener);
        // The #TITLE# placeholder is filled with the untrimmed title, while the on-screen title is
        // trimmed.
        viewHolder.lytButton.setTag(item.audible.toAudibleOnDemandItem());
        String description = app.getLanguageString("access_audibles_audible_button", "access_suffix_button");
        description = description.replace("#TITLE#", item.audible.title);
        viewHolder.lytButton.setContentDescription(description);

        // Set play button content description
        String playButton = app.isAudiblePlaying(item.audible) ? app.getLanguageString("access_audibles_pause_button") : app.getLanguageString("access_audibles_play_button");
        // This description reflects playback state at bind time only. updateProgress changes the
        // icon but not this text.
        playButton = playButton.replace("#TITLE#", item.audible.title);
        viewHolder.imgPlay.setContentDescription(playButton);
    }


    // SUBSCRIPTION FILTER VIEW HOLDER
    public static class SubscriptionFilterViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Each filter row owns its nested horizontal list and adapter, created once in the
         * constructor.
         */
        RecyclerView recItems = null;
        LinearLayoutManager subscriptionFilterLayoutManager = null;
        SubscriptionsFilterAdapter subscriptionFilterAdapter = null;
        TextView btnAll = null;

        public SubscriptionFilterViewHolder(View rowView)
        {
            super(rowView);
            recItems = rowView.findViewById(R.id.recItems);
            btnAll = rowView.findViewById(R.id.btnAll);

            // Create layout manager
            subscriptionFilterLayoutManager = new LinearLayoutManager(ListenMainApplication.getInstance());
            // Horizontal orientation makes the subscribed shows scroll sideways inside the row.
            subscriptionFilterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            // Create adapter
            subscriptionFilterAdapter = new SubscriptionsFilterAdapter();

            // Setup the recycler view
            recItems.setHasFixedSize(false);
            recItems.setLayoutManager(subscriptionFilterLayoutManager);
            recItems.setAdapter(subscriptionFilterAdapter);
        }

        public void addObserver()
        {

        }

        public void deleteObserver()
        {

        }
    }


    // SET SUBSCRIPTIONS FILTER
    private void setSubscriptionFilter(SubscriptionFilterViewHolder viewHolder)
    {
        // Rebuilds the filter row on every bind. Subscribed shows are fetched from
        // SubscriptionsManager, sorted by newest activity, and submitted to the nested adapter, so
        // rebinding picks up subscription changes.
        viewHolder.btnAll.setText(app.getLanguageString("show_subscriptions_all"));
        viewHolder.btnAll.setTextColor(app.getAppColor());
        viewHolder.btnAll.setOnClickListener(subscriptionFilterAllButtonListener);
        viewHolder.btnAll.setContentDescription(app.getLanguageString("access_subscriptions_all_button", "access_suffix_button"));

        // Get a list of the subscribed shows
        List items = SubscriptionsManager.getInstance().getSubscribedShows(false);

        // Sort it
        Collections.sort(items, Sort.NEW_ACTIVITY.getComparator());

        // Add shows to the adapter
        viewHolder.subscriptionFilterAdapter.submitList(items);
    }
}
