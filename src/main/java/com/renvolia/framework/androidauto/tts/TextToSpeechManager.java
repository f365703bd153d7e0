/*
 * Wraps one shared TextToSpeech engine. init builds the engine; onInit then sets the language,
 * installs a progress relay and marks the manager ready. speak sends text only after that flag is
 * set. The listener-taking speak overloads post to the main thread, rerun init with the
 * application context and speak from the init callback, so each such call starts a fresh engine. A
 * progress listener is kept in one field and cleared after its first done or error event, and
 * every utterance uses QUEUE_FLUSH, which drops anything still queued.
 */
package com.renvolia.framework.androidauto.tts;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.renvolia.framework.controller.MainApplication;

import java.util.HashMap;
import java.util.Locale;

/**
 * Singleton wrapper around TextToSpeech that initialises the engine and speaks text,
 * forwarding utterance progress to an optional listener.
 *
 */
public class TextToSpeechManager implements TextToSpeech.OnInitListener {

    public interface TextToSpeechManagerInitListener {
        void onInit(int status);
    }

    public interface TextToSpeechManagerProgressListener {
        void onStart(String utteranceId);
        void onDone(String utteranceId);
        void onError(String utteranceId);
    }

    private static final String TAG = "TextToSpeechManager";
    /**
     * Created eagerly when the class loads; getInstance creates one only if this field is null.
     */
    private static TextToSpeechManager instance = new TextToSpeechManager();

    private Locale locale;

    /**
     * Set only in onInit when the status is SUCCESS, and speak checks it before it uses tts.
     */
    private boolean initialised = false;
    private TextToSpeech tts;
    private TextToSpeechManagerInitListener initListener;
    private TextToSpeechManagerProgressListener progressListener;

    protected TextToSpeechManager() {
    }

    public static TextToSpeechManager getInstance() {
        if (instance == null) {
            instance = new TextToSpeechManager();
        }
        return instance;
    }

    public void init(Context context, TextToSpeechManagerInitListener initListener, Locale locale) {
        this.initListener = initListener;
        this.locale = locale;
        // onInit is called back later, and speak() does nothing until then. Each call builds a new
        // engine after shutting down the previous one.
        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(context, this);
    }

    public void speak(final String stringToSpeak, boolean usingAPI21orGreater) {
        Log.d(TAG, "speak(" + stringToSpeak + ")");
        // If the engine is not initialised, the text is dropped with an error log and is not
        // queued for later.
        if (initialised) {
            if (usingAPI21orGreater) {
                // API 21 added the speak overload that takes an utterance ID string; older levels
                // pass the ID in a params map.
                if (Build.VERSION.SDK_INT >= 21) {
                    ttsGreater21(stringToSpeak);
                } else {
                    ttsUnder20(stringToSpeak);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    ttsGreater21(stringToSpeak);
                } else {
                    ttsUnder20(stringToSpeak);
                }
            }
        } else {
            Log.e(TAG, "TextToSpeech not initialised");
        }
    }

    @SuppressWarnings("deprecation")
    private void ttsUnder20(String text) {
        HashMap<String, String> map = new HashMap<>();
        // Setting an utterance ID is what makes the engine report progress; every call here uses
        // the same fixed ID.
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }

    @TargetApi(21)
    private void ttsGreater21(String text) {
        // The ID comes from this manager's hashCode, so it is the same for every utterance and
        // cannot tell them apart.
        String utteranceId=this.hashCode() + "";
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    public void speak(String stringToSpeak, boolean usingAPI21orGreater, TextToSpeechManagerProgressListener progressListener) {
        // This replaces any earlier listener, which then gets no further events.
        this.progressListener = progressListener;
        speak(stringToSpeak, usingAPI21orGreater);
    }

    @Override
    public void onInit(int status) {
        Log.d(TAG, "onInit(" + status + ")");
        if (status == TextToSpeech.SUCCESS) {
            // Only LANG_AVAILABLE sets the locale; LANG_COUNTRY_AVAILABLE and
            // LANG_COUNTRY_VAR_AVAILABLE fall through to the engine default.
            if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
                tts.setLanguage(locale);
            } else {
                Log.d(TAG, "Using default language");
            }

            // This requires only API level 16
            if (Build.VERSION.SDK_INT >= 16) {
                // The relay reads progressListener when each event fires, so events go to
                // whichever listener is current at that moment.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        if (progressListener != null) {
                            progressListener.onStart(utteranceId);
                        }
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        if (progressListener != null) {
                            progressListener.onDone(utteranceId);
                            // Clearing it makes the listener one-shot, so a later utterance
                            // without a listener raises no events on it.
                            progressListener = null;
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        if (progressListener != null) {
                            progressListener.onError(utteranceId);
                            progressListener = null;
                        }
                    }
                });
            }
            initialised = true;
        }
        // This runs on failure as well as success, and after initialised is set, so the callback
        // can speak at once.
        initListener.onInit(status);
    }

    public void speak(final String message, final TextToSpeechManagerProgressListener listener) {
        // Posting to the main looper makes init and engine creation run on the main thread,
        // whatever thread the caller is on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                TextToSpeechManager.getInstance().init(MainApplication.getInstance(), new TextToSpeechManagerInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            TextToSpeechManager.getInstance().speak(message, true, listener);
                        } else {
                            if (listener != null) {
                                // On failure, onError receives the message text rather than an
                                // utterance ID.
                                listener.onError(message);
                            }
                        }
                    }
                }, Locale.getDefault());

            }
        });
    }

    public void speak(final String message, final TextToSpeechManagerProgressListener listener, final Locale locale) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                TextToSpeechManager.getInstance().init(MainApplication.getInstance(), new TextToSpeechManagerInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            TextToSpeechManager.getInstance().speak(message, true, listener);
                        } else {
                            if (listener != null) {
                                listener.onError(message);
                            }
                        }
                    }
                }, locale != null ? locale : Locale.getDefault());
            }
        });
    }
}
