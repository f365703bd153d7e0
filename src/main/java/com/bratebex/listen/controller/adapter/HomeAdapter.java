/*
 * Feeds a vertical home-page RecyclerView from a list of PageItem rows: each row's type picks a
 * layout and holder, and the holder is filled from the item plus app-wide state such as the
 * current station and language strings. Click handling comes from listeners the host sets through
 * the setters; the adapter attaches them to row views, often with the bound model in the view tag,
 * or hands them to child adapters. Some rows nest their own horizontal RecyclerViews with child
 * adapters, and featured video rows refresh their status on a 10 second Handler loop while
 * attached to the window. The host can ask for partial refreshes (stations only, the
 * continue-listening row, advancing the promo carousel), which reach on-screen holders through the
 * RecyclerView captured on attach.
 */
package com.bratebex.listen.controller.adapter;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.PremiumInfoItem;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.CirclePagerIndicatorDecoration;
import com.bratebex.listen.view.SpeedLinearLayoutManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.ArrayList;

/**
 * Adapter for a mixed list where the int view type is PageItemType.getValue(), so
 * onCreateViewHolder and onBindViewHolder must agree on the mapping from type to holder class or
 * the casts in onBindViewHolder fail.
 */
@SuppressWarnings({"CanBeFinal", "WeakerAccess", "FieldCanBeLocal"})
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //*********************************************************************************
    // - PROMO LIST CALLBACK
    //*********************************************************************************

    public interface PromoListListener {
        /**
         * Called by the shared scroll listener each time a scroll that began with a user drag
         * comes to rest in a nested promo or highlighted-shows list; scrolls started from code do
         * not trigger it.
         */
        void onChange();
    }

    //*********************************************************************************
    // - PROPERTIES
    //*********************************************************************************

    // Max continue listening items to display on the homepage of all the audibles
    private int MAX_CONTINUE_LISTENING_ITEMS = 4;

    // Application singleton used for language strings, current-station data, resources and as the
    // Glide and ad-view context.
    private ListenMainApplication app;

    // The list passed to the constructor is kept as is, not copied, so a caller that changes it
    // must then call one of the notify methods before the RecyclerView reads positions again.
    private ArrayList<PageItem> items;

    // Click listeners below are read at bind time, so a listener set after a row is bound only
    // reaches that row on its next bind; the continue-listening ones are read once when its holder
    // is constructed.
    private View.OnClickListener moreStationsButtonListener;
    private View.OnClickListener stationButtonListener;
    private View.OnClickListener messageStationButtonListener;
    private View.OnClickListener playlistButtonListener;
    private View.OnClickListener showsButtonListener;
    private View.OnClickListener promoGenericButtonListener;
    private View.OnClickListener promoTopCloseButtonListener;
    private View.OnClickListener promoAudioButtonListener;
    private View.OnClickListener promoPremiunButtonListener;
    private View.OnClickListener showButtonListener;
    private View.OnClickListener videoEventButtonListener;
    private View.OnClickListener audibleButtonListener;
    private View.OnClickListener playButtonListener;
    private View.OnClickListener viewAllButtonListener;
    private View.OnClickListener stationMoreButtonListener;

    public void setMoreStationsButtonListener(View.OnClickListener moreStationsButtonListener) {
        this.moreStationsButtonListener = moreStationsButtonListener;
    }

    public void setStationButtonListener(View.OnClickListener stationButtonListener) {
        this.stationButtonListener = stationButtonListener;
    }

    public void setMessageStationButtonListener(View.OnClickListener messageStationButtonListener) {
        this.messageStationButtonListener = messageStationButtonListener;
    }

    public void setPlaylistButtonListener(View.OnClickListener playlistButtonListener) {
        this.playlistButtonListener = playlistButtonListener;
    }

    public void setPromoGenericButtonListener(View.OnClickListener promoGenericButtonListener) {
        this.promoGenericButtonListener = promoGenericButtonListener;
    }

    public void setPromoAudioButtonListener(View.OnClickListener promoAudioButtonListener) {
        this.promoAudioButtonListener = promoAudioButtonListener;
    }

    public void setPromoTopCloseButtonListener(View.OnClickListener promoTopCloseButtonListener) {
        this.promoTopCloseButtonListener = promoTopCloseButtonListener;
    }

    public void setPromoPremiumButtonListener(View.OnClickListener promoPremiunButtonListener) {
        this.promoPremiunButtonListener = promoPremiunButtonListener;
    }

    public void setShowButtonListener(View.OnClickListener showButtonListener) {
        this.showButtonListener = showButtonListener;
    }

    public void setShowsButtonListener(View.OnClickListener showsButtonListener) {
        this.showsButtonListener = showsButtonListener;
    }

    private PromoListListener promoListListener;

    public void setPromoListListener(PromoListListener promoListListener) {
        this.promoListListener = promoListListener;
    }

    public void setAudibleButtonListener(View.OnClickListener audibleButtonListener) {
        this.audibleButtonListener = audibleButtonListener;
    }

    public void setPlayButtonListener(View.OnClickListener playButtonListener) {
        this.playButtonListener = playButtonListener;
    }

    public void setViewAllButtonListener(View.OnClickListener viewAllButtonListener) {
        this.viewAllButtonListener = viewAllButtonListener;
    }

    public void setStationMoreListener(View.OnClickListener stationMoreButtonListener) {
        this.stationMoreButtonListener = stationMoreButtonListener;
    }

    // RecyclerView this adapter is attached to, or null when detached;
    // notifyContinueListeningChanged and notifyPromoListChanged look holders up through it.
    private RecyclerView recItems = null;
    private AdSize adSize = AdSize.FLUID;
    //*********************************************************************************
    // - CONSTRUCTOR
    //*********************************************************************************

    public HomeAdapter(ArrayList<PageItem> items) {
        // Stores the list reference and caches the application singleton used by every bind
        // method.
        super();
        this.items = items;
        app = ListenMainApplication.getInstance();
    }

    public void setVideoEventButtonListener(View.OnClickListener videoEventButtonListener) {
        this.videoEventButtonListener = videoEventButtonListener;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    // Captures the host RecyclerView so the notify methods can find the holder currently shown at
    // a given adapter position.
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recItems = recyclerView;
    }

    // Drops the reference on detach; after this, the notify methods that use recItems need the
    // adapter to be attached again.
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recItems = null;
    }

    //*********************************************************************************
    // - VIEW HOLDER
    //*********************************************************************************

    public static class ListenLiveViewHolder extends RecyclerView.ViewHolder {
        // OUTLETS
        RelativeLayout lytRow;
        /**
         * Used by both TITLE and TITLE_NO_PADDING rows; the two types share this holder but
         * inflate different layouts.
         */
        TextView txtTitle;
        Button btnMoreStations;

        /**
         * The row root must be a RelativeLayout, as it is cast directly.
         */
        public ListenLiveViewHolder(View view) {
            super(view);
            lytRow = (RelativeLayout) view;
            txtTitle = view.findViewById(R.id.txtTitle);
            btnMoreStations = view.findViewById(R.id.btnMoreStations);
        }
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        // OUTLETS
        RelativeLayout lytRow;
        TextView txtTitle;

        public TitleViewHolder(View view) {
            super(view);
            lytRow = (RelativeLayout) view;
            txtTitle = view.findViewById(R.id.txtTitle);
        }
    }

    // Shared by MESSAGE_STATION, PLAYLIST and SHOWS rows; each bind method sets the card colour,
    // the text and a different click listener on lytButton.
    public static class InfoButtonViewHolder extends RecyclerView.ViewHolder {
        // OUTLETS
        CardView lytRow;
        TextView txtTitle;
        FrameLayout lytButton;

        public InfoButtonViewHolder(View view) {
            super(view);
            lytRow = (CardView) view;
            txtTitle = view.findViewById(R.id.txtTitle);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }

    // Holds a banner container; the ad view inside it is created in setAd, and the container stays
    // hidden until the ad listener reports a loaded ad.
    public class AdViewHolder extends RecyclerView.ViewHolder {
        // OUTLETS
        public FrameLayout lytAd;
        /**
         * Ad unit id last loaded into this holder; setAd compares it with the item's title to
         * decide whether a recycled holder can keep its existing ad view.
         */
        public String adUnitId;

        public AdViewHolder(View view) {
            super(view);
            lytAd = (FrameLayout) view;
        }

        // LISTENERS
        public AdListener adListener = new AdListener() {
            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            // Hides the whole container on failure so an empty slot takes no space in the list.
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                com.renvolia.framework.utils.Log.d("AD onAdFailedToLoad()");
                lytAd.setVisibility(View.GONE);
            }

            // Shows the container only once content has arrived, as setAd hides it before each new
            // load.
            @Override
            public void onAdLoaded() {
                com.renvolia.framework.utils.Log.d("AD onAdLoaded()");
                lytAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        };
    }

    // Holder for PROMO_GENERIC cards: a background image, a type icon, a premium badge, title and
    // info text with a shadow, and a single tap target.
    public static class PromoViewHolder extends RecyclerView.ViewHolder {
        // OUTLETS
        CardView lytRow;
        ImageView imgPromo;
        ImageView imgType;
        ImageView imgPremium;
        TextView txtTitle;
        TextView txtInfo;
        TextView txtButton;
        FrameLayout lytButton;

        public PromoViewHolder(View view) {
            super(view);
            lytRow = (CardView) view;
            imgPromo = view.findViewById(R.id.imgPromo);
            imgType = view.findViewById(R.id.imgType);
            imgPremium = view.findViewById(R.id.imgPremium);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtInfo = view.findViewById(R.id.txtInfo);
            txtButton = view.findViewById(R.id.txtButton);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }

    // Holder for a single PROMO_TOP card; it has a close button, but setPromoTop binds only the
    // image, badge and main tap target.
    public static class PromoTopViewHolder extends RecyclerView.ViewHolder {
        // OUTLETS
        ConstraintLayout lytRow;
        ImageButton btnClose;
        ImageView imgPremium;
        ImageView imgPromo;
        FrameLayout lytButton;

        public PromoTopViewHolder(View view) {
            super(view);
            lytRow = (ConstraintLayout) view;
            btnClose = view.findViewById(R.id.btnClose);
            imgPremium = view.findViewById(R.id.imgPremium);
            imgPromo = view.findViewById(R.id.imgPromo);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }

    // Holder for the paged promo carousel; the layout manager, snap helper and indicator
    // decoration are made once per holder, while the child adapter is replaced on every bind.
    public static class PromoTopListViewHolder extends RecyclerView.ViewHolder {
        // OUTLETS
        RecyclerView recItems;

        // PROPERTIES
        public LinearLayoutManager promoTopLayoutManager;
        /**
         * Draws the page dots; its item count is updated in setPromoTopList so the number of dots
         * matches the carousel.
         */
        public CirclePagerIndicatorDecoration decoration;
        public PromoTopAdapter promoTopAdapter;

        public PromoTopListViewHolder(View view) {
            super(view);

            recItems = view.findViewById(R.id.recItems);

            // The layout manager is created here but only assigned to the RecyclerView in
            // setPromoTopList.
            promoTopLayoutManager = new SpeedLinearLayoutManager(ListenMainApplication.getInstance(), 100);
            promoTopLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            // A PagerSnapHelper makes each fling or drag settle on exactly one card, which
            // notifyPromoListChanged relies on when it advances by one position.
            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recItems);

            // Dots use the app colour and white, read once at holder creation, so a later change
            // of app colour reaches only holders created afterwards.
            decoration = new CirclePagerIndicatorDecoration(ListenMainApplication.getInstance().getAppColor(), ListenMainApplication.getInstance().getResources().getColor(R.color.white));
            recItems.addItemDecoration(decoration);
        }
    }

    // Holder for PROMO_AUDIO cards, which carry two action buttons plus the whole-card tap target,
    // each told apart by an index tag.
    public static class PromoAudioViewHolder extends RecyclerView.ViewHolder {
        // OUTLETS
        CardView lytRow;
        ImageView imgPromo;
        ImageView imgType;
        ImageView imgPremium;
        TextView txtTitle;
        TextView txtInfo;
        LinearLayout lytButton1;
        TextView txtButton1;
        LinearLayout lytButton2;
        TextView txtButton2;
        FrameLayout lytButton;

        public PromoAudioViewHolder(View view) {
            super(view);
            lytRow = (CardView) view;
            imgPromo = view.findViewById(R.id.imgPromo);
            imgType = view.findViewById(R.id.imgType);
            imgPremium = view.findViewById(R.id.imgPremium);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtInfo = view.findViewById(R.id.txtInfo);
            lytButton1 = view.findViewById(R.id.lytButton1);
            txtButton1 = view.findViewById(R.id.txtButton1);
            lytButton2 = view.findViewById(R.id.lytButton2);
            txtButton2 = view.findViewById(R.id.txtButton2);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }

    // Holder for the premium upsell card; its texts come partly from the premium info feed and
    // partly from the page item.
    public static class PromoPremiumViewHolder extends RecyclerView.ViewHolder {
        // OUTLETS
        CardView lytRow;
        TextView txtPremiumHeader;
        TextView txtPremiumInfo;
        TextView txtPremiumFooter;
        CardView btnSubscribe;
        TextView txtButtonTitle;
        FrameLayout lytButton;


        public PromoPremiumViewHolder(View view) {
            super(view);
            lytRow = (CardView) view;
            txtPremiumHeader = view.findViewById(R.id.txtPremiumHeader);
            txtPremiumInfo = view.findViewById(R.id.txtPremiumInfo);
            txtPremiumFooter = view.findViewById(R.id.txtPremiumFooter);
            btnSubscribe = view.findViewById(R.id.btnSubscribe);
            txtButtonTitle = view.findViewById(R.id.txtButtonTitle);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }

    // Holder for one highlighted show, with the same image drawn into a back and a front view.
    public static class ShowHighlightedViewHolder extends RecyclerView.ViewHolder {
        // OUTLETS
        public LinearLayout lytRow;
        public ImageView imgShowBack;
        public ImageView imgShow;
        public TextView txtTitle;
        public FrameLayout lytButton;


        public ShowHighlightedViewHolder(View view) {
            super(view);
            lytRow = (LinearLayout) view;
            imgShowBack = view.findViewById(R.id.imgShowBack);
            imgShow = view.findViewById(R.id.imgShow);
            txtTitle = view.findViewById(R.id.txtTitle);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }

    // Holder for the horizontal highlighted-shows strip; unlike the promo carousel it has no snap
    // helper and no page indicator.
    public static class ShowHighlightedListViewHolder extends RecyclerView.ViewHolder {
        // OUTLETS
        RecyclerView recItems;

        // PROPERTIES
        public SpeedLinearLayoutManager highlightedItemsLayoutManager;
        public ShowHighlightedAdapter showHighlightedAdapter;


        public ShowHighlightedListViewHolder(View view) {
            super(view);

            recItems = view.findViewById(R.id.recItems);

            // Created without the extra argument the promo carousel passes, and assigned to the
            // RecyclerView only at bind time.
            highlightedItemsLayoutManager = new SpeedLinearLayoutManager(ListenMainApplication.getInstance());
            highlightedItemsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
    }

    // Holder for a featured video event whose heading, live status and button text depend on the
    // event's timing, so they are recomputed every 10 seconds while the view is attached.
    public static class VideoEventViewHolder extends RecyclerView.ViewHolder {

        /**
         * Event shown by this holder; update reads it, so setItem must be called before update or
         * startTimer.
         */
        VideoEventItem item = null;
        /**
         * Non-null only between startTimer and stopTimer; update checks it to decide whether to
         * schedule its next run.
         */
        Handler handler = null;

        // OUTLETS
        FrameLayout lytHeading;
        ImageView imgEvent;
        TextView txtEventTitle;
        TextView txtEventDate;
        LinearLayout lytEventStreamStatus;
        TextView txtEventStreamStatus;
        TextView txtButton;
        LinearLayout lytLive;
        CardView carButton;
        FrameLayout lytButton;

        /**
         * Each holder fetches the application singleton itself because, as a static class, it
         * cannot reach the adapter's app field.
         */
        ListenMainApplication app = ListenMainApplication.getInstance();

        public VideoEventViewHolder(View view) {
            super(view);
            lytHeading = view.findViewById(R.id.lytHeading);
            imgEvent = view.findViewById(R.id.imgEvent);
            txtEventTitle = view.findViewById(R.id.txtEventTitle);
            txtEventDate = view.findViewById(R.id.txtEventDate);
            lytEventStreamStatus = view.findViewById(R.id.lytEventStreamStatus);
            txtEventStreamStatus = view.findViewById(R.id.txtEventStreamStatus);
            txtButton = view.findViewById(R.id.txtButton);
            lytLive = view.findViewById(R.id.lytLive);
            carButton = view.findViewById(R.id.carButton);
            lytButton = view.findViewById(R.id.lytButton);
        }

        /**
         * Only stores the event; the views change on the next update call.
         */
        public void setItem(VideoEventItem item) {
            this.item = item;
        }

        /**
         * Schedules a run in 10 seconds and then calls update at once, which schedules again
         * because the handler is now set; every run of update reposts while the handler stays
         * non-null.
         */
        public void startTimer() {
            Log.d("PRG", "startTimer()");
            handler = new Handler();
            handler.postDelayed(progressTimer, 10000);

            update();
        }

        /**
         * Removes every pending run of progressTimer and clears the handler so the next update
         * does not reschedule; it expects startTimer to have been called first.
         */
        public void stopTimer() {
            Log.d("PRG", "stopTimer()");
            handler.removeCallbacks(progressTimer);
            handler = null;
        }

        /**
         * Each run just calls update, which posts this same Runnable again, forming the refresh
         * loop.
         */
        private Runnable progressTimer = new Runnable() {
            @Override
            public void run() {
                update();
            }
        };

        /**
         * Refreshes heading and stream status through VideoManager, then picks one of three
         * states: an event that is over (isPost) offers on-demand viewing, a live one shows the
         * live badge, and otherwise the start date is shown.
         */
        public void update() {
            VideoManager.getInstance().updateHeading(lytHeading, item);
            VideoManager.getInstance().updateLiveStreamStatus(lytEventStreamStatus, txtEventStreamStatus, item);

            // isPost is tested before isLive, so an event reporting both is shown as on-demand.
            if (item.isPost()) {
                txtEventDate.setVisibility(View.GONE);
                lytLive.setVisibility(View.GONE);
                txtButton.setText(app.getLanguageString("video_watch_on_demand"));
            } else if (item.isLive()) {
                lytLive.setVisibility(View.VISIBLE);
                txtEventDate.setVisibility(View.GONE);
                txtButton.setText(app.getLanguageString("video_watch_live"));
            } else {
                txtEventDate.setVisibility(View.VISIBLE);
                txtEventDate.setText(item.getLiveStartAtDate());
                txtButton.setText(app.getLanguageString("video_view_event"));
                lytLive.setVisibility(View.GONE);
            }

            // Continues the loop only while the timer is running; a call from setVideoEvent
            // outside the attached window schedules nothing.
            if (handler != null) {
                handler.postDelayed(progressTimer, 10000);
            }
        }
    }

    // Holder with no bound content; the large divider row is static layout.
    public static class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(View view) {
            super(view);
        }
    }

    // Inner (non-static) class so it can read the adapter's view-all, audible and play listeners;
    // those must be set on the adapter before this holder is created, as they are copied here only
    // once.
    public class ContinueListeningViewHolder extends RecyclerView.ViewHolder {
        // OUTLETS
        public LinearLayout lytRow;
        public TextView txtTitle;
        public TextView btnViewAll;
        RecyclerView recItems;

        // PROPERTIES
        public GridLayoutManager continueListeningLayoutManager;
        public ContinueListeningAdapter continueListeningAdapter;

        /**
         * Builds the nested list once per holder; later refreshes only submit new data to the
         * child adapter in setContinueListening.
         */
        public ContinueListeningViewHolder(View view) {
            super(view);
            lytRow = (LinearLayout) view;
            txtTitle = view.findViewById(R.id.txtTitle);
            // Header and view-all texts come from language strings, read once when the holder is
            // created.
            txtTitle.setText(app.getLanguageString("home_continue_listening_header"));
            btnViewAll = view.findViewById(R.id.btnViewAll);
            btnViewAll.setText(app.getLanguageString("home_continue_listening_view_all"));
            btnViewAll.setOnClickListener(viewAllButtonListener);
            recItems = view.findViewById(R.id.recItems);

            // A horizontal grid with two rows; setContinueListening lowers the span to one when
            // there is a single item.
            continueListeningLayoutManager = new GridLayoutManager(ListenMainApplication.getInstance(), 2);
            continueListeningLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            // Nested scrolling is off so the inner horizontal list does not take vertical scroll
            // from the home list.
            recItems.setHasFixedSize(true);
            recItems.setNestedScrollingEnabled(false);
            recItems.setLayoutManager(continueListeningLayoutManager);

            // The child adapter receives the audible and play listeners here, not at bind time.
            continueListeningAdapter = new ContinueListeningAdapter();
            continueListeningAdapter.setAudibleButtonListener(audibleButtonListener);
            continueListeningAdapter.setPlayButtonListener(playButtonListener);

            // Snapping makes the horizontal grid settle one page at a time.
            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recItems);

            recItems.setAdapter(continueListeningAdapter);
        }
    }

    //*********************************************************************************
    // - RECYCLER VIEW ADAPTER IMPLEMENTATIONS
    //*********************************************************************************

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Turns the int view type back into a layout and holder; the chain must cover every type
        // that getItemViewType can return.
        if (viewType == PageItemType.LISTEN_LIVE.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_listen_live, parent, false);
            return new ListenLiveViewHolder(view);
        } else if (viewType == PageItemType.TITLE.getValue()) {
            // TITLE and TITLE_NO_PADDING share TitleViewHolder and differ only in layout, which is
            // why onBindViewHolder handles them in one case.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_title, parent, false);
            return new TitleViewHolder(view);
        } else if (viewType == PageItemType.TITLE_NO_PADDING.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_title_no_bottom_padding, parent, false);
            return new TitleViewHolder(view);
        } else if (viewType == PageItemType.STATION.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_station, parent, false);
            // StationViewHolder is bound in onBindViewHolder by its own setStation method, which
            // receives both station listeners.
            return new StationViewHolder(view);
        } else if (viewType == PageItemType.MESSAGE_STATION.getValue()) {
            // MESSAGE_STATION, PLAYLIST and SHOWS all return InfoButtonViewHolder from different
            // layouts.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_message_station, parent, false);
            return new InfoButtonViewHolder(view);
        } else if (viewType == PageItemType.PLAYLIST.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_playlist, parent, false);
            return new InfoButtonViewHolder(view);
        } else if (viewType == PageItemType.AD.getValue()) {
            // Both ad types use AdViewHolder; AD_NO_BLOCKS inflates a different banner layout and
            // both are bound by setAd.
            return new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ad_list_banner, parent, false));
        } else if (viewType == PageItemType.AD_NO_BLOCKS.getValue()) {
            return new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ad_list_banner_no_blocks, parent, false));
        } else if (viewType == PageItemType.PROMO_AUDIO.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_promo_audio, parent, false);
            return new PromoAudioViewHolder(view);
        } else if (viewType == PageItemType.PROMO_GENERIC.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_promo_generic, parent, false);
            return new PromoViewHolder(view);
        } else if (viewType == PageItemType.PROMO_TOP.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_promo_top, parent, false);
            return new PromoTopViewHolder(view);
        } else if (viewType == PageItemType.PROMO_PREMIUM.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_promo_premium, parent, false);
            return new PromoPremiumViewHolder(view);
        } else if (viewType == PageItemType.PODCAST_HIGHLIGHTED.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_podcast, parent, false);
            return new ShowHighlightedViewHolder(view);
        } else if (viewType == PageItemType.PODCAST_HIGHLIGHTED_LIST.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_list, parent, false);
            return new ShowHighlightedListViewHolder(view);
        } else if (viewType == PageItemType.LARGE_DIVIDER.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_divider_large, parent, false);
            return new DividerViewHolder(view);
        } else if (viewType == PageItemType.PROMO_TOP_LIST.getValue()) {
            // Uses the same layout as the highlighted-shows list but a different holder, which
            // adds snapping and page dots to the same recItems view.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_list, parent, false);
            return new PromoTopListViewHolder(view);
        } else if (viewType == PageItemType.SHOWS.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_shows, parent, false);
            return new InfoButtonViewHolder(view);
        } else if (viewType == PageItemType.CONTINUE_LISTENING.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_continue_listening_list, parent, false);
            return new ContinueListeningViewHolder(view);
        } else if (viewType == PageItemType.VIDEO_EVENT.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_video_featured_event, parent, false);
            return new VideoEventViewHolder(view);
        } else if (viewType == PageItemType.VIDEO_EVENT_LIST.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_event_list, parent, false);
            return new VideoEventListViewHolder(view);
        }
        // Reached for a view type none of the branches above handles.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The switch below casts the holder according to the item's type; this matches because
        // getItemViewType returned that same type when the holder was created.
        PageItem item = items.get(position);
        switch (item.type) {
            case LISTEN_LIVE:
                setListenLive((ListenLiveViewHolder) holder, item);
                break;
            case TITLE:
            case TITLE_NO_PADDING:
                setTitle((TitleViewHolder) holder, item);
                break;
            // Station rows bind through the holder's own method, which gets the row item and both
            // station listeners.
            case STATION:
                ((StationViewHolder) holder).setStation(item, stationButtonListener, stationMoreButtonListener);
                break;
            case MESSAGE_STATION:
                setMessageStation((InfoButtonViewHolder) holder, item);
                break;
            case PLAYLIST:
                setPlaylist((InfoButtonViewHolder) holder, item);
                break;
            // Both ad types fall through to setAd.
            case AD_NO_BLOCKS:
            case AD:
                setAd((AdViewHolder) holder, item);
                break;
            case PROMO_GENERIC:
                setPromo((PromoViewHolder) holder, item);
                break;
            case PROMO_AUDIO:
                setPromoAudio((PromoAudioViewHolder) holder, item);
                break;
            case PROMO_TOP:
                setPromoTop((PromoTopViewHolder) holder, item);
                break;
            case PROMO_TOP_LIST:
                setPromoTopList((PromoTopListViewHolder) holder, item);
                break;
            case PROMO_PREMIUM:
                setPromoPremium((PromoPremiumViewHolder) holder, item);
                break;
            case PODCAST_HIGHLIGHTED:
                setShowHighlighted((ShowHighlightedViewHolder) holder, item);
                break;
            case PODCAST_HIGHLIGHTED_LIST:
                setShowHighlightedList((ShowHighlightedListViewHolder) holder, item);
                break;
            case SHOWS:
                setShows((InfoButtonViewHolder) holder, item);
                break;
            // The continue-listening row ignores its page item; its content comes from
            // ListeningManager.
            case CONTINUE_LISTENING:
                setContinueListening((ContinueListeningViewHolder) holder);
                break;
            case VIDEO_EVENT:
                setVideoEvent((VideoEventViewHolder) holder, item);
                break;
            case VIDEO_EVENT_LIST:
                setVideoEventList((VideoEventListViewHolder) holder, item);
                break;
        }
    }

    // The view type is the PageItemType's int value; for example a TITLE row returns
    // PageItemType.TITLE.getValue() and onCreateViewHolder inflates row_title for it.
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Uses the position as the id, so an item's id changes when rows before it are inserted or
    // removed.
    @Override
    public long getItemId(int position) {
        return position;
    }

    // Video event rows run their refresh loop only while attached to the window, so off-screen
    // rows do no timed work.
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Starting here rather than in bind means the item set in setVideoEvent is already in
        // place when update first runs.
        if (holder instanceof VideoEventViewHolder) {
            ((VideoEventViewHolder) holder).startTimer();
        }
    }

    // Paired with the attach callback above; each attach starts a loop and each detach stops it.
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof VideoEventViewHolder) {
            ((VideoEventViewHolder) holder).stopTimer();
        }
    }

    // Title rows only set text; TITLE and TITLE_NO_PADDING both come here.
    private void setTitle(TitleViewHolder holder, PageItem item) {
        holder.txtTitle.setText(item.title);
    }

    // The more-stations button label comes from the item's buttonTitle and its click goes to
    // moreStationsButtonListener.
    private void setListenLive(ListenLiveViewHolder holder, PageItem item) {
        holder.txtTitle.setText(item.title);
        holder.btnMoreStations.setText(item.buttonTitle);
        holder.btnMoreStations.setOnClickListener(moreStationsButtonListener);
    }

    // Text, colour and listener all come from the current station and language strings, so the row
    // reflects whatever station is current when it is bound.
    private void setMessageStation(InfoButtonViewHolder holder, PageItem item) {
        // Joins the language string and the station name with a single space; for a station called
        // Radio One the text reads that string, a space, then Radio One.
        holder.txtTitle.setText(app.getLanguageString("home_message_station_button") + " " + app.getCurrentStationName());
        holder.lytRow.setCardBackgroundColor(app.getCurrentStationBackgroundColor());
        holder.lytButton.setOnClickListener(messageStationButtonListener);
    }

    private void setPlaylist(InfoButtonViewHolder holder, PageItem item) {
        // The language string carries a #STATION# token that is replaced with the current station
        // name.
        holder.txtTitle.setText(app.getLanguageString("home_playlist_button").replace("#STATION#", app.getCurrentStationName()));
        holder.lytRow.setCardBackgroundColor(app.getCurrentStationBackgroundColor());
        holder.lytButton.setOnClickListener(playlistButtonListener);
    }

    // Builds the ad view only when the holder has none yet or the item names a different ad unit
    // than the one loaded here, so rebinding the same ad keeps it rather than requesting a new
    // one.
    private void setAd(AdViewHolder holder, PageItem item) {
        com.renvolia.framework.utils.Log.d("AD setAd()");

        // For example, a holder last loaded with unit A and rebound to unit B fails the id match
        // and gets a fresh view; rebound to A with one child present it skips both branches and
        // keeps its ad.
        if ((holder.lytAd.getChildCount() == 0) || (item.title != null && !item.title.equals(holder.adUnitId))) {
            holder.lytAd.setVisibility(View.GONE);
            // Hidden until the listener reports onAdLoaded, and the id is recorded before loading
            // so the next bind can compare against it.
            holder.adUnitId = item.title;

            AdManagerAdView adView = new AdManagerAdView(app);
            com.renvolia.framework.utils.Log.d("AD adUnitId: " + item.title);
            adView.setAdUnitId(item.title);
            // Adds a 300 by 600 size to the standard banner sizes, so the server may fill the slot
            // with any of these four sizes.
            AdSize flexibleAdSize = new AdSize(300, 600);
            adView.setAdSizes(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.MEDIUM_RECTANGLE, flexibleAdSize);
            adView.setAdListener(holder.adListener);
            // Clears any earlier ad view so the container holds at most one child, which the
            // child-count checks rely on.
            holder.lytAd.removeAllViews();
            holder.lytAd.addView(adView);

            // Start loading the ad in the background.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        } else if ((holder.lytAd.getChildCount() == 1) && (item.title == null)) {
            // An item without an ad unit clears an ad left over from a previous bind of this
            // holder and hides the container.
            holder.lytAd.setVisibility(View.GONE);
            holder.lytAd.removeAllViews();

        }
    }

    // Fills a generic promo card from item.block; item.block must be set for PROMO_GENERIC rows.
    private void setPromo(PromoViewHolder holder, PageItem item) {
        String imgUrl = item.block.getImageUrl();
        // When the image URL is null no load is started and the ImageView is left as it is.
        if (imgUrl != null) {
            GlideApp.with(app)
                    .load(imgUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgPromo);
        }
        holder.imgType.setImageResource(item.block.getTypeImageResId());
        holder.imgPremium.setVisibility(item.block.isPremiumOnly ? View.VISIBLE : View.GONE);
        holder.txtTitle.setText(item.block.title);
        holder.txtInfo.setText(item.block.getInfoText());
        holder.txtButton.setText(item.block.getButtonText(0));

        // Title and info get the same shadow, with radius, offsets and colour read from resources
        // on each bind.
        holder.txtTitle.setShadowLayer(app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));
        holder.txtInfo.setShadowLayer(app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));

        // The block is stored as the view tag so the shared listener can tell which promo was
        // tapped.
        holder.lytButton.setOnClickListener(promoGenericButtonListener);
        holder.lytButton.setTag(item.block);

        // Accessibility label: a language string built from two keys, with #TITLE# replaced by the
        // block title.
        String access = app.getLanguageString("access_home_promo_button", "access_suffix_button")
                .replace("#TITLE#", item.block.title);
        holder.lytButton.setContentDescription(access);
    }

    // Same card filling as setPromo, plus two action buttons whose taps all go to
    // promoAudioButtonListener.
    private void setPromoAudio(PromoAudioViewHolder holder, PageItem item) {
        String imgUrl = item.block.getImageUrl();
        if (imgUrl != null) {
            GlideApp.with(app)
                    .load(imgUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgPromo);
        }
        holder.imgType.setImageResource(item.block.getTypeImageResId());
        holder.imgPremium.setVisibility(item.block.isPremiumOnly ? View.VISIBLE : View.GONE);
        holder.txtTitle.setText(item.block.title);
        holder.txtInfo.setText(item.block.getInfoText());
        holder.txtButton1.setText(item.block.getButtonText(0));


        holder.txtTitle.setShadowLayer(app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));
        holder.txtInfo.setShadowLayer(app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));

        // The first button is tagged with the block under R.string.block_button_1 and the button
        // index 0 under R.string.block_button_2, so the listener reads both keys.
        holder.lytButton1.setOnClickListener(promoAudioButtonListener);
        holder.lytButton1.setTag(R.string.block_button_1, item.block);
        holder.lytButton1.setTag(R.string.block_button_2, 0);
        holder.lytButton1.setHapticFeedbackEnabled(false);

        // The second button is used only when login is enabled; it carries index 1 and is the only
        // one of the three targets with haptic feedback on.
        if (app.isLoginEnabled()) {
            holder.txtButton2.setText(item.block.getButtonText(1));
            holder.lytButton2.setOnClickListener(promoAudioButtonListener);
            holder.lytButton2.setTag(R.string.block_button_1, item.block);
            holder.lytButton2.setTag(R.string.block_button_2, 1);
            holder.lytButton2.setHapticFeedbackEnabled(true);
        } else {
            // Without login the second button is hidden rather than bound.
            holder.lytButton2.setVisibility(View.GONE);
        }

        // The whole card acts like the first button: same listener, same block and index 0.
        holder.lytButton.setOnClickListener(promoAudioButtonListener);
        holder.lytButton.setTag(R.string.block_button_1, item.block);
        holder.lytButton.setTag(R.string.block_button_2, 0);
        holder.lytButton.setHapticFeedbackEnabled(false);

        String access = app.getLanguageString("access_home_promo_button", "access_suffix_button")
                .replace("#TITLE#", item.block.title);
        holder.lytButton.setContentDescription(access);
    }

    // Top promos use the block's highlighted image and have no text views; only the badge, image
    // and tap target are bound.
    private void setPromoTop(PromoTopViewHolder holder, PageItem item) {
        String imgUrl = item.block.getHighlightedImageUrl();
        if (imgUrl != null) {
            GlideApp.with(app)
                    .load(imgUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgPromo);
        }
        holder.imgPremium.setVisibility(item.block.isPremiumOnly ? View.VISIBLE : View.GONE);

        // Shares the generic promo listener and the block-as-tag convention with setPromo, so that
        // listener must accept both card kinds.
        holder.lytButton.setOnClickListener(promoGenericButtonListener);
        holder.lytButton.setTag(item.block);

        String access = app.getLanguageString("access_home_promo_button", "access_suffix_button")
                .replace("#TITLE#", item.block.title);
        holder.lytButton.setContentDescription(access);
    }

    // Header, button title and footer come from the premium info feed, while the middle text comes
    // from the page item's title.
    private void setPromoPremium(PromoPremiumViewHolder holder, PageItem item) {
        PremiumInfoItem infoItem = app.premiumInfoFeed.getPremiumInfoItem();
        // If the feed has no info item yet, those three views keep whatever text they already had.
        if (infoItem != null) {
            holder.txtPremiumHeader.setText(infoItem.premiumHeaderGeneric);
            holder.txtButtonTitle.setText(infoItem.premiumButtonTrial);
            holder.txtPremiumFooter.setText(infoItem.premiumFooter);
        }
        holder.txtPremiumInfo.setText(item.title);
        holder.btnSubscribe.setCardBackgroundColor(app.getResources().getColor(R.color.premium_gold));

        holder.lytButton.setOnClickListener(promoPremiunButtonListener);
        holder.txtButtonTitle.setTextColor(app.getResources().getColor(R.color.white));
    }

    // Running horizontal scroll offset accumulated by the shared scroll listener across every
    // nested list it is set on.
    private int mScrollX;

    // One listener object is set on both the promo carousel and the highlighted-shows strip, so
    // its state is shared between them.
    private RecyclerView.OnScrollListener mTotalScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // dx is the pixel change per scroll step; a step of 120 then one of -200 leaves the
            // sum at -80 before the clamp below.
            mScrollX += dx;

            // The sum is clamped at zero, so in the example above it ends at 0.
            if (mScrollX < 0) mScrollX = 0;
        }

        // Marks that the current scroll began with a user drag; it is set on DRAGGING and cleared
        // when the scroll reaches IDLE.
        private boolean hasStarted;

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Only a drag starts tracking, so scrolls begun from code, such as
            // smoothScrollToPosition in notifyPromoListChanged, do not count.
            if (!hasStarted && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                hasStarted = true;
            }
            // When a drag-started scroll settles, the flag is reset and the host is told through
            // promoListListener.
            if (hasStarted && newState == RecyclerView.SCROLL_STATE_IDLE) {
                hasStarted = false;

                Log.d("IMD", "PROMO SCROLL_STATE_IDLE");

                // The settled position is read and logged only; the callback below takes no
                // arguments.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int position = layoutManager.findFirstVisibleItemPosition();
                Log.d("IMD", "PROMO position: " + position);

                // The listener is optional; with none set, settled scrolls are only logged.
                if (promoListListener != null) promoListListener.onChange();
            }
        }
    };

    // Runs on every bind of the promo carousel, replacing the child adapter while trying to keep
    // the page the user was on.
    private void setPromoTopList(PromoTopListViewHolder holder, PageItem item) {
        holder.recItems.setHasFixedSize(true);
        holder.recItems.setNestedScrollingEnabled(false);
        // The holder keeps one layout manager, so reassigning it on each bind reuses the same
        // instance.
        holder.recItems.setLayoutManager(holder.promoTopLayoutManager);

        // Attaches the shared drag-tracking listener, which fires promoListListener when a user
        // swipe settles.
        holder.recItems.setOnScrollListener(mTotalScrollListener);

        // The dot count follows the number of highlighted items in this bind, for example 5 items
        // give 5 dots.
        holder.decoration.setItemCount(item.highlightedItems.size());

        // Reads the first visible page before the new adapter is set, then scrolls back to it, so
        // a rebind while on page 2 returns to page 2 instead of page 0.
        int position = 0;
        if (holder.promoTopLayoutManager != null) {
            position = holder.promoTopLayoutManager.findFirstVisibleItemPosition();
        }
        // A new child adapter is built on every bind from item.highlightedItems, and given the
        // generic promo listener.
        holder.promoTopAdapter = new PromoTopAdapter(item.highlightedItems);
        holder.promoTopAdapter.setPromoButtonListener(promoGenericButtonListener);
        holder.recItems.setAdapter(holder.promoTopAdapter);
        holder.recItems.scrollToPosition(position);
    }

    // Loads the same highlighted image into both the front and back views when a URL is present;
    // otherwise both are left as they are.
    private void setShowHighlighted(ShowHighlightedViewHolder holder, PageItem item) {
        String imgUrl = item.show.getHighlightedImageUrl();
        if (imgUrl != null) {
            GlideApp.with(app)
                    .load(imgUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgShow);
            GlideApp.with(app)
                    .load(imgUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgShowBack);
        }
        holder.txtTitle.setText(item.show.getHighlightedTitle());

        // The tag is the whole PageItem rather than the show, so showButtonListener must read
        // item.show from it.
        holder.lytButton.setOnClickListener(showButtonListener);
        holder.lytButton.setTag(item);
        // The back image carries the show title as its transition name, which a shared-element
        // transition can match in the next screen.
        holder.imgShowBack.setTransitionName(item.show.getTitle());

        // Accessibility label with #SHOW# replaced by the show title.
        String access = app.getLanguageString("access_shows_show_button", "access_suffix_button")
                .replace("#SHOW#", item.show.getTitle());
        holder.lytButton.setContentDescription(access);
    }

    // Static parts (heading, image, title, colour) are set here; the holder's own update sets the
    // time-dependent parts and is repeated by its timer once attached.
    private void setVideoEvent(VideoEventViewHolder holder, PageItem item) {
        VideoManager.getInstance().updateHeading(holder.lytHeading, item.videoEventItem);

        GlideApp.with(app)
                .load(item.videoEventItem.getImageHeroSmallUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imgEvent);
        holder.txtEventTitle.setText(item.videoEventItem.getTitle());

        // The item must be stored before update, which reads it straight away.
        holder.setItem(item.videoEventItem);
        holder.update();

        // The button card takes the event's highlight colour.
        holder.carButton.setCardBackgroundColor(item.videoEventItem.getHighlightColor());

        holder.lytButton.setOnClickListener(videoEventButtonListener);
        holder.lytButton.setTag(item.videoEventItem);
    }

    // Like the other nested lists, a new child adapter is created on every bind from
    // item.videoEventItems, and the holder's layout manager is reused.
    private void setVideoEventList(VideoEventListViewHolder holder, PageItem item) {
        holder.recItems.setHasFixedSize(true);
        holder.recItems.setNestedScrollingEnabled(false);
        holder.recItems.setLayoutManager(holder.videoEventsLayoutManager);

        holder.videoEventAdapter = new VideoEventAdapter(item.videoEventItems);
        holder.videoEventAdapter.setEventButtonListener(videoEventButtonListener);
        holder.recItems.setAdapter(holder.videoEventAdapter);
    }

    // Builds a fresh highlighted-shows adapter on each bind; unlike the promo carousel, the scroll
    // position is not restored.
    private void setShowHighlightedList(ShowHighlightedListViewHolder holder, PageItem item) {
        holder.recItems.setHasFixedSize(true);
        holder.recItems.setNestedScrollingEnabled(false);
        holder.recItems.setLayoutManager(holder.highlightedItemsLayoutManager);
        // Shares the drag-tracking listener with the promo carousel, so a settled user swipe here
        // also calls promoListListener.
        holder.recItems.setOnScrollListener(mTotalScrollListener);

        holder.showHighlightedAdapter = new ShowHighlightedAdapter(item.highlightedItems);
        holder.showHighlightedAdapter.setShowButtonListener(showButtonListener);
        holder.recItems.setAdapter(holder.showHighlightedAdapter);
    }

    // The card colour comes from the item, and the text is the item title, a space, then the shows
    // language string.
    private void setShows(InfoButtonViewHolder holder, PageItem item) {
        holder.lytRow.setCardBackgroundColor(item.color);
        holder.txtTitle.setText(item.title + " " + app.getLanguageString("home_shows_button"));
        holder.lytButton.setOnClickListener(showsButtonListener);
    }

    // Shows up to MAX_CONTINUE_LISTENING_ITEMS audibles, hiding the row when there are none.
    private void setContinueListening(ContinueListeningViewHolder holder) {
        ArrayList<AudibleOnDemandItem> audibles = ListeningManager.getInstance().getAudibles(MAX_CONTINUE_LISTENING_ITEMS);
        // A null or empty result hides the whole row, so an empty continue-listening section takes
        // no space.
        if (audibles != null && audibles.size() > 0) {
            holder.lytRow.setVisibility(View.VISIBLE);

            // With the two-row horizontal grid, 3 audibles fill two rows over two columns, while a
            // single audible uses a span of 1 so it is not left in a half-empty grid.
            if (audibles.size() > 1) {
                holder.continueListeningLayoutManager.setSpanCount(2);
            } else {
                holder.continueListeningLayoutManager.setSpanCount(1);
            }

            // Hands the list to the child adapter, which was created with the holder; no new
            // adapter is made here.
            holder.continueListeningAdapter.submitList(audibles);
        } else {
            holder.lytRow.setVisibility(View.GONE);
        }
    }

    //*********************************************************************************
    // - INTERFACE METHODS
    //*********************************************************************************

    public void notifyDataSetChanged(boolean onlyStations) {
        // With onlyStations set, every STATION row is rebound on its own and all other rows keep
        // their state; otherwise the whole list is refreshed.
        if (onlyStations) {
            // Scans every position, so each STATION row is notified, not just the first.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).type == PageItemType.STATION) {
                    notifyItemChanged(i);
                }
            }
        } else {
            // Full refresh rebinds every visible row, which also rebuilds nested adapters and
            // reruns setAd on ad rows.
            notifyDataSetChanged();
        }
    }

    // Refreshes continue-listening rows by rebinding the holder now shown for that position
    // directly, without notifyItemChanged.
    public void notifyContinueListeningChanged() {
        Log.d("IMD", "notifyContinueListeningChanged()");
        // Requires the adapter to be attached, as recItems is read for each matching position.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == PageItemType.CONTINUE_LISTENING) {
                // The lookup returns null when that position has no holder laid out, for example
                // when scrolled away.
                ContinueListeningViewHolder continueListeningViewHolder = (ContinueListeningViewHolder) recItems.findViewHolderForAdapterPosition(i);
                // Rows with no current holder are skipped; they get fresh data when next bound,
                // since setContinueListening queries ListeningManager then.
                if (continueListeningViewHolder != null) {
                    setContinueListening(continueListeningViewHolder);
                }
            }
        }
    }

    // Advances the promo carousel by one page, starting from whatever page is first visible.
    public void notifyPromoListChanged() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == PageItemType.PROMO_TOP_LIST) {
                PromoTopListViewHolder promoTopListViewHolder = (PromoTopListViewHolder) recItems.findViewHolderForAdapterPosition(i);
                if (promoTopListViewHolder != null) {
                    // The holder's layout manager is a LinearLayoutManager subclass set in
                    // setPromoTopList, so this cast holds once the row has been bound.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) promoTopListViewHolder.recItems.getLayoutManager();
                    int position = layoutManager.findFirstVisibleItemPosition();

                    // The step from page 3 targets page 4; the snap helper settles on it, and
                    // because no drag started it, the scroll listener does not call onChange
                    // again.
                    promoTopListViewHolder.recItems.smoothScrollToPosition(position + 1);
                }
                // The search stops at the first PROMO_TOP_LIST row, whether or not it had a holder
                // on screen.
                return;
            }
        }
    }
}
