package com.bratebex.listen.controller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.controller.ListenMainApplication;

/**
 * Lets the user choose a sleep timer of 15 to 60 minutes; the choice goes to SleepDialogListener
 * in minutes.
 */
public class SleepDialogFragment extends DialogFragment {

    private static final String[] TIME_STRINGS = {"15 mins", "30 mins", "45 mins", "60 mins"};
    // equivalent to above strings
    private static final int[] TIME_VALUES = {15, 30, 45, 60};
    public ListenMainApplication app;
    public SleepDialogListener mListener;

    private String title = null;
    private String message = null;
    private boolean cancel = false;

    private boolean cancelable = true;
    /**
     * -1 means no theme and selects the plain AlertDialog.Builder.
     */
    private int themeResourceId = -1;

    public void init(String title, String message, boolean cancel) {
        this.title = title;
        this.message = message;
        this.cancel = cancel;
    }

    public void init(String title, String message, boolean cancel,  int themeResourceId) {
        this.title = title;
        this.message = message;
        this.cancel = cancel;
        this.themeResourceId = themeResourceId;
    }

    public void setListener(SleepDialogListener listener) {
        mListener = listener;
    }

    /**
     * Stored only, without calling super; it is applied to the Dialog itself in onCreateDialog.
     */
    @Override public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface SleepDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, int timeStamp);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    // Override the Fragment.onAttach() method to instantiate the SleepDialogListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if (mListener == null) {
            try {
                // Instantiate the SleepDialogListener so we can send events to the host
                mListener = (SleepDialogListener) context;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(context.toString()
                        + " must implement SleepDialogListener");
            }
        }
    }

    /**
     * The texts, buttons and theme are kept for a dialog that is made again, e.g. after a
     * rotation; the listener is then the activity again, through onAttach.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putBoolean("cancel", cancel);
        outState.putBoolean("cancelable", cancelable);
        outState.putInt("themeResourceId", themeResourceId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            cancel = savedInstanceState.getBoolean("cancel");
            cancelable = savedInstanceState.getBoolean("cancelable");
            themeResourceId = savedInstanceState.getInt("themeResourceId");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        app = ListenMainApplication.getInstance();

        final NumberPicker numberPicker = new NumberPicker(getActivity());
        numberPicker.setMinValue(0);
        // max value == last index of TIME_STRINGS/TIME_VALUES
        numberPicker.setMaxValue(3);
        numberPicker.setDisplayedValues(TIME_STRINGS);

        AlertDialog.Builder builder = this.themeResourceId==-1 ? new AlertDialog.Builder(getActivity()) : new AlertDialog.Builder(getActivity(), this.themeResourceId);

        if(this.title!=null) {
            builder.setTitle(this.title);
        }

        builder.setMessage(this.message)
                .setPositiveButton(app.getLanguageString("ok"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick(SleepDialogFragment.this, TIME_VALUES[numberPicker.getValue()]);
                    }
                });

        if(this.cancel) {
            builder.setNegativeButton(app.getLanguageString("cancel"), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int id) {
                    mListener.onDialogNegativeClick(SleepDialogFragment.this);
                }
            });
        }

        builder.setView(numberPicker);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();

        // When not cancelable, back, outside touches and all other keys are swallowed, so only the
        // buttons close the dialog.
        if(!this.cancelable) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes every key event, including Back.
                    return true;
                }
            });
        }

        return dialog;
    }
}
