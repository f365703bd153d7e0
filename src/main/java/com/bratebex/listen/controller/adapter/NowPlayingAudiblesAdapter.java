/*
 * Renders a mixed list of page items as RecyclerView rows: audible cards, a sign-in button, a
 * view-all button, a loading row and two sizes of divider. getItemViewType reports each item's
 * type value, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder
 * casts the holder back and fills it from the same item. The click listeners and station colour
 * set through the setters are shared by every row and are only read at bind time, so set them
 * before the list is shown.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class NowPlayingAudiblesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Stored as given, not copied, so positions index straight into the caller's list and changes
	 * to it show up after the adapter is notified.
	 */
	private ArrayList<PageItem> items = null;

	private ListenMainApplication app;
	/**
	 * Base colour for the audible and sign-in cards; each card shows it darkened by darkenColor.
	 */
	private int stationColor = 0;

	/**
	 * Read when a row is bound, so replacing a listener later only affects rows bound after that.
	 */
	private View.OnClickListener audibleButtonListener;
	private View.OnClickListener viewAllButtonListener;
	private View.OnClickListener signInButtonListener;

	public void setAudibleButtonListener(View.OnClickListener audibleButtonListener) {
		this.audibleButtonListener = audibleButtonListener;
	}

	public void setViewAllButtonListener(View.OnClickListener viewAllButtonListener) {
		this.viewAllButtonListener = viewAllButtonListener;
	}

	public void setSignInButtonListener(View.OnClickListener signInButtonListener) {
		this.signInButtonListener = signInButtonListener;
	}

	public void setStationColor(int stationColor) {
		this.stationColor = stationColor;
	}

	public NowPlayingAudiblesAdapter(ArrayList<PageItem> items){
		this.items = items;
		app = ListenMainApplication.getInstance();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is the value returned by getItemViewType, so each branch matches one
		// PageItemType's getValue().
		if(viewType == PageItemType.AUDIBLE.getValue()) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_now_playing_audible, parent, false);
			return new AudibleViewHolder(v);

		} else if(viewType == PageItemType.SIGN_IN_BUTTON.getValue()){
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_now_playing_sign_in, parent, false);
			return new SignInViewHolder(v);

		} else if(viewType == PageItemType.VIEW_ALL_BUTTON.getValue()) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_now_playing_view_all, parent, false);
			return new ViewAllButtonViewHolder(v);

		} else if(viewType == PageItemType.LOADING_RELATED.getValue()) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_now_playing_loading, parent, false);
			return new LoadingRelatedViewHolder(v);

		} else if(viewType == PageItemType.LARGE_DIVIDER.getValue()) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_now_playing_large_divider, parent, false);
			return new DividerViewHolder(v);

		} else if(viewType == PageItemType.VERY_LARGE_DIVIDER.getValue()) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_now_playing_very_large_divider, parent, false);
			return new DividerViewHolder(v);
		}

		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final PageItem item = items.get(position);

		// The cast in each case relies on onCreateViewHolder having built the holder for this same
		// item type. Divider types have no case because their rows hold nothing to fill.
		switch (item.type){
			case AUDIBLE:
				setAudible((AudibleViewHolder) holder, item.audible);
				break;
			case SIGN_IN_BUTTON:
				setSignInButton((SignInViewHolder) holder, item.title);
				break;
			case VIEW_ALL_BUTTON:
				setViewAllButton((ViewAllButtonViewHolder) holder, item.title);
				break;
			case LOADING_RELATED:
				setLoadingRelated((LoadingRelatedViewHolder) holder, item.title);
				break;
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

	/**
	 * The card colour, image, premium badge, texts and tag are all set on every bind because the
	 * holder may be recycled from another audible.
	 */
	private void setAudible(AudibleViewHolder holder, final AudibleItem item){
		holder.lytRow.setCardBackgroundColor(darkenColor(stationColor));

		String image = item.getImageUrl();
		if(image != null)
			GlideApp.with(app).load(image).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgAudible);
		else
			holder.imgAudible.setImageBitmap(null);

		holder.imgPremium.setVisibility(item.isPremiumOnly ? View.VISIBLE : View.GONE);

		holder.txtTitle.setText(item.title.trim());
		holder.txtInfo.setText(item.getInfo());

		holder.lytButton.setOnClickListener(audibleButtonListener);
		// The shared audibleButtonListener reads this tag to learn which AudibleItem was tapped.
		holder.lytButton.setTag(item);
		// The #TITLE# placeholder gets the untrimmed title, unlike the visible text, which is
		// trimmed.
		String desc = app.getLanguageString("access_now_playing_audible_button").replace("#TITLE#", item.title);
		holder.lytButton.setContentDescription(desc);
	}

	private void setViewAllButton(ViewAllButtonViewHolder holder, final String title){
		holder.txtTitle.setText(title.trim());
		// The click is attached to the title text itself, not to a surrounding layout.
		holder.txtTitle.setOnClickListener(viewAllButtonListener);
	}

	private void setSignInButton(SignInViewHolder holder, final String title){
		holder.lytRow.setCardBackgroundColor(darkenColor(stationColor));
		holder.txtTitle.setText(title.trim());
		holder.txtTitle.setOnClickListener(signInButtonListener);
	}

	private void setLoadingRelated(LoadingRelatedViewHolder holder, final String title){
		holder.txtTitle.setText(title.trim());
	}

	/**
	 * Converts to HSV and scales only the value (brightness) by 0.8, keeping hue and saturation.
	 * For example, red 0xFFFF0000 is HSV (0, 1, 1), which becomes (0, 1, 0.8), so each channel is
	 * 255 × 0.8 = 204 and the result is 0xFFCC0000. HSVToColor(float[]) always returns an opaque
	 * colour.
	 */
	protected int darkenColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f; // value component
		return Color.HSVToColor(hsv);
	}

	// Audible
	public static class AudibleViewHolder extends RecyclerView.ViewHolder {

		CardView lytRow;
		ImageView imgAudible;
		ImageView imgPremium;
		TextView txtTitle;
		TextView txtInfo;
		FrameLayout lytButton;

		public AudibleViewHolder(View v) {
			super(v);
			// The inflated row's root view is the card itself, so it is cast directly rather than
			// looked up by id.
			lytRow = (CardView) v;
			imgAudible = (ImageView) v.findViewById(R.id.imgAudible);
			imgPremium = (ImageView) v.findViewById(R.id.imgPremium);
			txtTitle = (TextView) v.findViewById(R.id.txtTitle);
			txtInfo = (TextView) v.findViewById(R.id.txtInfo);
			lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
		}
	}

	// View All
	public static class ViewAllButtonViewHolder extends RecyclerView.ViewHolder {

		TextView txtTitle;

		public ViewAllButtonViewHolder(View v) {
			super(v);
			txtTitle = (TextView) v.findViewById(R.id.txtTitle);
		}
	}

	// Sign In
	public static class SignInViewHolder extends RecyclerView.ViewHolder {

		CardView lytRow;
		TextView txtTitle;
		FrameLayout lytButton;

		public SignInViewHolder(View v) {
			super(v);
			lytRow = (CardView) v;
			txtTitle = (TextView) v.findViewById(R.id.txtTitle);
			lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
		}
	}

	// Loading Related
	public static class LoadingRelatedViewHolder extends RecyclerView.ViewHolder {

		TextView txtTitle;

		public LoadingRelatedViewHolder(View v) {
			super(v);
			txtTitle = (TextView) v.findViewById(R.id.txtTitle);
		}
	}

	// Divider
	public static class DividerViewHolder extends RecyclerView.ViewHolder {

		public DividerViewHolder(View v) {
			super(v);
		}
	}

}
