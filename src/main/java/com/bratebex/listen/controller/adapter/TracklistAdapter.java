/*
 * Lists tracks with section titles, and ListAdapter compares submitted PageItem lists through
 * PageItemDiffCallback. Each PageItem's type chooses both the view type and the layout. TRACK rows
 * show artwork, title, artist and a time string, and TITLE rows show a single heading. Track
 * holders run a now-playing timer between window attach and detach. The adapter keeps its
 * RecyclerView so it can scroll to the top a second after each list change.
 */
package com.bratebex.listen.controller.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.TracklistItem;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.PageItemDiffCallback;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class TracklistAdapter extends ListAdapter<PageItem, RecyclerView.ViewHolder> {

	private ListenMainApplication app = ListenMainApplication.getInstance();
	private View.OnClickListener audibleButtonListener;
    /**
     * Holds the attached RecyclerView between onAttachedToRecyclerView and
     * onDetachedFromRecyclerView, and is null otherwise.
     */
    private RecyclerView recItems;

	public void setAudibleButtonListener(View.OnClickListener listener)
	{
		audibleButtonListener = listener;
	}

	public TracklistAdapter() {
        super(new PageItemDiffCallback());
    }

    @Override
    public void onCurrentListChanged(@NonNull List<PageItem> previousList, @NonNull List<PageItem> currentList) {
        // With no RecyclerView attached, nothing is scheduled; otherwise each list change queues a
        // smooth scroll to position 0 after 1000 ms.
        if (recItems == null)
            return;
        // Scroll to top after delay
        recItems.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-checked because detaching during the delay nulls the field.
                if (recItems != null)
                    recItems.getLayoutManager().smoothScrollToPosition(recItems, new RecyclerView.State(),0);
            }
        },1000);
    }

    @Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
		// itemType comes from getItemViewType, which is item.type.getValue(). Only TRACK and TITLE
		// items get a holder, and the casts in onBindViewHolder rely on this mapping.
		if (itemType == PageItemType.TRACK.getValue()) {
        	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_track, parent, false);
			return new TrackViewHolder(view);
        } else if (itemType == PageItemType.TITLE.getValue()) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_track_title, parent, false);
			return new TitleViewHolder(view);
		}
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		PageItem item = getItem(position);
		// Dispatches on the item's own type, so it matches the holder created for that type; an
		// item of any other type is left unbound.
		if (item.type == PageItemType.TRACK) {
			TrackViewHolder vh = (TrackViewHolder) holder;
			setTrack(vh, item.track);
		} else if (item.type == PageItemType.TITLE) {
			TitleViewHolder vh = (TitleViewHolder) holder;
			setTitle(vh, item);
		}
	}

	@Override
	public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
		// Title rows have no timer, so only track holders are started and stopped.
		if (holder instanceof TrackViewHolder) {
			((TrackViewHolder)holder).startNowPlayingTimer();
		}
	}

	@Override
	public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
		if (holder instanceof TrackViewHolder) {
			((TrackViewHolder) holder).stopNowPlayingTimer();
		}
	}

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recItems) {
        super.onAttachedToRecyclerView(recItems);
        this.recItems = recItems;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recItems = null;
    }

	@Override
	public int getItemViewType(int position) {

		PageItem item = getItem(position);
		// Returning the enum's int value lets onCreateViewHolder compare it directly with
		// PageItemType values.
		return item.type.getValue();
	}

	/**
	 * Artwork is center-cropped before RoundedCorners(16) runs, so the corners are cut on the
	 * cropped image. The track title is trimmed of surrounding whitespace, while the artist text
	 * is shown as it is.
	 */
	private void setTrack(TrackViewHolder holder, TracklistItem item) {

		// Track artwork
		GlideApp.with(app)
				.load(item.nowPlayingSmallImage)
				.transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(16)))
				.transition(DrawableTransitionOptions.withCrossFade())
				.into(holder.imgTrack);

		// Track title, artist
		holder.txtTitle.setText(item.nowPlayingTrack.trim());
		holder.txtInfo.setText(item.nowPlayingArtist);

		Log.d("TRA", "track: " + item.toString());
		Log.d("TRA", "duration: " + item.getStartHoursMinsSecs());
		// The duration view is filled from getStartHoursMinsSecs, the same value logged on the
		// line above.
		holder.txtDuration.setText(item.getStartHoursMinsSecs());

		// Now playing
		holder.setTrack(item);
	}

	private void setTitle(TitleViewHolder holder, PageItem item) {
		holder.txtTitle.setText(item.title);
	}

	public static class TitleViewHolder extends RecyclerView.ViewHolder {

		RelativeLayout lytRow;
		TextView txtTitle;

		public TitleViewHolder(View v) {
			super(v);

			// The row's root view is itself the RelativeLayout, so it is cast rather than looked
			// up.
			lytRow = (RelativeLayout)v;
			txtTitle = (TextView)v.findViewById(R.id.txtTitle);
		}

	}

}
