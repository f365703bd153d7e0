/*
 * Keeps a "continue listening" list in app.userInfoManager rather than in memory, and notifies its
 * own observers when that list changes. A single shared instance registers for audio events
 * through init. Playback events add or remove items, seek to the position saved in the player's
 * OnDemandInfo, and update that info when playback stops near the end.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandInfo;

import java.util.ArrayList;
import java.util.Observable;

public class OldListeningManager
	extends Observable
	implements AudioEventListener
{

	private static final String TAG = "OldListeningManager";
    private static final String LIST_CONTINUE_LISTENING = "continue_listening";

	protected ListenMainApplication app;

	private static OldListeningManager instance;
	
	private int lastPlayedPlaylistIdx = 0;

	public static OldListeningManager getInstance() {
		if (instance == null) {
			instance = new OldListeningManager();
		}
		return instance;
	}

	private OldListeningManager() {
		app = ListenMainApplication.getInstance();
	}

	public void init() {
		app.addAudioEventListener(this);
	}

	/**
	 * changed is true only when the list is empty or its first element differs from the item, so
	 * re-adding the item already at index 0 notifies no one. Deleting first keeps the item from
	 * appearing twice.
	 */
	public void addAudible(AudibleOnDemandItem audibleOnDemandItem) {
		ArrayList<AudibleOnDemandItem> audible_continue_listening = app.userInfoManager.getAudibles(LIST_CONTINUE_LISTENING);

        boolean changed = (audible_continue_listening == null || audible_continue_listening.size() == 0 || !audible_continue_listening.get(0).equals(audibleOnDemandItem));

		app.userInfoManager.deleteAudible(audibleOnDemandItem.id, LIST_CONTINUE_LISTENING);
		app.userInfoManager.addAudible(audibleOnDemandItem, LIST_CONTINUE_LISTENING);

		if (changed) {
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Notifies observers only when the item was actually present.
	 */
	public void deleteAudible(String audioId) {
		if (app.userInfoManager.containsAudible(audioId, LIST_CONTINUE_LISTENING)) {
			app.userInfoManager.deleteAudible(audioId, LIST_CONTINUE_LISTENING);
			setChanged();
			notifyObservers();
		}
	}

	public boolean containsAudibles() {
		return app.userInfoManager.containsAudibles(LIST_CONTINUE_LISTENING);
	}

	public int countAudibles() {
		return app.userInfoManager.countAudibles(LIST_CONTINUE_LISTENING);
	}

	public ArrayList<AudibleOnDemandItem> getAudibles() {
		return app.userInfoManager.getAudibles(LIST_CONTINUE_LISTENING);
	}

	public ArrayList<AudibleOnDemandItem> getAudibles(int limit) {
		return app.userInfoManager.getAudibles(LIST_CONTINUE_LISTENING, limit);
	}

	public AudibleOnDemandItem getAudible(String id) {
		return app.userInfoManager.getAudible(id, LIST_CONTINUE_LISTENING);
	}

	//*****************
	//AudioEventListener
	//*****************
	
	@Override
	public void audioEventReceived(AudioEvent e) {
		// Any exception thrown while handling an event is printed and the event is dropped.
		try {
			if (e.type == AudioEvent.AudioType.ON_DEMAND) {
				switch (e.state) {

				case PLAYING:
					// On Playing
					AudibleOnDemandItem audibleOnDemandItem = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);
					OnDemandInfo onDemandInfo = app.getOnDemandInfo(audibleOnDemandItem.id);
					lastPlayedPlaylistIdx = app.playlistIdx;
					if (onDemandInfo != null) {
						// Compares the player's current position with the stored duration: within
						// 15 s of the end it restarts at 0. At position 0 it seeks to the stored
						// position when that is positive and at least 15 s before the end.
						if (app.getOnDemandPosition() + 15000 >= onDemandInfo.duration) {
							app.seekOnDemand(0);
						} else if (app.getOnDemandPosition() == 0) {
							if (onDemandInfo.position > 0 && onDemandInfo.position + 15000 <= onDemandInfo.duration) {
                                // Seek to last position
								app.seekOnDemand(onDemandInfo.position);
							}
						}
					}
					break;
					
				case PROGRESS:
					if (e.data != null) {
						// On Progress
                        audibleOnDemandItem = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);
                        int progressMs = e.data.getInt("progressMs");
                        int durationMs = e.data.getInt("durationMs");

                        // Under 30 s of progress nothing is added or updated. Past that point, an
                        // item with less than 10 s left is removed and any other item is re-added.
                        if (progressMs > 30000) {
                            if (durationMs - progressMs < 10000) {
                                // Less than 10 seconds left...
                                deleteAudible(audibleOnDemandItem.id);
                            } else {
                                addAudible(audibleOnDemandItem);
                            }
                        }
					}
					break;
					
				case STOPPED:
                    // On Stopped
                    audibleOnDemandItem = (AudibleOnDemandItem) app.playlist.get(lastPlayedPlaylistIdx);
                    onDemandInfo = app.getOnDemandInfo(audibleOnDemandItem.id);
                    if (onDemandInfo != null) {
                        // Duration 600000 with position 595000 leaves 5000, which is under 10000,
                        // so the stored info is updated with the duration passed for both values.
                        if (onDemandInfo.duration - onDemandInfo.position < 10000) {
                            app.onDemandServiceBinder.infoManager.updateOnDemandInfo(audibleOnDemandItem.id, onDemandInfo.duration, onDemandInfo.duration);
                        }
                    }
                    break;

				default:
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
