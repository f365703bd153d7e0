package com.renvolia.framework.controller.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvolia.framework.R;
import com.renvolia.framework.utils.AIMFragmentTransaction;

import java.lang.reflect.InvocationTargetException;

/**
 * The Abstract Fragment Activity is a more advanced control of the
 * {@link FragmentManager} where functionality around the handling of {@link Fragment}s is extended, with a small
 * but extremely useful set of functions to aid this.
 */
public class AimFragmentActivity
        extends FrameworkActivity implements AIMFragmentTransaction.TransactionProtocol {

    private static final String TRANSACTION_PENDING = "fragment_transaction_pending";

    /**
     * A default set of animations to apply to transactions
     * in the event that the override animations don't have enough items
     */
    protected static int[] defaultAnim = {R.anim.fade_in_short, R.anim.fade_out_short};

    /**
     * The default fragment manager that handles basic control of Fragments, an instance of {@link FragmentManager}
     */
    private FragmentManager mFragmentManager = getSupportFragmentManager();

    /**
     * FragmentTransaction, an instance of {@link FragmentTransaction}
     */
    private FragmentTransaction mFragmentTransaction;

    /**
     * Holds the fragment that we are currently adding or removing.
     */
    protected Fragment mCurrentFragment;

    /**
     * The tag for the current fragment, a string that corresponds to the current Fragment.
     */
    protected String mCurrentFragmentTag;

    private boolean savedInstance;
    private boolean postponeFragmentTransactionUntilResume;

    @Override
    public void onCreate(Bundle extras) {
        super.onCreate(extras);

        /*
         * This listener makes sure the fragment shown in lytContentFrame is set to the current Fragment property
         * when the back stack changes
         */
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    /**
     * Helper to ensure that a FragmentTransaction is created before adding a transaction to the buffer. Reuse
     * is important when multiple transactions are being used. The buffered transaction is committed by
     * {@link #commitTransactions()}
     *
     * @param animations - An int array of length 4. Suggestion is to use a string resource
     */
    protected FragmentTransaction ensureTransaction(int[] animations) {
        // An existing buffered transaction is reused and the animations argument is ignored; only
        // the first call before a commit decides the animations.
        if (mFragmentTransaction == null) {
            if (animations != null) {
                if (animations.length < 4) {
                    // Arrays shorter than 4 fall back to defaultAnim, which has only 2 entries, so
                    // the two-argument branch below is the one that runs for them.
                    animations = AimFragmentActivity.defaultAnim;
                }
                if (animations.length > 3) {
                    mFragmentTransaction = mFragmentManager.beginTransaction()
                            .setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
                }
                else {
                    mFragmentTransaction = mFragmentManager.beginTransaction()
                            .setCustomAnimations(animations[0], animations[1]);
                }
            }
            else {
                mFragmentTransaction = mFragmentManager.beginTransaction();
            }
        }
        return mFragmentTransaction;
    }

    /**
     * Updates the view with the supplied layout
     * If the layout ID is not supplied it uses lytContentFrame as the default
     *
     * @param layoutId - Either id can be one of the sub Fragments, or the root layout, default is lytContentFrame
     * @param tag - The string tag to identify this Fragment. If the string matches the current Fragment this will be aborted
     * @param fragment - The Fragment to add or replace
     * @param addToBackStack - Should this Fragment be added to the stack?
     * @param animations - An int array of length 4. Suggestion is to use a string resource
     * @param extras - Extras to simulate a direct Intent to a Fragment
     * @param detach - Detach the current Fragment instead of removing it
     */
    @Override
    public boolean changeFragment(int layoutId, String tag, Fragment fragment, boolean addToBackStack, int[] animations, Bundle extras, boolean detach) {
        boolean needsChanging = true;
        Fragment remove;

        // Ignore a request to change Fragment if the new Fragment is the same as the current Fragment
        if (mCurrentFragmentTag != null) {
            // Tags are compared by exact string; the back stack listener stores tags as
            // getClass().toString(), e.g. "class com.example.HomeFragment", so callers must pass
            // tags in that form for the match to work.
            if (tag.equals(mCurrentFragmentTag)) {
                needsChanging = false;
                closeMenu();            // If the frag is the same and the drawer is open close it, we don't want both
            }
            else if (detach) {
                // Looks the current fragment up by tag; if it is not in the manager, getFragment
                // builds a fresh instance, which is never detached or removed from anything.
                remove = getFragment(mCurrentFragmentTag, extras);
                detachFragment(remove, animations);
            }
            else {
                remove = getFragment(mCurrentFragmentTag, extras);
                removeFragment(remove, animations);
            }
        }

        if (needsChanging) {
            // Zero or negative layout ids mean "use lytContentFrame".
            if (layoutId <= 0) {
                layoutId = R.id.lytContentFrame;
            }
            mCurrentFragment        = attachFragment(layoutId, fragment, tag, addToBackStack, animations);
            mCurrentFragmentTag     = tag;
            // If the instance state has already been saved, this commit is skipped and the
            // transaction stays buffered until a later commitTransactions call.
            commitTransactions();
        }

        return needsChanging;
    }

    /**
     * Returns the fragment with the given tag, or creates a new instance of the class named by the tag if none exists
     * If the class can't be found or instantiated the error is printed and null is returned
     * @return the found or created {@link Fragment}, or null
     */
    @Override
    public Fragment getFragment(String fragmentTag, Bundle extras) {
        Fragment f = mFragmentManager.findFragmentByTag(fragmentTag);
        if (f == null) {
            // Strips the "class " prefix that Class.toString() adds, so a tag produced by the back
            // stack listener resolves back to a class name.
            String fullyQualifedFragmentName = fragmentTag.replace("class ", "");
            Class<?> c = null;
            try {
                c = Class.forName(fullyQualifedFragmentName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (c != null && Fragment.class.isAssignableFrom(c)) {  // Object is subclass of Fragment
                try {
                    // Requires a public no-argument constructor; any reflection failure is printed
                    // and leaves f null, so callers must handle a null result.
                    f = (Fragment) c.getConstructor().newInstance();
                    f.setArguments(extras);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    // Thrown and caught at once only to print a stack trace; null is returned
                    // rather than the exception propagating.
                    throw new FragmentNotFoundException("The requested fragment could not found within this application, Or does not extend fragment");
                } catch (FragmentNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return f;
    }

    /**
     * Sets the specified Fragment to the given View container
     */
    protected Fragment attachFragment(int containerID, Fragment fragment, String tag, boolean addToBackStack, int[] animations) {
        if (fragment != null) {
            ensureTransaction(animations);
            if (addToBackStack) {
                // The back stack entry is named after the fragment being replaced, because
                // mCurrentFragmentTag still holds the previous tag at this point.
                mFragmentTransaction.addToBackStack(mCurrentFragmentTag);
            }
            if (fragment.isDetached()) {
                mFragmentTransaction.attach(fragment);
                mCurrentFragmentTag         = tag;
            }
            else if (!fragment.isAdded()) {
                // A fragment that is already added and not detached gets no operation, so the
                // transaction may stay empty and commitTransactions will not commit it.
                mFragmentTransaction.add(containerID, fragment, tag);
                mCurrentFragmentTag         = tag;
            }
        }
        return fragment;
    }

    /**
     * Detaches the Fragment passed through, if it isn't detached already
     *
     * @param fragment - The Fragment to detach
     * @param animations - An int array of length 4. Suggestion is to use a string resource
     */
    protected void detachFragment(Fragment fragment, int[] animations) {
        if (fragment != null) {
            if (!fragment.isDetached()) {
                ensureTransaction(animations);
                mFragmentTransaction.detach(fragment);
            }
        }
    }


    /**
     * Removes a single Fragment instance, if it isn't null or detached.
     *
     * @param fragment - The Fragment to remove
     * @param animations - An int array of length 4. Suggestion is to use a string resource
     */
    protected void removeFragment(Fragment fragment, int[] animations) {
        if (fragment != null) {
            if (!fragment.isDetached()) {
                ensureTransaction(animations);
                mFragmentTransaction.remove(fragment);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After onSaveInstanceState a commit would throw IllegalStateException, so commits are
        // held off until onResume clears this flag.
        savedInstance = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        savedInstance = false;
        commitTransactions();
    }

    /**
     * Commit any transactions that are in the buffer, unless the instance state has already been saved
     */
    protected void commitTransactions() {
        if (mFragmentTransaction != null) {
            // An empty transaction is kept rather than committed, so the same buffer is reused by
            // the next ensureTransaction call.
            if(!mFragmentTransaction.isEmpty() && !savedInstance){
                mFragmentTransaction.commit();
                mFragmentTransaction = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back press is handled here in order to manage the back stack
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return handleBackPress() || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Method for resolving back press, override to handle the back press. Default it will finish the activity
     * if no {@link Fragment}s are in the current stack and this is the task root, exiting the app unless something
     * is playing, and returns true indicating that it handled the back press.
     *
     * @return {@link Boolean} indicating if this call has handled the back press
     */
    protected boolean handleBackPress() {
        // Back on the last back stack entry (count of 1 or less) of the task root ends the
        // activity; with playback active the app is not exited so audio can continue.
        if (mFragmentManager.getBackStackEntryCount() - 1 <= 0 && isTaskRoot()) {
            if ((app.isOnDemandPlaying() && !app.isOnDemandPaused()) || app.isPlaying()) {
                finish();
                return true;
            }
            app.exit();
            finish();
            return true;
        }
        return false;
    }

    /**
     * Clean up after ourselves!
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mCurrentFragment        = null;
        // The listener is unregistered before being nulled, so the manager does not keep a
        // reference to this destroyed activity.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        backStackListener       = null;
        mFragmentManager        = null;
    }

    /**
     * Keeps the current fragment and its tag in sync with lytContentFrame when the back stack changes
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);
            if (currentFragment != null) {
                mCurrentFragment = currentFragment;
                // Tags are rebuilt from the class name, which only matches the tag the fragment
                // was added with when that tag was the same class string.
                mCurrentFragmentTag = mCurrentFragment.getClass().toString();
            }
        }
    };

    public void openMenu() {
        // placeholder for subclasses that need to control the slider menu
    }

    public void closeMenu() {
        // placeholder for subclasses that need to control the slider menu
    }

    class FragmentNotFoundException extends Exception {
        public FragmentNotFoundException() {
            super();
        }

        public FragmentNotFoundException(String message) {
            super(message);
        }
    }
}
