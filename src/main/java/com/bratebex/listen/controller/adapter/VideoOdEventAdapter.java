/*
 * Shows video events with the on-demand row layout, reusing the parent's holder, shared click
 * listener and item tag. The button label is picked from isOnDemand first and then isLive. No
 * date, stream status or timer is used for these rows.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class VideoOdEventAdapter extends VideoEventAdapter {

	public VideoOdEventAdapter(List<VideoEventItem> items) {
        super(items);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
		if (itemType == PageItemType.VIDEO_EVENT.getValue()) {
			// The holder looks up its views by id in this layout, so row_video_od_event must
			// provide every id that setVideoEvent writes to.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_od_event, parent, false);
			return new VideoEventViewHolder(view);
		}
		return null;
	}

	@Override
	protected void setVideoEvent(VideoEventAdapter.VideoEventViewHolder holder, VideoEventItem item) {

		// A null item leaves the recycled row as it was, rather than clearing it.
		if (item != null) {
			if (item.getImageHeroSmallUrl() != null) {
				GlideApp.with(app)
						.load(item.getImageHeroSmallUrl())
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(holder.imgEvent);
			}

			holder.txtEventTitle.setText(item.getTitle());
			// isOnDemand is checked before isLive, so an item that is both gets the watch-now
			// label.
			if (item.isOnDemand()) {
				holder.txtButton.setText(app.getLanguageString("video_watch_now"));
			} else if (item.isLive()) {
				holder.txtButton.setText(app.getLanguageString("video_watch_live"));
			} else {
				holder.txtButton.setText(app.getLanguageString("video_view_event"));
			}
			holder.carButton.setCardBackgroundColor(item.getHighlightColor());
			// Same wiring as the parent: one shared listener, with the item carried as the
			// button's tag.
			holder.lytButton.setOnClickListener(eventButtonListener);
			holder.lytButton.setTag(item);

			String description = app.getLanguageString("access_shows_show_button", "access_suffix_button").replace("#SHOW#", item.getTitle());
			holder.lytButton.setContentDescription(description);
		}
	}

    /**
     * Left empty so the parent's startTimer never runs; this binding never sets holder.item, which
     * update() would read.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {

    }

    /**
     * Also left empty, because stopTimer expects the handler that startTimer would have created.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {

    }
}
