package com.renvolia.framework.controller.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's fragments.
 */
public class AimFragment extends Fragment {

    /** The activity this fragment is attached to, or null when it is not attached. */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
