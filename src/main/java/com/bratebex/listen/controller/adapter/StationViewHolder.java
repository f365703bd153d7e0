/*
 * Binds one station card in a RecyclerView. It loads the round station logo, shows a premium crown
 * where it applies, and fills an artwork image and up to three text lines. When the row's station
 * is the one the application is tuned to, it shows the application's live now-playing data and a
 * pulsing speaker while playing. Other rows use the station's own track, show or strapline. It
 * then wires both click listeners, tags the clickable views with the station so shared listeners
 * can tell rows apart, and builds an accessibility label from localized templates.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.GlideCircleTransformation;
import com.renvolia.framework.player.StreamingApplication;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

/**
 * Holds the views of one station card. They are looked up once in the constructor and reused each
 * time setStation rebinds the recycled row.
 */
public class StationViewHolder extends RecyclerView.ViewHolder
{
    /**
     * Application singleton that supplies logos, premium status, the current station, playback
     * state and localized strings.
     */
    ListenMainApplication app = null;
    CardView lytRow = null;
    ImageView imgNowPlaying = null;
    ImageView imgStation = null;
    ImageView imgSpeaker = null;
    ImageView imgPremium = null;
    TextView txtNowPlayingLine1 = null;
    TextView txtNowPlayingLine2 = null;
    TextView txtNowPlayingLine3 = null;
    ImageView btnMore = null;
    FrameLayout lytButton = null;

    public StationViewHolder(View rowView)
    {
        super(rowView);
        // The root of the inflated row must itself be a CardView, or this cast throws
        // ClassCastException.
        lytRow = (CardView)rowView;
        imgNowPlaying = rowView.findViewById(R.id.imgNowPlaying);
        imgStation = rowView.findViewById(R.id.imgStation);
        imgSpeaker = rowView.findViewById(R.id.imgSpeaker);
        imgPremium = rowView.findViewById(R.id.imgPremium);
        txtNowPlayingLine1 = rowView.findViewById(R.id.txtNowPlayingLine1);
        txtNowPlayingLine2 = rowView.findViewById(R.id.txtNowPlayingLine2);
        txtNowPlayingLine3 = rowView.findViewById(R.id.txtNowPlayingLine3);
        btnMore = rowView.findViewById(R.id.btnMore);
        lytButton = rowView.findViewById(R.id.lytButton);

        app = ListenMainApplication.getInstance();
    }

