package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;

/**
 * The season buttons of a show's episode list; each carries its season number as tag, and the
 * current season is drawn selected.
 */
public class SeasonsAdapter extends RecyclerView.Adapter<SeasonsAdapter.SeasonViewHolder> {

    private final ArrayList<Integer> seasonNumbers;
    private final View.OnClickListener seasonButtonListener;
    private final ListenMainApplication app = ListenMainApplication.getInstance();
    private int currentSeason = -1;

    public SeasonsAdapter(ArrayList<Integer> seasonNumbers, View.OnClickListener seasonButtonListener) {
        this.seasonNumbers = seasonNumbers != null ? seasonNumbers : new ArrayList<Integer>();
        this.seasonButtonListener = seasonButtonListener;
    }

    public void setCurrentSeason(int currentSeason) {
        this.currentSeason = currentSeason;
    }

    @Override
    public SeasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SeasonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_season, parent, false));
    }

    @Override
    public void onBindViewHolder(SeasonViewHolder holder, int position) {
        int season = seasonNumbers.get(position);
        boolean selected = season == currentSeason;

        holder.txtSeason.setText(app.getLanguageString("now_playing_podcast_season") + " " + season);
        holder.txtSeason.setSelected(selected);
        holder.txtSeason.setBackgroundColor(selected ? app.getAppColor() : app.getResources().getColor(R.color.grey_ccc));
        holder.txtSeason.setTextColor(app.getResources().getColor(selected ? R.color.white : R.color.grey_555));
        holder.txtSeason.setTag(season);
        holder.txtSeason.setOnClickListener(seasonButtonListener);
    }

    @Override
    public int getItemCount() {
        return seasonNumbers.size();
    }

    public static class SeasonViewHolder extends RecyclerView.ViewHolder {
        TextView txtSeason;

        public SeasonViewHolder(View view) {
            super(view);
            txtSeason = view.findViewById(R.id.txtSeason);
        }
    }
}
