/*
 * Shows a bottom-sheet preview of one on-demand episode: artwork, title, duration, description,
 * expiry, listening progress, and play, listen-later and share buttons. The caller sets the
 * episode, and optionally the show and the play listener, before the view is created, because
 * onCreateView fills the layout only when an episode is present. updateButtons redraws the button
 * icons, accessibility text and progress. It runs after view creation, after on-demand audio
 * events while the fragment is resumed, and when the bookmark animation ends. Audio listeners are
 * added to the app and to the Chromecast manager in onResume and removed in onPause.
 */
package com.bratebex.listen.controller.fragment;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.OnDemandProgress;
import com.bratebex.listen.view.ExpandedBottomSheetDialogFragment;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.utils.Log;

/**
 * Acts as its own audio event listener, so the same instance is added and removed in the resume
 * and pause callbacks.
 */
public class EpisodePreviewDialogFragment extends ExpandedBottomSheetDialogFragment implements AudioEventListener {
	/// Views
	private View rootView = null;
	
	// app state
	private ListenMainApplication app = null;
	
	// show
	private ShowItem show = null;
	
	// episode
	private AudibleOnDemandItem episode = null;
	
	
	/// Listeners
	// on play click
	private View.OnClickListener onPlayClickListener = null;
	
	// on listen later button
	public View.OnClickListener onListenLaterButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// A tap on an expired episode does nothing at all: no analytics event and no bookmark
    		// change.
    		if (!episode.isExpired()) {
	    		AnalyticsManager.getInstance().sendEvent(episode.getCategory(), "later", episode.getAnalyticsId(), 0L);
	    		
	 	    	// check user login
	 	    	if (app.isUserLoggedIn()) {
	 	    		// user logged in
	 	    		if (!BookmarkManager.getInstance().containsBookmarkAudible(episode.id)) {
	 	    			// The episode is not yet bookmarked, so this tap adds it; haptic feedback
	 	    			// and the host's "added" animation happen only in this direction.
	 	    			Log.d("AUD addBookmarkAudible(" + episode + ")");
	 	    			// vibrate if going to bookmarked state
	 	    			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	    	    		BookmarkManager.getInstance().addBookmarkAudible(episode);
	    	    		
	    	    		startLaterAddedAnim();
	 	    		}
	 	    		else {
	 	    			Log.d("AUD deleteBookmarkAudible(" + episode.id + ")");
	 	    			// A second tap on an already bookmarked episode removes it, with no haptic
	 	    			// feedback.
	 	    			BookmarkManager.getInstance().deleteBookmarkAudible(episode.id);
	 	    		}
	    	    	
	 	    		// Runs after both adding and removing; the button shows a 500 ms progress
	 	    		// fill, and its last frame calls updateButtons, which reads the new bookmark
	 	    		// state back from BookmarkManager.
	 	    		animateBookmarkButton();
	 	    	}
	 	    	else {
	 	    		// user not logged in - launch login page
	 	    		Intent i = new Intent(getLifecycleActivity(), LoginActivity.class);
	 	        	// A logged-out user is sent to the login screen with request code 1234
	 	        	// instead, and the bookmark is not added on this tap.
	 	        	i.putExtra("fromSettings", true);
	 	    		startActivityForResult(i, 1234);
	 	    	}
    		}
    	}
    };
    
    // on share button
  	public View.OnClickListener onShareButtonListener = new View.OnClickListener() {
      	@Override
      	public void onClick(View v) {
      		// send analytics events
      	    AnalyticsManager.getInstance().sendEvent("drawer", "share", null, 0L);
      	    
      	    // share app
      	    String subject = app.getLanguageString("share_subject");
      	    // The #APP# placeholder in the subject becomes the app name.
      	    subject = subject.replace("#APP#", getString(R.string.app_name));
      	    
      	    String body = null;
      	    String link = null;
      	    // With no episode, body and link stay null and only the subject is passed to share.
      	    if (episode != null) {
      	    	// replace
      	    	if (episode.type.equals("podcast_episode")) {
      	    		// The template is chosen by episode type: podcast, box set, or a listen-again
      	    		// show with or without a handle.
      	    		body = app.getLanguageString("share_podcast_episode").replace("#TITLE#", episode.title);
      	    	}
      	    	else if (episode.type.equals("boxset_episode")) {
      	    		// Example: a box set episode titled "Part 1" in show "Saga" gets #TITLE# ->
      	    		// "Part 1" and #BOX_SET# -> "Saga".
      	    		body = app.getLanguageString("share_box_set_episode").replace("#TITLE#", episode.title).replace("#BOX_SET#", episode.show);
      	    	}
      	    	else if (episode.handle != null) {
      	    		body = app.getLanguageString("share_listen_again_show").replace("#HANDLE#", episode.handle);
      	    	}
      	    	else {
      	    		// With no handle, the template needs no handle substitution, and only the
      	    		// shared placeholders below are filled.
      	    		body = app.getLanguageString("share_listen_again_show_no_handle");
      	    	}
      	    	// Placeholders shared by all four templates; #SHUTTLE_LINK# in the text and the
      	    	// separate link argument are both the episode's smartLink.
      	    	body = body.replace("#SHOW#", episode.show).replace("#SHUTTLE_LINK#", episode.smartLink);
      	    	link = episode.smartLink;
      	    }
      	    
      	    // share
      	    app.share(getLifecycleActivity(), subject, body, link);
      	}
    };
	
	
	/// Static Construction
	public static EpisodePreviewDialogFragment newInstance() {
		EpisodePreviewDialogFragment f = new EpisodePreviewDialogFragment();
		return f;
	}
	
	/// Construction
	public EpisodePreviewDialogFragment() {
		super();
		
		// The application instance is taken at construction, so the listeners and lifecycle
		// methods below can use it before any view exists.
		app = ListenMainApplication.getInstance();
	}
	
	/// Init
	// set show
	public void setShow(ShowItem show) {
		this.show = show;
	}
	
	// set episode
	public void setEpisode(AudibleItem episode) {
		// Stores the on-demand conversion of a general audible item, so all later code works with
		// one episode type.
		this.episode = episode.toAudibleOnDemandItem();
	}
	
	public void setEpisode(AudibleOnDemandItem episode) {
		this.episode = episode;
	}
	
	// set on play click
	public void setOnPlayClickListener(View.OnClickListener onPlayClickListener) {
		this.onPlayClickListener = onPlayClickListener;
	}
	
	/// LIFE-CYCLE
	// create
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Applies the custom bottom-sheet theme; setStyle must be called before the dialog is
        // created.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
	}
	
	// create view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// inflate
		rootView = inflater.inflate(R.layout.fragment_episode_preview, container, false);
		
		// Without an episode, the inflated layout is returned unfilled, and updateButtons is not
		// called from here.
		if (episode != null) {
			// analytics
			if (show != null) AnalyticsManager.getInstance().sendPageView(show.getAnalyticsType(), show.id, episode.id);
			
			// episode artwork
			ImageView artwork = (ImageView) rootView.findViewById(R.id.imgEpisode);
			String artworkUrl = episode.imageUrl;
			// Episode artwork is centre-cropped with 16-pixel rounded corners; the show image
			// fallback below is loaded with no transformation.
			if (artworkUrl != null) {
				// load artwork into image view
				GlideApp.with(app)
						.load(artworkUrl)
						.transform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCorners(16)))
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(artwork);
			}
			else {
				if (show != null) {
					artworkUrl = show.getImageUrl();
					if (artworkUrl != null) {
						// load artwork into image view
						GlideApp.with(app)
								.load(artworkUrl)
								.transition(DrawableTransitionOptions.withCrossFade())
								.into(artwork);
					}
				}
			}
			// episode title
			TextView title = (TextView) rootView.findViewById(R.id.txtEpisodeTitle);
			title.setText(episode.title);
			
			// episode info
			TextView info = (TextView) rootView.findViewById(R.id.txtEpisodeInfo);
			// Shows the duration first; updateButtons later passes this same text view to
			// OnDemandProgress.
			info.setText(episode.getDurationHoursMins());
			
			// show notes - title and description
			TextView showNotesTitle  =(TextView) rootView.findViewById(R.id.txtShowNotesTitle);
			TextView showNotes = (TextView) rootView.findViewById(R.id.txtEpisodeDescription);
			showNotes.setText(episode.description);
			
			// expiry info
			TextView expiry = (TextView) rootView.findViewById(R.id.txtEpisodeExpiry);
			// The expiry line is shown only when expiry info exists, as the localised "expires in"
			// text, a space, then that info.
			if (episode.getExpiryInfo() != null) {
				expiry.setVisibility(View.VISIBLE);
				expiry.setText(app.getLanguageString("episode_preview_expires_in") + " " + episode.getExpiryInfo());
			}
			else {
				expiry.setVisibility(View.GONE);
			}
			
			// show notes title
			showNotesTitle.setText(app.getLanguageString("episode_preview_episode_description"));
			
			// episode progress
			ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.prgListen);
			// Tints the listening progress bar with the app colour.
			progress.setProgressTintList(ColorStateList.valueOf(app.getAppColor()));
			
			ImageView img = (ImageView) rootView.findViewById(R.id.viePlayBackground);
			// SRC_ATOP recolours the play background's existing pixels with the app colour and
			// keeps its shape.
			img.getDrawable().setColorFilter(app.getAppColor(), PorterDuff.Mode.SRC_ATOP);
			
			// update buttons
			updateButtons();
		}
		
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// unregister from media events
		if (app != null) {
			// Mirrors the registration in onResume, so no events reach this fragment while it is
			// paused.
			app.removeAudioEventListener(this);
			AimChromecast.getInstance().removeAudioEventListener(this);
		}
	}
	
	
	@Override
	public void onResume() {
		// register for media events
		if (app != null) {
			// Registered before super.onResume, so both the local player and Chromecast can drive
			// button updates while the sheet is visible.
			app.addAudioEventListener(this);
			AimChromecast.getInstance().addAudioEventListener(this);
		}
		
		super.onResume();
	}
	
	
	/// Events
	@Override
	public void audioEventReceived(AudioEvent e) {
		// Reacts only to on-demand events while attached to an activity and holding an episode;
		// the UI work is posted to the UI thread because it touches views.
		if (e.type == AudioEvent.AudioType.ON_DEMAND && getLifecycleActivity() != null && episode != null) {
			switch (e.state) {
				case IDLE:
				case STOPPED:
				case PAUSED:
				case BUFFERING:
				case PLAYING:
				case PROGRESS:
				case ERROR:
					// All listed states trigger the same refresh; any other state falls to default
					// and is ignored.
					getLifecycleActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// update buttons
							updateButtons();
						}
					});
					break;
					
				default:
					break;
			}
		}
	}
	
	/// Anims
	// bookmark button
    private void animateBookmarkButton() {
    	android.util.Log.d("ANI", "animateBookmarkButton()");
    	// The bookmark icon is hidden and a progress ring is shown in its place; updateButtons
    	// restores the icon and hides the ring again.
    	final ImageView img = (ImageView) rootView.findViewById(R.id.imgListenLater);
    	final ProgressBar imgListenLaterProgress = (ProgressBar) rootView.findViewById(R.id.prgListenLaterProgress);
    	
    	img.setVisibility(View.GONE);
    	imgListenLaterProgress.setVisibility(View.VISIBLE);
    	
    	// reset progress
    	imgListenLaterProgress.setMax(100);
    	imgListenLaterProgress.setProgress(0);
    	
    	// init value animator
        ValueAnimator bookmarkAnim = ValueAnimator.ofInt(0, 100);
        
        // set the ease curve
        bookmarkAnim.setInterpolator(new LinearInterpolator());
        
        // set the delay before the animation starts
        bookmarkAnim.setStartDelay(0);
        
        // set the animation time (in milliseconds)
        bookmarkAnim.setDuration(500);
        
        // add listener
        bookmarkAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // With a linear 500 ms run from 0 to 100, a frame at about 250 ms yields a value
                // near 50.
                int value = (int) (animation.getAnimatedValue());
                android.util.Log.d("ANI", "value: " + value);
                // update progress bar
                imgListenLaterProgress.setProgress(value);
                
                // Only the final value, 100, triggers the button refresh, which swaps the ring
                // back to the icon for the new bookmark state.
                if (value == 100) {
                	// update buttons
                	updateButtons();
                }
            }
        });
        
        // start animating
        bookmarkAnim.start();
    }
	
	/// UI
	// update buttons
    private void updateButtons() {
    	Log.d("AUD updateButtons()");
    	// play button
		ImageView playButton = (ImageView) rootView.findViewById(R.id.imgPlay);
		// premium button
		ImageView premiumButton = (ImageView) rootView.findViewById(R.id.imgPremium);
		// The episode is stored as the tag on both buttons so the shared play listener can read it
		// from the clicked view.
		playButton.setTag(episode);
    	playButton.setOnClickListener(onPlayClickListener);
    	premiumButton.setTag(episode);
    	premiumButton.setOnClickListener(onPlayClickListener);
    	
    	// The premium overlay shows only for premium-only episodes when the user is not premium;
    	// it uses the same play listener as the play button.
    	if (episode.isPremiumOnly && !app.isUserPremium()) {
    		// show premium icon
    		premiumButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		premiumButton.setVisibility(View.GONE);
    	}
		
		// The icon and the spoken description follow whether this episode is the one now playing,
		// with #TITLE# replaced by the episode title.
		if (app.isAudiblePlaying(episode)) {
			playButton.setImageResource(R.drawable.pause_small);
			String access = app.getLanguageString("access_audibles_pause_button");
			access = access.replace("#TITLE#", episode.title);
			playButton.setContentDescription(access);
		}
		else {
			playButton.setImageResource(R.drawable.play_small);
			String access = app.getLanguageString("access_audibles_play_button");
			access = access.replace("#TITLE#", episode.title);
			playButton.setContentDescription(access);
		}
		
		// episode progress
		ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.prgListen);
		TextView timeRemaining = (TextView) rootView.findViewById(R.id.txtEpisodeInfo);
		// Fills the remaining-time text and the progress bar from the episode's stored progress.
		OnDemandProgress.setOnDemandProgress(timeRemaining, progress, episode);
		
    	// Later button
		LinearLayout laterButton = (LinearLayout) rootView.findViewById(R.id.btnListenLater);
		ImageView laterIcon = (ImageView) rootView.findViewById(R.id.imgListenLater);
		// Resets the icon and hides the progress ring that animateBookmarkButton showed.
		laterIcon.setVisibility(View.VISIBLE);
		TextView laterText = (TextView) rootView.findViewById(R.id.txtListenLater);
		ProgressBar laterProgress = (ProgressBar) rootView.findViewById(R.id.prgListenLaterProgress);
		laterProgress.setVisibility(View.GONE);
		
		// When login is disabled, the later button is hidden entirely. When login is enabled it
		// shows even for logged-out users, and a tap then opens the login screen.
		if (app.isLoginEnabled()) {
			laterButton.setOnClickListener(onListenLaterButtonListener);
			
			if (BookmarkManager.getInstance().containsBookmarkAudible(episode.id)) {
				laterIcon.setImageResource(R.drawable.bookmarked);
				// Haptics are off in the bookmarked state, which matches the listener vibrating
				// only when adding.
				laterButton.setHapticFeedbackEnabled(false);
				String access = app.getLanguageString("access_episode_preview_remove_from_to_later_button", "access_suffix_button");
				laterButton.setContentDescription(access);
				laterText.setText(app.getLanguageString("episode_preview_bookmarked"));
			}
			else {
				laterIcon.setImageResource(R.drawable.bookmark);
				laterButton.setHapticFeedbackEnabled(true);
				String access = app.getLanguageString("access_episode_preview_add_to_later_button", "access_suffix_button");
				laterButton.setContentDescription(access);
				laterText.setText(app.getLanguageString("episode_preview_bookmark"));
			}
		}
		else {
			laterButton.setVisibility(View.GONE);
		}
		
		// share button
		LinearLayout shareButton = (LinearLayout) rootView.findViewById(R.id.btnShare);
		ImageView shareIcon = (ImageView) rootView.findViewById(R.id.imgShare);
		TextView shareText = (TextView) rootView.findViewById(R.id.txtShare);
		// The share button does not depend on state, but it is set again on every refresh along
		// with the other buttons.
		shareButton.setOnClickListener(onShareButtonListener);
		String access = app.getLanguageString("access_episode_preview_share_button", "access_suffix_button");
		shareButton.setContentDescription(access);
		shareText.setText(app.getLanguageString("episode_preview_share"));
    }
	
	protected void startLaterAddedAnim() {
		// The host activity must be a MainActivity, or the cast throws; when detached, nothing
		// happens.
		if (getLifecycleActivity() != null) {
			((MainActivity) getLifecycleActivity()).startLaterAddedAnim();
		}
	}
	
}
