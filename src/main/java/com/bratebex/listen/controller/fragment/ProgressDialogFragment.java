/*
 * Wraps an indeterminate, non-cancelable platform progress dialog in a DialogFragment and reports
 * the Back key to a listener. The message is kept in a field so init or updateMessage can set it
 * before the dialog exists. onCreateDialog applies the stored message, and updateMessage also
 * pushes it to a dialog that is already built. Back does not close the dialog here; closing it is
 * left to the listener.
 */
package com.bratebex.listen.controller.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    /*
    / Interface
    /-------------------------------*/
    public interface ProgressDialogListener {
        /**
         * Called when Back is pressed while the dialog is shown, with this fragment as the
         * argument; the dialog stays open unless the listener dismisses it.
         */
        public void onCancel(DialogFragment fragment);
    }


    /*
    / Members
    /-------------------------------*/
    private ProgressDialog dialog;
    private ProgressDialogListener mListener;
    private String message = "Loading...";

    /*
    / Fragment
    /-------------------------------*/
    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        return fragment;
    }


    /*
    / Lifecycle
    /-------------------------------*/
    public void init(String message) { this.message = message; }
    public void setListener(ProgressDialogListener listener) { mListener = listener; }
    public void updateMessage(String message) {
        this.message = message;
        // dialog is null until onCreateDialog runs, so a message set earlier is only stored and is
        // applied when the dialog is created.
        if (dialog != null) dialog.setMessage(message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // With cancelable false, neither Back nor an outside touch cancels the dialog, so the key
        // listener below is the only route for Back.
        dialog.setCancelable(false);
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mListener != null) mListener.onCancel(ProgressDialogFragment.this);
                    // Returning true consumes Back so the dialog doesn't handle it itself; other
                    // keys return false and keep their normal handling.
                    return true;
                }
                return false;
            }
        };
        dialog.setOnKeyListener(keyListener);
        return dialog;
    }

}