    /**
     * Called on each bind. Every branch sets the speaker visibility, the second and third text
     * lines and the line limit, so a recycled holder does not keep these from its previous
     * station.
     */
    public void setStation(PageItem pageItem, View.OnClickListener stationButtonListener, View.OnClickListener moreButtonListener)
    {
        GlideApp.with(app).load(app.getStationListenBarLogoUrl(pageItem.station.stationCode)).transform(new GlideCircleTransformation()).transition(withCrossFade()).into(imgStation);
        txtNowPlayingLine1.setText(pageItem.station.getName());

        // The crown shows for a premium station, or for a premium user on a station whose
        // premiumEnabled is 1. Premium users get the gold crown and others get the crown with
        // title. For example, a non-premium user on a non-premium station with premiumEnabled 1
        // sees no crown.
        if (pageItem.station.isPremium() || (app.isUserPremium() && pageItem.station.premiumEnabled == 1))
        {
            imgPremium.setVisibility(View.VISIBLE);
            imgPremium.setImageResource(app.isUserPremium() ? R.drawable.crown_gold : R.drawable.crown_and_title);
        }
        else
            imgPremium.setVisibility(View.GONE);


        // A row counts as current when the current station's root "name" attribute equals this
        // station's stationName. This branch reads live data from the application rather than from
        // the row's station.
        if (app.currentStation != null && app.currentStation.getRootAttribute("name").equals(pageItem.station.stationName))
        {
            if (app.getCurrentStreamingState() == StreamingApplication.PlayerState.PLAYING)
            {
                imgSpeaker.setVisibility(View.VISIBLE);
                imgSpeaker.setImageResource(R.drawable.anim_live_pulse);
                // The cast relies on anim_live_pulse being a frame animation drawable.
                // setVisible(true, true) restarts it from its first frame before start.
                AnimationDrawable anim = (AnimationDrawable)imgSpeaker.getDrawable();
                anim.setVisible(true, true);
                anim.start();
            }
            else
                imgSpeaker.setVisibility(View.GONE);

            NowPlayingItem nowPlayingItem = app.getNowPlayingItem();

            if (nowPlayingItem != null)
            {
                // Prefers the event's small image and falls back to the current station's hero
                // image.
                if (nowPlayingItem.eventImageUrlSmall != null)
                    GlideApp.with(app).load(nowPlayingItem.eventImageUrlSmall).transition(withCrossFade()).into(imgNowPlaying);
                else
                    GlideApp.with(app).load(app.currentStation.getHeroUrl()).transition(withCrossFade()).into(imgNowPlaying);

                txtNowPlayingLine2.setText(nowPlayingItem.eventSongTitle);
                // When track and artist sit on separate lines, the title gets one line. Show info
                // on its own gets two lines, and the third line is hidden.
                txtNowPlayingLine2.setMaxLines(1);
                txtNowPlayingLine3.setText(nowPlayingItem.eventSongArtist);
                txtNowPlayingLine3.setVisibility(View.VISIBLE);
            }
            else
            {
                // With no now-playing item, the row falls back to the station's show image and
                // show info.
                if (pageItem.station.getShowImageUrl() != null)
                    GlideApp.with(app).load(pageItem.station.getShowImageUrl()).transition(withCrossFade()).into(imgNowPlaying);
                else
                    GlideApp.with(app).load(app.currentStation.getHeroUrl()).transition(withCrossFade()).into(imgNowPlaying);

                txtNowPlayingLine2.setText(pageItem.station.getShowInfo());
                txtNowPlayingLine2.setMaxLines(2);
                txtNowPlayingLine3.setVisibility(View.GONE);
            }
        }
        else
        {
            String sImage = pageItem.station.getNowPlayingSmallImageUrl();
            // If both the small image and the hero URL are null, imgNowPlaying is cleared so a
            // recycled row does not keep its last image.
            if (sImage != null)
                GlideApp.with(app).load(sImage).transition(withCrossFade()).into(imgNowPlaying);
            else
            {
                String img = app.getStationHeroUrl(pageItem.station.stationCode);
                if (img != null)
                    GlideApp.with(app).load(img).transition(withCrossFade()).into(imgNowPlaying);
                else
                    GlideApp.with(app).clear(imgNowPlaying);
            }

            // Only the current station can show the playing speaker, so it is hidden for every
            // other row.
            imgSpeaker.setVisibility(View.GONE);

            // Track and artist appear only when the station has valid track info. Otherwise valid
            // show info is used, and failing both the station strapline.
            if (pageItem.station.hasTrackInfo() && pageItem.station.isTrackValid())
            {
                txtNowPlayingLine2.setText(pageItem.station.getTrack());
                txtNowPlayingLine2.setMaxLines(1);
                txtNowPlayingLine3.setText(pageItem.station.getArtist());
                txtNowPlayingLine3.setVisibility(View.VISIBLE);
            }
            else if (pageItem.station.hasShow() && pageItem.station.isShowValid())
            {
                txtNowPlayingLine2.setText(pageItem.station.getShowInfo());
                txtNowPlayingLine2.setMaxLines(2);
                txtNowPlayingLine3.setVisibility(View.GONE);
            }
            else
            {
                txtNowPlayingLine2.setText(pageItem.station.stationStrapline);
                txtNowPlayingLine2.setMaxLines(2);
                txtNowPlayingLine3.setVisibility(View.GONE);
            }
        }

        // Both listeners find the station through the view tag, which each bind resets to match
        // the row.
        lytRow.setOnClickListener(stationButtonListener);
        lytRow.setHapticFeedbackEnabled(true);
        lytRow.setTag(pageItem.station);
        btnMore.setOnClickListener(moreButtonListener);
        btnMore.setContentDescription(app.getLanguageString("access_now_playing_more_button"));
        btnMore.setTag(pageItem.station);

        // Get station button description
        String description = app.getLanguageString("access_home_station_button", "access_suffix_button");

        // If the station has track info then use different description
        if (pageItem.station.hasTrackInfo())
        {
            // Stations with track info use a template that also carries #TRACK# and #ARTIST#
            // placeholders.
            description = app.getLanguageString("access_home_station_with_track_button", "access_suffix_button");

            // Replace track and artist variables
            try
            {
                // If a replacement throws, for example because getTrack or getArtist returns null
                // and String.replace rejects null, the exception is ignored. The text then keeps
                // whichever placeholders were not yet replaced.
                description = description.replace("#TRACK#", pageItem.station.getTrack());
                description = description.replace("#ARTIST#", pageItem.station.getArtist());
            }
            catch (Exception ex) {}
        }

        // Replace station variables
        description = description.replace("#STATION#", pageItem.station.stationName);
        // The label sits on the inner button layout rather than the card, so screen readers
        // announce the filled-in template for that control.
        lytButton.setContentDescription(description);
    }
}
