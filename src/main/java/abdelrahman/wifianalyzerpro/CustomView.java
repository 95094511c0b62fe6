package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Base of the project's drawn views: a View with a stroke, a text and a fill paint. */
public abstract class CustomView extends View {

    protected final Paint strokePaint = new Paint();
    protected final Paint textPaint = new Paint();
    protected final Paint fillPaint = new Paint();

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
