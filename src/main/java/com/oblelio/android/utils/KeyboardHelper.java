/*
 * Attaches an editor listener that posts a given bus event when the user finishes typing in an
 * EditText. It replaces any listener set earlier on that field.
 */
package com.oblelio.android.utils;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Sets up listeners for keyboard post operation on the EditText.
 */

public final class KeyboardHelper {

    private KeyboardHelper() {}

    public static void setDone(final EditText editText, final boolean consumeKeyEvent, final Object ottoEvent) {
       editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
           @Override
           public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               boolean result;

               // Fires on the IME Done action or on the key-down of Enter, so a hardware Enter
               // press posts once, not again on key-up. Returning consumeKeyEvent decides whether
               // the default action still runs, and any other action returns false.
               if ((actionId == EditorInfo.IME_ACTION_DONE)
                       || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                   BusProvider.getInstance().post(ottoEvent);
                   result = consumeKeyEvent;
                   new Throwable().printStackTrace();
               } else {
                   result = false;
               }

               return result;
           }
       });
    }
}
