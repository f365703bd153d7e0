package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.StationItem;

import java.util.ArrayList;

/**
 * The stations with a chosen region, in the settings: the station and its region; a row carries its
 * StationItem as tag.
 */
public class SettingsRegionStationsAdapter extends RecyclerView.Adapter<SettingsRegionStationsAdapter.StationViewHolder> {

    private final ArrayList<StationItem> stations;
    private View.OnClickListener stationButtonListener;

    public SettingsRegionStationsAdapter(ArrayList<StationItem> stations) {
        this.stations = stations;
    }

    public void setStationButtonListener(View.OnClickListener stationButtonListener) {
        this.stationButtonListener = stationButtonListener;
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_settings_region_station, parent, false));
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {
        StationItem station = stations.get(position);
        holder.txtTitle.setText(station.getRootAttribute("name"));
        holder.txtInfo.setText(station.getName());
        holder.lytButton.setContentDescription(station.getRootAttribute("name") + ", " + station.getName());
        holder.lytButton.setTag(station);
        holder.lytButton.setOnClickListener(stationButtonListener);
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    public static class StationViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle, txtInfo;
        View lytButton;

        public StationViewHolder(View view) {
            super(view);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtInfo = view.findViewById(R.id.txtInfo);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }
}
