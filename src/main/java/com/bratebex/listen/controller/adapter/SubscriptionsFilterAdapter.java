/*
 * Shows subscribed shows as round avatar buttons, and tapping one toggles that show's subscription
 * filter in SubscriptionsManager. ListAdapter compares submitted lists with ShowItemDiffCallback.
 * At bind time setShow draws each row as filtered or unfiltered, and the holder's click listener
 * flips the filter and redraws the same views in place. While a row is attached to the window, its
 * holder re-checks the shows feed every 1000 ms to show or hide the new-episode badge. The adapter
 * also keeps the RecyclerView it is attached to, so it can scroll back to the top after the list
 * changes.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.ShowItemDiffCallback;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class SubscriptionsFilterAdapter extends ListAdapter<ShowItem, RecyclerView.ViewHolder> {

	/**
	 * Application singleton, used here as the Glide context, for language strings and for the
	 * shows feed.
	 */
	private ListenMainApplication app = ListenMainApplication.getInstance(); 
    /**
     * Set in onAttachedToRecyclerView and cleared in onDetachedFromRecyclerView; while it is null,
     * list changes schedule no scroll.
     */
    private RecyclerView recItems;

    /**
     * Each new list submission while attached schedules a smooth scroll back to position 0 after
     * 1000 ms, so rapid updates each queue their own scroll.
     */
    @Override
    public void onCurrentListChanged(@NonNull List<ShowItem> previousList, @NonNull List<ShowItem> currentList) {
        if (recItems == null)
            return;
        // Scroll to top after delay
        recItems.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because the adapter may be detached during the 1000 ms delay, and
                // detaching nulls the field.
                if (recItems != null)
                    recItems.getLayoutManager().smoothScrollToPosition(recItems, new RecyclerView.State(),0);
            }
        },1000);
    }

    public SubscriptionsFilterAdapter() {
        // submitList rebinds only the rows that ShowItemDiffCallback reports as added, moved or
        // changed.
        super(new ShowItemDiffCallback());
    }

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        // There is a single row layout, so itemType is ignored here; getItemViewType always
        // returns the SHOW value.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_filter, parent, false);
        return new ShowFilterViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		ShowItem item = getItem(position);
		// The cast holds because onCreateViewHolder creates only ShowFilterViewHolder instances.
		ShowFilterViewHolder vh = (ShowFilterViewHolder) holder;
		setShow(vh, item);
	}
	
	@Override
	public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
		// Starting the badge timer on attach and stopping it on detach means only rows on screen
		// poll the feed; each start creates a fresh Handler.
		if (holder instanceof ShowFilterViewHolder) {
			((ShowFilterViewHolder)holder).startNewActivityTimer();
		}
	}

	@Override
	public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
		if (holder instanceof ShowFilterViewHolder) {
			((ShowFilterViewHolder) holder).stopNewActivityTimer();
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
		return PageItemType.SHOW.getValue();
	}
	
	private void setShow(ShowFilterViewHolder holder, ShowItem show) {
		// Loads through the application context, so the request is not bound to an activity's
		// lifecycle; CircleCrop makes the avatar round.
		GlideApp.with(app)
				.load(show.getHighlightedImageUrl())
				.transform(new MultiTransformation(new CircleCrop()))
				.transition(DrawableTransitionOptions.withCrossFade())
				.into(holder.imgShow);
		ColorMatrix matrix = new ColorMatrix();
		// A show that has a filter is drawn dimmed, with saturation 0.25, alpha 128 of 255 (about
		// half opacity) and the unselected badge drawable. The click listener applies these same
		// two looks the other way round, so the values must be changed in both places together.
		if (SubscriptionsManager.getInstance().hasSubscriptionFilter(show)) {
			matrix.setSaturation(0.25f);
			holder.imgNewActivity.setImageResource(R.drawable.circle_new_activity_unselected);
			holder.imgShow.setImageAlpha(128);
			// Every #SHOW# token in the spoken-label template is replaced with the title, so each
			// button announces its own show.
			String description = app.getLanguageString("access_subscriptions_filter_on_button", "access_suffix_button").replace("#SHOW#", show.title);
			holder.lytButton.setContentDescription(description);
		} else {
			matrix.setSaturation(1.0f); //0 means grayscale
			holder.imgNewActivity.setImageResource(R.drawable.circle_new_activity);
			holder.imgShow.setImageAlpha(255);
			String description = app.getLanguageString("access_subscriptions_filter_off_button", "access_suffix_button").replace("#SHOW#", show.title);
			holder.lytButton.setContentDescription(description);
		}
		ColorMatrixColorFilter cm = new ColorMatrixColorFilter(matrix);
		holder.imgShow.setColorFilter(cm);
		holder.txtShow.setText(show.title);
		// Stored so the holder's click listener and badge timer know which show this row belongs
		// to.
		holder.show = show;
		
		// Show new activity if available
		if (app.showsFeed.hasShowNewEpisodes(show)) {
			holder.imgNewActivity.setVisibility(View.VISIBLE);
		} else {
			holder.imgNewActivity.setVisibility(View.GONE);
		}
	}

    public static class ShowFilterViewHolder extends RecyclerView.ViewHolder {

    	FrameLayout lytButton;
    	ImageView imgShow;
    	ImageView imgNewActivity;
    	TextView txtShow;
    	/**
    	 * Null until startNewActivityTimer runs, and reset to null by stopNewActivityTimer.
    	 * onClick and updateNewActivity both read it, so they depend on the row being attached.
    	 */
    	ListenMainApplication app = null;
    	ShowItem show = null;

    	/**
    	 * Created on attach for the current thread's looper and dropped on detach.
    	 */
    	Handler handler = null;

        public ShowFilterViewHolder(View v) {
            super(v);

            lytButton = (FrameLayout)v.findViewById(R.id.lytButton);
            // Instance field initializers run before this constructor body, so
            // onShowButtonListener is already assigned here.
            lytButton.setOnClickListener(onShowButtonListener);
            imgShow = (ImageView)v.findViewById(R.id.imgShow);
            imgNewActivity = (ImageView)v.findViewById(R.id.imgNewActivity);
            txtShow = (TextView)v.findViewById(R.id.txtShow);
        }

        public View.OnClickListener onShowButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				ColorMatrix matrix = new ColorMatrix();
            	// A filtered show loses its filter and returns to full color, while an unfiltered
            	// one gains the filter and is dimmed. The views are changed directly, and the
            	// adapter is not notified.
            	if (SubscriptionsManager.getInstance().hasSubscriptionFilter(show)) {
            		SubscriptionsManager.getInstance().removeSubscriptionFilter(show);
					matrix.setSaturation(1.0f); //0 means grayscale
					imgNewActivity.setImageResource(R.drawable.circle_new_activity);
					imgShow.setImageAlpha(255);
					String description = app.getLanguageString("access_subscriptions_filter_off_button", "access_suffix_button").replace("#SHOW#", show.title);
					lytButton.setContentDescription(description);
				} else {
					SubscriptionsManager.getInstance().addSubscriptionFilter(show);
					matrix.setSaturation(0.25f);
					imgNewActivity.setImageResource(R.drawable.circle_new_activity_unselected);
					imgShow.setImageAlpha(128);
					String description = app.getLanguageString("access_subscriptions_filter_on_button", "access_suffix_button").replace("#SHOW#", show.title);
					lytButton.setContentDescription(description);
				}
	    		ColorMatrixColorFilter cm = new ColorMatrixColorFilter(matrix);
	    		imgShow.setColorFilter(cm);
	        }
        };
        
        public void startNewActivityTimer() {
        	// Fetched again here because stopNewActivityTimer cleared it on the previous detach.
        	app = ListenMainApplication.getInstance(); 
        	handler = new Handler();
			handler.postDelayed(newActivityTimer, 1000);
			updateNewActivity();
        }
        
        public void stopNewActivityTimer() {
        	app = null;
			// Must follow startNewActivityTimer, which creates the handler. removeCallbacks drops
			// every pending post of newActivityTimer, so no update runs after detach.
			handler.removeCallbacks(newActivityTimer);
			handler = null;
        }
        
        private Runnable newActivityTimer = new Runnable() {

			@Override
			public void run() {
				updateNewActivity();
			}
        	
        };

    	/**
    	 * Leaves the badge alone when no show is bound yet, but always reposts itself 1000 ms
    	 * later, so the loop runs until stopNewActivityTimer removes it.
    	 */
    	private void updateNewActivity() {
    		if (show != null) {
    			if (app.showsFeed.hasShowNewEpisodes(show)) {
    				imgNewActivity.setVisibility(View.VISIBLE);
    			} else {
    				imgNewActivity.setVisibility(View.GONE);
    			}
    		}
			handler.postDelayed(newActivityTimer, 1000);
		}
        
    }
    
}
