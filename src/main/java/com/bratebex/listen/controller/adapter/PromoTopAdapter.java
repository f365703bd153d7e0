/*
 * Feeds a looping carousel of top promos. It reports the item list's size times MULTIPLIER as its
 * count and maps each position back to a real item with modulo, so the list seems to scroll
 * without end. Only PROMO_TOP rows are filled: the image, premium badge, shared click listener,
 * tag and accessibility text. Divider rows are static layouts. An empty list gives a count of
 * zero, so the modulo is never reached with a zero size.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class PromoTopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<PageItem> items = null;

	/**
	 * Sets how many times the list repeats. With 3 items the count is 3000, and position 1004 maps
	 * to 1004 % 3 = 2, the third item.
	 */
	private static final int MULTIPLIER = 1000;

	private ListenMainApplication app;

	private View.OnClickListener promoButtonListener;

	public void setPromoButtonListener(View.OnClickListener promoButtonListener) {
		this.promoButtonListener = promoButtonListener;
	}

	public PromoTopAdapter(ArrayList<PageItem> items){
		this.items = items;
		app = ListenMainApplication.getInstance();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if(viewType == PageItemType.PROMO_TOP.getValue()) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_promo_top, parent, false);
			return new PromoTopViewHolder(v);

		} else if(viewType == PageItemType.SHOW_HIGHLIGHTED_DIVIDER.getValue()) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_show_highlighted_divider, parent, false);
			return new DividerViewHolder(v);
		}

		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		final ArrayList<PageItem> newList = items;

		// Position wraps modulo the real size, so the same item is bound at positions p, p + size,
		// p + 2·size, and so on.
		final PageItem item = newList.get(position % newList.size());

		switch (item.type){
			case PROMO_TOP:
				setPromoTop((PromoTopViewHolder) holder, item);
				break;
		}
	}

	@Override
	public int getItemViewType(int position) {

		final ArrayList<PageItem> newList = items;

		// Must use the same modulo mapping as onBindViewHolder so the holder type matches the item
		// bound to it.
		return newList.get(position % newList.size()).type.getValue();
	}

	@Override
	public int getItemCount() {
		return items.size() * MULTIPLIER;
	}

	private void setPromoTop(PromoTopViewHolder holder, final PageItem item){
		String imgFullUrl = item.block.getHighlightedImageUrl();
		if(imgFullUrl != null)
			GlideApp.with(app).load(imgFullUrl).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgPromo);
		holder.imgPremium.setVisibility(item.block.isPremiumOnly ? View.VISIBLE : View.GONE);

		holder.lytButton.setOnClickListener(promoButtonListener);
		// Carries the block rather than the PageItem, so promoButtonListener receives the block
		// when it reads the tag.
		holder.lytButton.setTag(item.block);

		// The #TITLE# placeholder in the looked-up string is replaced with the block's title.
		String desc = app.getLanguageString("access_home_promo_button", "access_suffix_button")
				.replace("#TITLE#", item.block.title);
		holder.lytButton.setContentDescription(desc);
	}

	// Top Promo
	public static class PromoTopViewHolder extends RecyclerView.ViewHolder {

		ImageView imgPromo;
		ImageView imgPremium;
		FrameLayout lytButton;

		public PromoTopViewHolder(View v) {
			super(v);
			imgPromo = (ImageView) v.findViewById(R.id.imgPromo);
			imgPremium = (ImageView) v.findViewById(R.id.imgPremium);
			lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
		}
	}

	// Divider
	public static class DividerViewHolder extends RecyclerView.ViewHolder {

		public DividerViewHolder(View v) {
			super(v);
		}
	}
}
