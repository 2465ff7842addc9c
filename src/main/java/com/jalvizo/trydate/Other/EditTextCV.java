/*
 * An EditText that fades a registered view back to full opacity when the back key is released
 * before the input method handles it. Until setLay supplies a view, back presses pass through with
 * no effect.
 */
package com.jalvizo.trydate.Other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextCV extends EditText {

    View match_lay=null;
    public EditTextCV(Context context) {
        super(context);
    }

    public EditTextCV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextCV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setLay(View _match_lay){
        match_lay=_match_lay;
    }
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (match_lay!=null && keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
            // Waits 220 ms, then fades over 100 ms to alpha 1.
            match_lay.animate().setStartDelay(220).setDuration(100).alpha(1f);

        }
        // False leaves the key unconsumed, so the keyboard still closes.
        return false;
    }
}
