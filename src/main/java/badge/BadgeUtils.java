package badge;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BadgeUtils {

  /**
   * Attaches badgeDrawable to the anchor view.
   *
   * <p>If the badge has a custom parent, the badge becomes that parent's foreground; otherwise it
   * is added to the anchor's overlay.
   *
   * @param badgeDrawable drawable to attach.
   * @param anchor the anchor to use for badge positioning.
   * @param overlay the frame layout handed to the badge together with the anchor.
   */
  public static void attachBadge(
          BadgeDrawable badgeDrawable,
          View anchor,
          FrameLayout overlay) {
    // Bounds and coordinates are set before attaching, so the first draw already uses the anchor's
    // rect.
    updateBadgeBounds(badgeDrawable, anchor, overlay);

    // A custom parent takes the badge as its foreground, replacing any foreground it had.
    if (badgeDrawable.getCustomBadgeParent() != null) {
      badgeDrawable.getCustomBadgeParent().setForeground(badgeDrawable);
    } else {
      anchor.getOverlay().add(badgeDrawable);
    }
  }

  /**
   * Detaches badgeDrawable from its custom parent or from the anchor's overlay. Does nothing for
   * a null badge.
   *
   * @param badgeDrawable drawable to detach.
   * @param anchor the anchor the badge was attached to.
   */
  public static void detachBadge(BadgeDrawable badgeDrawable, View anchor) {
    if (badgeDrawable == null) {
      return;
    }

    if (badgeDrawable.getCustomBadgeParent() != null) {
      // Clears the parent's foreground outright, whatever drawable it holds at this point.
      badgeDrawable.getCustomBadgeParent().setForeground(null);
    } else {
      anchor.getOverlay().remove(badgeDrawable);
    }
  }

  /**
   * Sets the badge bounds to the anchor's drawing rect and updates the badge coordinates.
   */
  public static void updateBadgeBounds(
          BadgeDrawable badgeDrawable, View anchor, FrameLayout overlay) {
    Rect anchorRect = new Rect();
    // The drawing rect is in the anchor's own coordinates and includes its scroll offset.
    anchor.getDrawingRect(anchorRect);
    badgeDrawable.setBounds(anchorRect);
    badgeDrawable.updateBadgeCoordinates(anchor, overlay);
  }

  /** Set rect centered at centerX, centerY, reaching width and height out on each side. */
  public static void setRectCentered(
          Rect rect, float centerX, float centerY, float width, float height) {
    // width and height are half-extents. Example: centerX 10, width 4 gives left 6 and right 14.
    // Casts truncate toward zero.
    rect.set(
            (int) (centerX - width),
            (int) (centerY - height),
            (int) (centerX + width),
            (int) (centerY + height));
  }

}
