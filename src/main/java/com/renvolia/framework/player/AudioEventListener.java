package com.renvolia.framework.player;

import java.util.EventListener;

public interface AudioEventListener extends EventListener {

    void audioEventReceived(AudioEvent audioEvent);
}
