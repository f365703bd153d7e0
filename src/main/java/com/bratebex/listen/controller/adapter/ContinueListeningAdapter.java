package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.OnDemandProgress;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.Objects;

/**
 * The episodes the user has started, as cards on the home page: the card opens the episode's
 * preview and its button plays it; both carry the AudibleOnDemandItem as tag.
 */
public class ContinueListeningAdapter extends ListAdapter<AudibleOnDemandItem, ContinueListeningAdapter.AudibleViewHolder> {

    private final ListenMainApplication app = ListenMainApplication.getInstance();
    private View.OnClickListener audibleButtonListener;
    private View.OnClickListener playButtonListener;

    public ContinueListeningAdapter() {
        super(new DiffUtil.ItemCallback<AudibleOnDemandItem>() {
            @Override
            public boolean areItemsTheSame(@NonNull AudibleOnDemandItem oldItem, @NonNull AudibleOnDemandItem newItem) {
                return Objects.equals(oldItem.id, newItem.id);
            }

            @Override
            public boolean areContentsTheSame(@NonNull AudibleOnDemandItem oldItem, @NonNull AudibleOnDemandItem newItem) {
                return oldItem == newItem;
            }
        });
    }

    public void setAudibleButtonListener(View.OnClickListener audibleButtonListener) {
        this.audibleButtonListener = audibleButtonListener;
    }

    public void setPlayButtonListener(View.OnClickListener playButtonListener) {
        this.playButtonListener = playButtonListener;
    }

    @NonNull
    @Override
    public AudibleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AudibleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_continue_listening, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AudibleViewHolder holder, int position) {
        AudibleOnDemandItem audible = getItem(position);

        if (audible.imageUrl != null) {
            GlideApp.with(app).load(audible.imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgAudible);
        }
        holder.txtTitle.setText(audible.title);
        OnDemandProgress.setOnDemandProgress(holder.txtInfo, holder.prgListen, audible);

        holder.imgPlay.setImageResource(app.isAudiblePlaying(audible) ? R.drawable.pause_small : R.drawable.play_small);
        holder.imgPlay.setTag(audible);
        holder.imgPlay.setOnClickListener(playButtonListener);
        holder.imgPlay.setContentDescription(app.getLanguageString("access_audibles_play_button").replace("#TITLE#", audible.title));

        holder.lytButton.setTag(audible);
        holder.lytButton.setOnClickListener(audibleButtonListener);
        holder.lytButton.setContentDescription(app.getLanguageString("access_audibles_audible_button", "access_suffix_button").replace("#TITLE#", audible.title));
    }

    public static class AudibleViewHolder extends RecyclerView.ViewHolder {
        ImageView imgAudible, imgPlay;
        TextView txtTitle, txtInfo;
        ProgressBar prgListen;
        View lytButton;

        public AudibleViewHolder(View view) {
            super(view);
            imgAudible = view.findViewById(R.id.imgAudible);
            imgPlay = view.findViewById(R.id.imgPlay);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtInfo = view.findViewById(R.id.txtInfo);
            prgListen = view.findViewById(R.id.prgListen);
            lytButton = view.findViewById(R.id.lytButton);
        }
    }
}
