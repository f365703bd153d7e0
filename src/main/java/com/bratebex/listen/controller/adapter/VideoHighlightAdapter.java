package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.video.EventsVideo;

import java.util.List;

/**
 * The highlight clips of a video event; a clip's button carries its EventsVideo as tag.
 */
public class VideoHighlightAdapter extends RecyclerView.Adapter<VideoHighlightAdapter.HighlightViewHolder> {

    private final List<EventsVideo> videos;
    private View.OnClickListener videoButtonListener;

    public VideoHighlightAdapter(List<EventsVideo> videos) {
        this.videos = videos;
    }

    public void setVideoButtonListener(View.OnClickListener videoButtonListener) {
        this.videoButtonListener = videoButtonListener;
    }

    @Override
    public HighlightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HighlightViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_highlight, parent, false));
    }

    @Override
    public void onBindViewHolder(HighlightViewHolder holder, int position) {
        EventsVideo video = videos.get(position);
        holder.txtEventTitle.setText(video.getTitle());
        holder.lytButton.setContentDescription(video.getTitle());
        holder.lytButton.setTag(video);
        holder.lytButton.setOnClickListener(videoButtonListener);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public static class HighlightViewHolder extends RecyclerView.ViewHolder {
        TextView txtEventTitle;
        View lytButton;

        public HighlightViewHolder(View view) {
            super(view);
            txtEventTitle = view.findViewById(R.id.txtEventTitle);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }
}
