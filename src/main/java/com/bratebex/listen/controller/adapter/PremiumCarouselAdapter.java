package com.bratebex.listen.controller.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * The premium stations or shows of the premium prompt as an endless carousel: positions wrap around
 * the list, so it scrolls both ways from a start far into it.
 */
public class PremiumCarouselAdapter extends ListAdapter<Object, PremiumCarouselAdapter.ItemViewHolder> {

    private static final int ROUNDS = 1000;

    private final ListenMainApplication app = ListenMainApplication.getInstance();

    public PremiumCarouselAdapter() {
        super(new DiffUtil.ItemCallback<Object>() {
            @Override
            public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
                return oldItem.equals(newItem);
            }

            @SuppressLint("DiffUtilEquals")
            @Override
            public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
                return oldItem.equals(newItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        int size = getCurrentList().size();
        return size == 0 ? 0 : size * ROUNDS;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_premium_carousel, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        Object item = getCurrentList().get(position % getCurrentList().size());
        String imageUrl = null;
        if (item instanceof StationListItem) {
            imageUrl = app.getStationListenBarLogoUrl(((StationListItem) item).stationCode);
            holder.imgStation.setContentDescription(((StationListItem) item).stationName);
        } else if (item instanceof ShowItem) {
            imageUrl = ((ShowItem) item).getImageUrl();
            holder.imgStation.setContentDescription(((ShowItem) item).getTitle());
        }
        if (imageUrl != null) {
            GlideApp.with(app).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgStation);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imgStation;

        public ItemViewHolder(View view) {
            super(view);
            imgStation = view.findViewById(R.id.imgStation);
        }
    }
}
