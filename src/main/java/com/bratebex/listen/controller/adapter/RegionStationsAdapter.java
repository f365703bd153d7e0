package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * The regional versions of a station to choose from: one button per location (its "name"), tagged
 * with the location's "id".
 */
public class RegionStationsAdapter extends RecyclerView.Adapter<RegionStationsAdapter.RegionViewHolder> {

    private ArrayList<Map<String, String>> locations;
    private View.OnClickListener stationButtonListener;
    private int stationButtonColor;

    public RegionStationsAdapter(ArrayList<Map<String, String>> locations) {
        this.locations = locations;
    }

    public void setStationButtonListener(View.OnClickListener stationButtonListener) {
        this.stationButtonListener = stationButtonListener;
    }

    public void setStationButtonColor(int stationButtonColor) {
        this.stationButtonColor = stationButtonColor;
    }

    public void setLocation(ArrayList<Map<String, String>> locations) {
        this.locations = locations;
        notifyDataSetChanged();
    }

    @Override
    public RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RegionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_region_station, parent, false));
    }

    @Override
    public void onBindViewHolder(RegionViewHolder holder, int position) {
        Map<String, String> location = locations.get(position);
        holder.lytRow.setCardBackgroundColor(stationButtonColor);
        holder.txtTitle.setText(location.get("name"));
        holder.lytButton.setContentDescription(location.get("name"));
        holder.lytButton.setTag(location.get("id"));
        holder.lytButton.setOnClickListener(stationButtonListener);
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    public static class RegionViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        TextView txtTitle;
        View lytButton;

        public RegionViewHolder(View view) {
            super(view);
            lytRow = (CardView) view;
            txtTitle = view.findViewById(R.id.txtTitle);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }
}
