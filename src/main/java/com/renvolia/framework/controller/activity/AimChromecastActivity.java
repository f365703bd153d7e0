package com.renvolia.framework.controller.activity;

import android.os.Bundle;
import android.view.Menu;

import com.renvolia.framework.R;
import com.renvolia.framework.chromecast.AimChromecast;

/**
 * Activity that handles everything related to Chromecast. Has a variable that can be toggled to check if the config to use chromecast is there.
 */
public abstract class AimChromecastActivity extends AimFragmentActivity {

    /**
     * Boolean to check if the config value "chromecastEnabled" in the "app" section is true
     */
    protected boolean chromecastEnabled;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ------------------------------------------------------------------------------------------
        // CHROMECAST

        if (app.frameworkInitialised) {

            // set the chromecast enabled boolean for ease of use elsewhere
            chromecastEnabled = app.config.hasValue("app", "chromecastEnabled")
                    && app.config.getValue("app", "chromecastEnabled").equalsIgnoreCase("true");

            // The observer is added here only when the chromecast singleton reports it is
            // initialised, unlike onResume which adds it whenever chromecastEnabled is true.
            if (chromecastEnabled && AimChromecast.getInstance().isInitialised()) {
                AimChromecast.getInstance().addObserver(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // ------------------------------------------------------------------------------------------
        // CHROMECAST

        if (chromecastEnabled) {
            // Removing in onPause pairs with the add in onResume, so the activity only observes
            // chromecast while it is in the foreground.
            AimChromecast.getInstance().deleteObserver(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // ------------------------------------------------------------------------------------------
        // CHROMECAST

        if (chromecastEnabled) {
            AimChromecast.getInstance().addObserver(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // ------------------------------------------------------------------------------------------
        // CHROMECAST

        if (chromecastEnabled) {
            // Removed again in onDestroy in case onPause did not run after the last add; a second
            // delete of the same observer is expected to be harmless.
            AimChromecast.getInstance().deleteObserver(this);
        }
    }


    // ------------------------------------------------------------------------------------------
    // MENU

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The flag is recomputed here because the menu can be created after the framework finishes
        // initialising, when onCreate saw frameworkInitialised as false.
        if (app.frameworkInitialised) {

            // set the chromecast enabled boolean for ease of use elsewhere
            chromecastEnabled = app.config.hasValue("app", "chromecastEnabled")
                    && app.config.getValue("app", "chromecastEnabled").equalsIgnoreCase("true");

            if (chromecastEnabled) {

                // check if the menu to add the chromecast icon to is not null
                if (menu.findItem(R.id.media_route_menu_item) != null) {

                    // add chromecast to the menu
                    AimChromecast.getInstance().addMediaRouterButton(menu, R.id.media_route_menu_item);
                }
            }
        }

        // Always true so the menu is shown, even when chromecast is disabled or the media route
        // item is absent from the inflated menu.
        return true;
    }

}
