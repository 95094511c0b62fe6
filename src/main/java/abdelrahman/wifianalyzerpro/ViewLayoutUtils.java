package abdelrahman.wifianalyzerpro;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

// Shared helpers for sizing views and dialogs on tablets.
public abstract class ViewLayoutUtils {

    /**
     * Sets the width of a view in dp on tablets (via its layout params) and centers it horizontally.
     * No-op on phones.
     */
    public static void setViewWidth(View view, int dp) {
        if (view == null) return;
        Context ctx = view.getContext();
        if (!isTablet(ctx)) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        // dp to pixels, rounded. For example, 300 dp at density 2.0 gives 600 px.
        lp.width = Math.round(dp * ctx.getResources().getDisplayMetrics().density);
        // Centering depends on the parent's layout params type. Other types get only the new
        // width.
        if (lp instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (lp instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) lp).gravity
                    = adjustGravity(((CoordinatorLayout.LayoutParams) lp).gravity);
        } else if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = adjustGravity(((FrameLayout.LayoutParams) lp).gravity);
        } else if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).gravity = adjustGravity(((LinearLayout.LayoutParams) lp).gravity);
        }
        // Re-setting the params makes the view request a layout with the new width.
        view.setLayoutParams(lp);
    }

    /**
     * Same as setViewWidth for a dialog window: width in dp, wrap-content height, tablets only.
     */
    public static void setDialogWidth(Dialog dialog, int dp) {
        if (dialog == null) return;
        Context ctx = dialog.getContext();
        if (!isTablet(ctx)) return;
        Window w = dialog.getWindow();
        if (w == null) return;
        // Same dp conversion as setViewWidth; the height wraps its content.
        w.setLayout(Math.round(dp * ctx.getResources().getDisplayMetrics().density),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Vertical bits are kept. For example, LEFT|BOTTOM becomes BOTTOM|CENTER_HORIZONTAL.
     */
    private static int adjustGravity(int gravity) {
        if (gravity == -1) gravity = 0; // -1 means unspecified gravity
        // Drop the horizontal bits, then set the centered one.
        return (gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_HORIZONTAL;
    }

    public static boolean isTablet(Context ctx) {
        // A null context counts as a phone.
        return ctx != null && ctx.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Wraps a view in a centered, width-capped holder on a full-size background of the given color on tablets.
     * No-op on phones.
     */
    public static View wrapMaxWidth(View content, int backgroundColor) {
        if (content == null) return null;
        Context ctx = content.getContext();
        if (!isTablet(ctx)) return content;
        // Outer full-size holder painting the background beside the content.
        FrameLayout holder = new FrameLayout(ctx);
        holder.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.setBackgroundColor(backgroundColor);
        MaxWidthFrameLayout fill = new MaxWidthFrameLayout(ctx);
        FrameLayout.LayoutParams centered = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        centered.gravity = Gravity.CENTER_HORIZONTAL;
        fill.setLayoutParams(centered);
        ViewParent old = content.getParent();
        // The view must be detached first, since addView throws IllegalStateException while it
        // still has a parent.
        if (old instanceof ViewGroup) ((ViewGroup) old).removeView(content);
        fill.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.addView(fill);
        // On tablets the caller gets the holder, not content, and must attach the returned view
        // itself.
        return holder;
    }
}
