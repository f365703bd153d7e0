package com.renvolia.framework.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Holds the protocol of activities that swap fragments into their layout.
 */
public class AIMFragmentTransaction {

    public interface TransactionProtocol {

        boolean changeFragment(int layoutId, String tag, Fragment fragment, boolean addToBackStack, int[] animations, Bundle extras, boolean detach);

        Fragment getFragment(String tag, Bundle extras);
    }
}
