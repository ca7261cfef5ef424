/*
 * Helpers that hide the soft keyboard and connect editor actions to small callback interfaces.
 * Both setters install the TextView's one OnEditorActionListener. Calling both on the same view
 * leaves only the last one active.
 */
package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Soft keyboard helpers.
 */
public class KeyboardUtils {

    public interface OnDoneListener {
        void onDone();
    }

    public interface OnActionListener {
        void onAction();
    }

    private KeyboardUtils() {}

    public static void hideKeyboard(Activity activity, View view) {
        // A null activity or view makes the call a no-op.
        if (activity == null || view == null) {
            return;
        }

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // The view supplies the window token, and the flags value 0 adds no hide conditions.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Only the keyboard's Done key calls the listener.
     */
    public static void setOnDoneListener(TextView textView, final OnDoneListener listener) {
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    // Returning false lets the TextView handle other actions, such as Next, in its
                    // default way.
                    return false;
                }
                listener.onDone();
                // Returning true consumes Done, so the TextView's default Done handling, which
                // hides the keyboard, does not run.
                return true;
            }
        });
    }

    /**
     * Any editor action calls the listener, including Enter on a hardware keyboard (once, on key
     * down).
     */
    public static void setOnActionListener(TextView textView, final OnActionListener listener) {
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Keyboard actions arrive with a null event, while a hardware Enter sends both a
                // down and an up event. Filtering on down means one call per press.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    listener.onAction();
                }
                // Every action is consumed, including the key-up event that does not call the
                // listener.
                return true;
            }
        });
    }
}
