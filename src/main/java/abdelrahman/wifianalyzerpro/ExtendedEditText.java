package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The number inputs of the advanced settings screen. A back press that closes the soft keyboard
 * goes to the keyboard first, so it is also handed to the view's key listener, which ends editing.
 */
public class ExtendedEditText extends AppCompatEditText {
    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dispatchKeyEvent(event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
