package com.renvolia.framework.player;

import android.content.Context;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

/**
 * What every player (local or cast) reports back to the application.
 */
public interface AudioServiceListener {

    Context getContext();

    void setState(PlayerState state);

    void setError(String error);
}
