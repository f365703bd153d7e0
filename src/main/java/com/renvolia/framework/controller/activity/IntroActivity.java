package com.renvolia.framework.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Utils;

import org.json.JSONObject;

/**
 * Simple Intro {@link FrameworkActivity} implementation that can be extended by the super as the first thing that the
 * user will see when the app is first opened.
 */
public class IntroActivity extends AimFragmentActivity {

    /**
     * A {@link Bundle} containing the extras that were with the intent used to open up this Activity
     */
    protected Bundle extras;

    // private members overridden values
    /** The app name, default is "", {@link String} */
    protected String appName             = "";

    /**
     * The stations URL, default is null, {@link String}
     */
    protected String stationsUrl;


    /**
     * The configuration file's "R" value, default is 0, int
     */
    protected int configResId;


    /**
     * The stations file's "R" value, default is 0, int
     */
    protected int stationsResId;

    /**
     * The configuration file's URL, default is null, {@link String}
     */
    protected String configUrl;

    /**
     * Whether the cache is prioritised when initialising the framework
     */
    protected boolean prioritiseCacheOnFrameworkInit;


    protected void setPrioritiseCacheOnFrameworkInit (boolean prioritiseCacheOnFrameworkInit) {
        this.prioritiseCacheOnFrameworkInit = prioritiseCacheOnFrameworkInit;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if the activity was not started to be destroyed continue with standard flow
        if (!isFinishing()) {

            // check if extras are present
            Intent intent = getIntent();
            if (intent != null) {
                extras = intent.getExtras();
            }

            // initialise the config for the app
            initConfig();

            // initConfig runs first so subclasses set their URLs and resource ids before they are
            // passed to the app below.
            setContentView(R.layout.activity_intro);

            // print the app's version to the view
            try {
                TextView lblVersion = (TextView)findViewById(R.id.txtVersion);
                lblVersion.setText("v" + Utils.getVersionName(getApplicationContext(), getClass()));
            }
            catch (NoSuchFieldError | Exception e) {
                // clobber exception
            }

            try {

                // check if the app is already initialised
                if (!app.frameworkInitialised) {

                    // set the config and stations files to be used for the app
                    setConfigLocation();
                    // Both locations must be set before initFramework is called, because the
                    // framework loads from them.
                    setStationsLocation();

                    // initialise the framework
                    app.initFramework(frameworkInitialisedListener, prioritiseCacheOnFrameworkInit);
                }
                // the app and framework have already been initialised
                else {
                    onFrameworkAlreadyInitialised();
                }
            }
            catch (Exception e) {
                // clobber errors
                e.printStackTrace();
                finish();
            }

        }
    }

    /**
     * Call this to set the stations URL/Raw resource to be used by the app.
     */
    protected void setStationsLocation() {
        app.setStationsLocation(stationsUrl, stationsResId);
    }

    /**
     * Call this to set the configuration URL/Raw resource to be used by the app.
     */
    protected void setConfigLocation() {
        app.setConfigLocation(configUrl, configResId);
    }

    // ------------------------------------------------------------------------------------------
    // INITIALIZATION: BACKGROUND TASKS

    protected void onFrameworkAlreadyInitialised() {
        // The framework has been previously initialised, so go straight to the main activity
        startMainActivity(true);
        // The intro is closed so back from the main activity does not return here.
        finish();
    }

    private MainApplication.FrameworkInitialisedListener frameworkInitialisedListener = new MainApplication.FrameworkInitialisedListener() {

        @Override
        public void onFrameworkInitialised(final MainApplication.InitStatus initStatus, final Object extras) {

            switch (initStatus) {

                case STATUS_INITIALISED:
                    startMainActivity(false);
                    break;

                case STATUS_OTA_UPDATE_AVAILABLE:
                    downloadUpdatedApk((JSONObject)extras);
                    break;

                case STATUS_NO_NETWORK:
                    showNetworkErrorDialog();
                    break;

                case STATUS_UNEXPECTED_ERROR:
                    try {
                        runOnUiThread(new Runnable () {
                            @Override
                            public void run() {
                                try {
                                    // Each failure is swallowed independently so finish() below
                                    // still runs whether or not the toast could be shown.
                                    Toast.makeText(IntroActivity.this, R.string.error_during_startup, Toast.LENGTH_SHORT).show();
                                }
                                catch (Exception e) {
                                    // ignore errors showing the toast
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        // ignore errors posting to the UI thread
                    }
                    finish();
                    break;

            }
        }

    };


    // ------------------------------------------------------------------------------------------
    // OVERRIDES OF INHERITED ACTIVITY METHODS

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping the listener reference lets a pending initialisation callback stop holding the
        // destroyed activity through this field.
        frameworkInitialisedListener = null;
    }

    // ------------------------------------------------------------------------------------------
    // HELPERS

    // This is a placeholder method where the super can initialise the intro activity, setting the
    // appName, stationsUrl, stationsResId, configUrl, and configResId values
    protected void initConfig() {
        // placeholder for super to initialise the config values
    }

    /**
     * This is a placeholder method which should be inherited by the super to start the main activity for the app.
     * It is called once the app and framework have been initialised.
     *
     * @param frameworkAlreadyInitialised - Indicates that the framework has already been initialised
     */
    protected void startMainActivity(boolean frameworkAlreadyInitialised){
        // placeholder for super in order to start the main activity for the app
    }

}
