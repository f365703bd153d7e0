/*
 * Shows radio stations under title rows in a RecyclerView, choosing the layout and the binding by
 * each PageItem's type value. Station rows load the station logo and, when there is one, a
 * now-playing image through Glide. They mark the station that is playing with a speaker icon and
 * carry the station as the tag for the click listener injected through setStationButtonListener.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.player.StreamingApplication;

import java.util.ArrayList;

public class MoreStationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<PageItem> items;
    private View.OnClickListener stationButtonListener;
    private ListenMainApplication app;

    public void setStationButtonListener(View.OnClickListener stationButtonListener) {
        this.stationButtonListener = stationButtonListener;
    }

    public MoreStationsAdapter(ArrayList<PageItem> items) {
        this.items = items;
        app = ListenMainApplication.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only TITLE and STATION have layouts here, so the list should only hold items of these
        // two types.
        if (viewType == PageItemType.TITLE.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_more_stations_title, parent, false);
            return new TitleViewHolder(view);
        } else if (viewType == PageItemType.STATION.getValue()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_more_stations_station, parent, false);
            return new StationViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageItem item = items.get(position);

        // Casts rely on onCreateViewHolder having built the matching holder for the same type
        // value.
        switch (item.type) {
            case TITLE: {
                setTitle((TitleViewHolder) holder, item);
                break;
            }
            case STATION: {
                setStation((StationViewHolder) holder, item);
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setTitle(TitleViewHolder holder, PageItem item) {
        holder.txtTitle.setText(item.title);
    }

    private void setStation(StationViewHolder holder, PageItem item) {
        // The logo URL is looked up from the app by the station code, not read from the station
        // item.
        GlideApp.with(app).load(app.getStationListenBarLogoUrl(item.station.stationCode)).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgStation);

        String nowPlayingSmallImageUrl = item.station.getNowPlayingSmallImageUrl();
        if (nowPlayingSmallImageUrl != null) {
            GlideApp.with(app).load(nowPlayingSmallImageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgNowPlaying);
        } else {
            GlideApp.with(app).clear(holder.imgNowPlaying);
        }

        // The speaker shows only when the app's current station id equals this stationCode and the
        // stream state is PLAYING; any other state, or any other station, hides it.
        if (app.currentStation != null && app.currentStation.getId().equals(item.station.stationCode)) {
            if (app.getCurrentStreamingState() == StreamingApplication.PlayerState.PLAYING) {
                holder.imgSpeaker.setVisibility(View.VISIBLE);
            } else {
                holder.imgSpeaker.setVisibility(View.GONE);
            }
        } else {
            holder.imgSpeaker.setVisibility(View.GONE);
        }

        holder.txtNowPlayingLine1.setText(item.station.getName());
        holder.txtNowPlayingLine2.setText(item.station.getTrackOrShowInfo());
        // Selecting the view is what lets a marquee-ellipsized TextView scroll, if the layout sets
        // marquee; without it a long track line stays cut off.
        holder.txtNowPlayingLine2.setSelected(true);

        // tag for button
        holder.lytButton.setOnClickListener(stationButtonListener);
        holder.lytButton.setHapticFeedbackEnabled(true);
        // The station is stored as the tag so the shared stationButtonListener can tell which row
        // was tapped.
        holder.lytButton.setTag(item.station);

        String contentDescription = app.getLanguageString("access_home_station_button", "access_suffix_button");
        // With track info, the longer label gets "#TRACK#" and "#ARTIST#" filled in first;
        // "#STATION#" is then filled in for either label, e.g. giving a label that names the
        // track, the artist and the station.
        if (item.station.hasTrackInfo()) {
            contentDescription = app.getLanguageString("access_home_station_with_track_button", "access_suffix_button").replace("#TRACK#", item.station.getTrack()).replace("#ARTIST#", item.station.getArtist());
        }
        contentDescription = contentDescription.replace("#STATION#", item.station.stationName);
        holder.lytButton.setContentDescription(contentDescription);
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout lytRow;
        TextView txtTitle;

        public TitleViewHolder(View view) {
            super(view);
            // The title layout's root must be a RelativeLayout for this cast to succeed.
            lytRow = (RelativeLayout) view;
            txtTitle = view.findViewById(R.id.txtTitle);
        }
    }

    public static class StationViewHolder extends RecyclerView.ViewHolder {

        CardView lytRow;
        ImageView imgStation;
        ImageView imgNowPlaying;
        ImageView imgSpeaker;
        TextView txtNowPlayingLine1;
        TextView txtNowPlayingLine2;
        FrameLayout lytButton;

        public StationViewHolder(View view) {
            super(view);
            lytRow = (CardView) view;
            imgNowPlaying = view.findViewById(R.id.imgNowPlaying);
            imgStation = view.findViewById(R.id.imgStation);
            imgSpeaker = view.findViewById(R.id.imgSpeaker);
            txtNowPlayingLine1 = view.findViewById(R.id.txtNowPlayingLine1);
            txtNowPlayingLine2 = view.findViewById(R.id.txtNowPlayingLine2);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }
}
