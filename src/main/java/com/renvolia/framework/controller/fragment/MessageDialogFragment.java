package com.renvolia.framework.controller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A title, a message and one or two buttons. The buttons report to the listener given, or else
 * to the host activity when it is a MessageDialogListener; the dialog is tagged so a host can
 * tell its dialogs apart.
 */
public class MessageDialogFragment extends DialogFragment {

    public interface MessageDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private String title;
    private String message;
    private boolean cancel;
    private int themeResourceId = -1;
    private String positiveText;
    private String negativeText;
    private MessageDialogListener listener;

    /**
     * @param cancel whether the dialog has a second (negative) button
     */
    public void init(String title, String message, boolean cancel) {
        init(title, message, cancel, -1);
    }

    public void init(String title, String message, boolean cancel, int themeResourceId) {
        this.title = title;
        this.message = message;
        this.cancel = cancel;
        this.themeResourceId = themeResourceId;
    }

    public void setButtonText(String positive, String negative) {
        positiveText = positive;
        negativeText = negative;
    }

    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (listener == null && context instanceof MessageDialogListener) {
            listener = (MessageDialogListener) context;
        }
    }

    /**
     * The texts, buttons and theme are kept for a dialog that is made again, e.g. after a
     * rotation, and so is a listener that was the fragment the dialog is shown in.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putBoolean("cancel", cancel);
        outState.putInt("themeResourceId", themeResourceId);
        outState.putString("positiveText", positiveText);
        outState.putString("negativeText", negativeText);
        outState.putBoolean("parentListener", listener != null && listener == getParentFragment());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            cancel = savedInstanceState.getBoolean("cancel");
            themeResourceId = savedInstanceState.getInt("themeResourceId");
            positiveText = savedInstanceState.getString("positiveText");
            negativeText = savedInstanceState.getString("negativeText");
            if (savedInstanceState.getBoolean("parentListener")) {
                listener = (MessageDialogListener) getParentFragment();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = themeResourceId == -1 ? new AlertDialog.Builder(getActivity())
                : new AlertDialog.Builder(getActivity(), themeResourceId);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(positiveText != null ? positiveText : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onDialogPositiveClick(MessageDialogFragment.this);
                }
            }
        });
        if (cancel) {
            builder.setNegativeButton(negativeText != null ? negativeText : getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onDialogNegativeClick(MessageDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
