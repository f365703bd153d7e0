package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;

import java.util.ArrayList;

/**
 * The list of all stations: titles and station cards (with their "more" button). Both buttons of a
 * card carry its StationListItem as tag.
 */
public class StationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<PageItem> items;
    private View.OnClickListener stationButtonListener;
    private View.OnClickListener stationMoreButtonListener;

    public StationsAdapter(ArrayList<PageItem> items) {
        this.items = items;
    }

    public void setStationButtonListener(View.OnClickListener stationButtonListener) {
        this.stationButtonListener = stationButtonListener;
    }

    public void setStationMoreButtonListener(View.OnClickListener stationMoreButtonListener) {
        this.stationMoreButtonListener = stationMoreButtonListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == PageItemType.STATION.getValue()) {
            return new StationViewHolder(inflater.inflate(R.layout.row_home_station, parent, false));
        } else if (viewType == PageItemType.TITLE_LARGE.getValue()) {
            return new AudiblesAdapter.TitleViewHolder(inflater.inflate(R.layout.row_title_large, parent, false));
        }
        return new AudiblesAdapter.TitleViewHolder(inflater.inflate(R.layout.row_title, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageItem item = items.get(position);
        if (item.type == PageItemType.STATION) {
            ((StationViewHolder) holder).setStation(item, stationButtonListener, stationMoreButtonListener);
        } else {
            ((AudiblesAdapter.TitleViewHolder) holder).txtTitle.setText(item.title);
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
}
