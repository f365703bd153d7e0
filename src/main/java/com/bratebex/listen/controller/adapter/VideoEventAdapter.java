/*
 * Shows video events from a list handed to the constructor, and the adapter keeps that list by
 * reference, so changes to it need the usual RecyclerView notify calls. setVideoEvent fills each
 * row and stores the item on its holder. While a row is attached to the window, the holder
 * refreshes its stream status, button label and date every 10 seconds through a Handler. One click
 * listener, set by the owner, is shared by every row, and each button carries its item as the view
 * tag so the listener can tell which event was tapped.
 */
package com.bratebex.listen.controller.adapter;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class VideoEventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected ListenMainApplication app = null;
    protected List<VideoEventItem> items = null;

    /**
     * Read at bind time, so rows bound before setEventButtonListener keep the earlier listener
     * until they are bound again.
     */
    protected View.OnClickListener eventButtonListener;

    public void setEventButtonListener(View.OnClickListener listener)
    {
        eventButtonListener = listener;
    }

	public VideoEventAdapter(List<VideoEventItem> items) {
        this.items = items;
        app = ListenMainApplication.getInstance();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
		// Only the VIDEO_EVENT type, which getItemViewType always returns, gets a holder.
		if (itemType == PageItemType.VIDEO_EVENT.getValue()) {
        	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_event, parent, false);
			return new VideoEventAdapter.VideoEventViewHolder(view);
        }
		return null;
	}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder creating only VideoEventViewHolder instances.
        VideoEventAdapter.VideoEventViewHolder vh = (VideoEventAdapter.VideoEventViewHolder) holder;
        setVideoEvent(vh, items.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return PageItemType.VIDEO_EVENT.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
	public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
		if (holder instanceof VideoEventAdapter.VideoEventViewHolder) {
			((VideoEventAdapter.VideoEventViewHolder)holder).startTimer();
		}
	}

	@Override
	public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
		if (holder instanceof VideoEventAdapter.VideoEventViewHolder) {
			((VideoEventAdapter.VideoEventViewHolder) holder).stopTimer();
		}
	}

    protected void setVideoEvent(VideoEventAdapter.VideoEventViewHolder holder, VideoEventItem item) {

        // No image request is made when the small hero URL is missing, so the ImageView keeps
        // whatever it showed for its previous item.
        if (item != null && item.getImageHeroSmallUrl() != null)
        {
            GlideApp.with(app)
                    .load(item.getImageHeroSmallUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgEvent);
        }

        holder.txtEventTitle.setText(item.getTitle());
        holder.txtEventDate.setText(item.getLiveStartAtDate());
        // The item must be stored before update(), which reads it. If binding comes before
        // attachment, the handler is still null, so this call refreshes the views without
        // scheduling a repeat.
        holder.setItem(item);
        holder.update();

        holder.carButton.setCardBackgroundColor(item.getHighlightColor());

        holder.lytButton.setOnClickListener(eventButtonListener);
        // The tag lets the shared listener get the tapped row's VideoEventItem from the clicked
        // view.
        holder.lytButton.setTag(item);

        // All #SHOW# tokens in the spoken-label template are replaced with the event title.
        String description = app.getLanguageString("access_shows_show_button","access_suffix_button").replace("#SHOW#", item.getTitle());
        holder.lytButton.setContentDescription(description);
    }

	public static class VideoEventViewHolder extends RecyclerView.ViewHolder {

        ImageView imgEvent;
        TextView txtEventTitle;
        TextView txtEventDate;
        LinearLayout lytEventStreamStatus;
        TextView txtEventStreamStatus;
        TextView txtButton;
        LinearLayout lytLive;
        CardView carButton;
        FrameLayout lytButton;

        VideoEventItem item = null;
    	ListenMainApplication app = ListenMainApplication.getInstance();

    	/**
    	 * Created in startTimer and set back to null in stopTimer; update() reposts only while it
    	 * is non-null.
    	 */
    	Handler handler = null;

        public VideoEventViewHolder(View v) {
            super(v);
            imgEvent = (ImageView)v.findViewById(R.id.imgEvent);
            txtEventTitle = (TextView)v.findViewById(R.id.txtEventTitle);
            txtEventDate = (TextView)v.findViewById(R.id.txtEventDate);
            lytEventStreamStatus = (LinearLayout)v.findViewById(R.id.lytEventStreamStatus);
            txtEventStreamStatus = (TextView)v.findViewById(R.id.txtEventStreamStatus);
            txtButton = (TextView)v.findViewById(R.id.txtButton);
            lytLive = (LinearLayout)v.findViewById(R.id.lytLive);
            carButton = (CardView)v.findViewById(R.id.carButton);
            lytButton = (FrameLayout)v.findViewById(R.id.lytButton);
        }
        
        public void setItem(VideoEventItem item_) {
        	item = item_;
        }
        
        public void startTimer() {
			Log.d("PRG", "startTimer()");
			handler = new Handler();
			// The first refresh happens right away through update(), and the posted runnable
			// repeats it every 10000 ms.
			handler.postDelayed(progressTimer, 10000);
			update();
        }

        public void stopTimer() {
			Log.d("PRG", "stopTimer()");
			// removeCallbacks clears every pending post of progressTimer before the handler is
			// dropped, so the refresh stops rescheduling after detach.
			handler.removeCallbacks(progressTimer);
			handler = null;
        }
        
        private Runnable progressTimer = new Runnable() {

			@Override
			public void run() {
				update();
			}

        };

		private void update() {

			// Stream status
			VideoManager.getInstance().updateLiveStreamStatus(lytEventStreamStatus, txtEventStreamStatus, item);

            // isPost is tested before isLive, so an item that reports both gets the watch-now
            // label and hides the date and live badge. Only an event that is neither shows its
            // start date.
            if (item.isPost()) {
                txtButton.setText(app.getLanguageString("video_watch_now"));
                txtEventDate.setVisibility(View.GONE);
                lytLive.setVisibility(View.GONE);
            } else if (item.isLive()) {
                txtButton.setText(app.getLanguageString("video_watch_live"));
                lytLive.setVisibility(View.VISIBLE);
                txtEventDate.setVisibility(View.GONE);
            }
            else {
                txtButton.setText(app.getLanguageString("video_view_event"));
                lytLive.setVisibility(View.GONE);
                txtEventDate.setVisibility(View.VISIBLE);
                txtEventDate.setText(item.getLiveStartAtDate());
            }

            // Repeats only while attached; a bind-time call made before startTimer finds the
            // handler null and stops here.
            if (handler != null)
                handler.postDelayed(progressTimer, 10000);
		}
    }
}
