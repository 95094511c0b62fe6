package abdelrahman.wifianalyzerpro;

import P3.a_2;
import P3.g_2;
import P3.j_2;
import P3.q_2;
import Q3.b_2;
import n5.i_2;
import n5.r_2;

import android.graphics.drawable.Drawable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Themes the rendered text and gives each level-2 heading the next drawable
 * from {@code frames}, in order.
 */
class ShimmerAnimationListener extends a_2 {

    final AtomicInteger frameIndex;
    final float density;
    final Drawable[] frames;
    final int startX;
    final int startY;
    final int gap;

    ShimmerAnimationListener(
        AtomicInteger frameIndex,
        float density,
        Drawable[] frames,
        int startX,
        int startY,
        int gap
    ) {

        this.frameIndex = frameIndex;
        this.density = density;
        this.frames = frames;
        this.startX = startX;
        this.startY = startY;
        this.gap = gap;
    }

    @Override
    public void a(r_2 markwon) {
        // Resetting here makes the next level-2 heading take frames[0] again.
        frameIndex.set(0);
    }

    public static Object animateDrawable(
        final AtomicInteger frameIndex,
        final Drawable[] frames,
        final int startX,
        final int startY,
        final int gap,
        g_2 visitor,
        q_2 currentNode
    ) {
        return animateDrawableStep(frameIndex, frames, startX, startY, gap, visitor, currentNode);
    }
    
    private static Object animateDrawableStep(
        final AtomicInteger frameIndex,
        final Drawable[] frames,
        final int startX,
        final int startY,
        final int gap,
        g_2 visitor,
        q_2 currentNode
    ) {
        int headingLevel = b_2.d.c(currentNode);
        Drawable iconDrawable = null;
        // Only level-2 headings consume a frame; other levels get a null icon and leave the
        // counter unchanged.
        if (headingLevel == 2) {
             // The counter advances for every level-2 heading, even past the end of frames, so it
             // keeps counting until it is reset to 0.
             int idx = frameIndex.getAndIncrement();
             // Headings beyond the last frame, or a negative counter, get no icon instead of an
             // out-of-bounds error.
             if (idx >= 0 && idx < frames.length) {
                iconDrawable = frames[idx];
            }
        }
        return AiAnalysisActivity.buildHeadingSpans(headingLevel, startX, startY, iconDrawable, gap);
    }

    @Override
    public void f(j_2.a_2 builder) {
        builder.a(i_2.class, (visitor, currentNode) -> animateDrawable(frameIndex, frames, startX, startY, gap, visitor, currentNode));
    }

    @Override
    public void g(Q3.c_2.a_2 theme) {
        // The C value is truncated after scaling, e.g. density 2.75 gives 22.
        theme
            .I(0)
            .D(0xff262630)
            .H(0xffffd580)
            .E(0xff262630)
            .G(0xffe0e0e0)
            .y(0xff5b8def)
            .J(0xff5b8def)
            .C((int) (8 * density))
            .K(0xff8fd7ff);
    }
}
