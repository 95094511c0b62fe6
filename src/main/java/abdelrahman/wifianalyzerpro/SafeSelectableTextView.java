/*
 * A text view that turns any exception thrown while starting an action mode, such as the selection
 * toolbar, into a null result. Both the plain overload and the typed overload do this, so callers
 * get no action mode instead of an exception.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;

import androidx.appcompat.widget.AppCompatTextView;

public class SafeSelectableTextView extends AppCompatTextView {
    public SafeSelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        try {
            return super.startActionMode(callback);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        try {
            return super.startActionMode(callback, type);
        } catch (Exception ignored) {
            return null;
        }
    }
}
