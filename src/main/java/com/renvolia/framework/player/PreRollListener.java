package com.renvolia.framework.player;

public interface PreRollListener {

    void setProgressPercent(int percent);
}
