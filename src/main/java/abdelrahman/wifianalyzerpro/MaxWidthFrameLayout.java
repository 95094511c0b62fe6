/*
 * Frame layout that caps its measured width: a positive android:maxWidth from XML wins, otherwise
 * a dimension resource supplies the limit, and narrower specs pass through unchanged.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaxWidthFrameLayout extends FrameLayout {

   private int maxWidth=0;

    /**
     * Created from code, no attributes are read, so maxWidth stays 0 and the resource fallback
     * applies.
     */
    public MaxWidthFrameLayout(Context context) {
        super(context);

    }

    public MaxWidthFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        TypedArray typedArray = context.obtainStyledAttributes(attrs,new int[]{android.R.attr.maxWidth});
        maxWidth = typedArray.getDimensionPixelSize(0,0);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int _maxWidth = maxWidth > 0 ? maxWidth : getResources().getDimensionPixelSize(R.dimen.max_width_frame_layout_max_width);
        int originalWidth  = MeasureSpec.getSize(widthMeasureSpec);
        int originalMode = MeasureSpec.getMode(widthMeasureSpec);

        // Example: the parent offers EXACTLY 1200 px with a 600 px cap, so measuring uses EXACTLY
        // 600; UNSPECIFIED becomes AT_MOST because an UNSPECIFIED spec would not enforce the size.
        widthMeasureSpec  =  (_maxWidth > 0 && originalWidth > _maxWidth) ?
                MeasureSpec.makeMeasureSpec(_maxWidth,  originalMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : originalMode)
                :
                widthMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
