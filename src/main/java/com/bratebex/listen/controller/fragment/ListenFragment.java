/*
 * Base fragment for the app's screens. On create it caches the application, its context and its
 * handler. Between attach and detach it holds the host ListenActivity, and while resumed it
 * listens for audio events from the app and from the Chromecast singleton. Its navigation,
 * toolbar, dialog and playback helpers forward to the host activity and do nothing while
 * parentActivity is null. It also keeps a snapshot of whether the settings hold the "userIdv9"
 * key, so subclasses can detect a change between a pause and a later check.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.fragment.AimFragment;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.utils.Log;

public class ListenFragment extends AimFragment implements AudioEventListener {

	protected ListenMainApplication app;
	protected Context appContext;

	protected Handler handler;
	protected ViewGroup rootView = null;
	protected ListenActivity parentActivity = null;

    /**
     * Snapshot of whether app.settings contains "userIdv9". It is taken in onCreate and onPause
     * and retaken by isLoggedInStateChangedSincePause.
     */
    protected boolean loggedIn = false;

	public static ListenFragment newInstance() {
		ListenFragment fragment = new ListenFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * If the application instance or its context is missing, every cached field stays null. Later
	 * code checks app before using it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ListenMainApplication.getInstance();
		if (app != null && app.getApplicationContext() != null) {
			appContext = app.getApplicationContext();
			handler = app.handler;
			loggedIn = app.settings.contains("userIdv9") ;
		}
	}

	/**
	 * rootView is cleared here, so subclass callbacks that check rootView != null skip their UI
	 * work after destroy.
	 */
	public void onDestroy() {
		super.onDestroy();
		app = null;
		appContext = null;
		rootView = null;
	}

	/**
	 * Unregistering from both sources stops audio callbacks while paused. Retaking the login
	 * snapshot here makes isLoggedInStateChangedSincePause measure only changes made after this
	 * pause.
	 */
	public void onPause() {
		super.onPause();
		if (app != null) {
			app.removeAudioEventListener(this);
			AimChromecast.getInstance().removeAudioEventListener(this);
            loggedIn = app.settings.contains("userIdv9") ;
		}
	}

	/**
	 * Registration is skipped when onCreate found no application.
	 */
	public void onResume() {
		if (app != null) {
			app.addAudioEventListener(this);
			AimChromecast.getInstance().addAudioEventListener(this);
		}
		super.onResume();

	}

	public void audioEventReceived(AudioEvent event) {

	}
	
	/**
	 * When a pager page becomes visible while already resumed, onResume runs again. Subclasses
	 * that gate work on getUserVisibleHint, as MoreStationsFragment does, get their chance to do
	 * it then.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && isResumed()) {
            onResume();
		}
	}

	/**
	 * The cast requires a ListenActivity host; any other host throws ClassCastException here.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);
		parentActivity = (ListenActivity) getLifecycleActivity();
	}

	public void onDetach() {
		super.onDetach();
		parentActivity = null;
	}

	/**
	 * This and the following forwarding helpers cast to MainActivity, so they need that host. With
	 * no parent (before attach or after detach) the call is ignored.
	 */
	protected void addFragmentOnTop(Fragment f, boolean removeExisting) {
		if (parentActivity != null) {
			((MainActivity) parentActivity).addFragmentOnTop(f, removeExisting);
		}
	}

    protected void addFragmentOnTopWithFade(Fragment f, boolean removeExisting) {
        if (parentActivity != null) {
            ((MainActivity) parentActivity).addFragmentOnTopWithFade(f, removeExisting);
        }
    }

    protected void addFragmentOnTopShow(Fragment f, ImageView imageView) {
        if (parentActivity != null) {
            ((MainActivity) parentActivity).addFragmentOnTopShow(f, imageView);
        }
    }
    protected void closeFragment() {
        if (parentActivity != null) {
            ((MainActivity) parentActivity).closeFragmentOnTop();
        }
    }

	protected void updateNowPlaying() {
		if (parentActivity != null) {
			((MainActivity) parentActivity).updateNowPlaying();
		}
	}

    protected void startLaterAddedAnim() {
        if (parentActivity != null) {
            ((MainActivity) parentActivity).startLaterAddedAnim();
        }
    }

	protected void handleDeepLink(DeepLink deepLink) {
		if (parentActivity != null) {
			((MainActivity) parentActivity).handleDeepLink(deepLink);
		}
	}

	protected void updateToolbarText(String text) {
		if (parentActivity != null) {
			((MainActivity) parentActivity).updateToolbarText(text);
		}
	}

	/**
	 * Pushes a BrandFragment for the given brand over the current screen without removing the
	 * existing fragments.
	 */
	public void switchToBrand(String brand) {
		if (parentActivity != null) {
            addFragmentOnTop(BrandFragment.newInstance(brand), false);
		}
	}

    public void showPremiumDialog(int training) {
        if (parentActivity != null) {
            parentActivity.showPremiumDialog(training);
        }
    }

    public void showPremiumDialog(int training, StationListItem stationListItem) {
        if (parentActivity != null) {
            parentActivity.showPremiumDialog(training, stationListItem);
        }
    }

    public void showPremiumDialog(int training, ShowItem showItem) {
        if (parentActivity != null) {
            parentActivity.showPremiumDialog(training, showItem);
        }
    }

    /**
     * Scales only the HSV value by 0.8 and keeps hue and saturation, so a value of 0.5 becomes
     * 0.4. The single-argument HSVToColor returns an opaque color, so any alpha is dropped.
     */
    protected int darkenColor(final int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }
    /**
     * Scales the HSV value by 1.2; HSVToColor pins out-of-range values. A value of 0.9 would
     * become 1.08 and ends at 1.0, and an already fully bright color stays unchanged.
     */
    protected int lightenColor(final int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 1.2f;
        return Color.HSVToColor(hsv);
    }

    protected void changeStation(StationItem station, boolean showtime) {
        if (parentActivity != null) {
            parentActivity.changeStation(station, showtime);
        }
    }

    protected void changeStation(StationItem station, boolean showtime, String eventCode) {
        if (parentActivity != null)
            parentActivity.changeStation(station, showtime, eventCode);
    }

    /**
     * Compares the key's current presence with the snapshot, then updates the snapshot, so a
     * second call without a new change returns false. Example: logged out at pause, key present
     * now, the first call returns true and the next returns false.
     */
    protected boolean isLoggedInStateChangedSincePause() {
        boolean changed = (loggedIn != app.settings.contains("userIdv9")) ;
        loggedIn = app.settings.contains("userIdv9") ;
        return changed ;
    }

    /**
     * Smooth-scrolls to item 0, and SNAP_TO_START aligns its top with the list's top. Any
     * exception, such as one from a list with no layout manager, is swallowed, so the call then
     * does nothing.
     */
    protected void scrollToTop(RecyclerView recView) {
        Log.d("SCR scrollToTop()");
        try {

            RecyclerView.SmoothScroller smoothScroller = new
                    LinearSmoothScroller(getContext()) {
                        @Override protected int getVerticalSnapPreference() {
                            return LinearSmoothScroller.SNAP_TO_START;
                        }
                    };
            smoothScroller.setTargetPosition(0);
            recView.getLayoutManager().startSmoothScroll(smoothScroller);

        } catch (Exception e) {
            // eat
        }
    }

}
