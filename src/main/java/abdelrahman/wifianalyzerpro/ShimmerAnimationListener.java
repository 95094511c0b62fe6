/*
 * Markwon plugin that restyles headings and code, and hands level-2 headings drawables taken in
 * rendering order. A shared counter drives the order: beforeRender sets it to zero, and the
 * heading span factory advances it once for each level-2 heading it meets.
 * AiAnalysisActivity.buildHeadingSpans builds every heading's spans from the level, offsets, gap
 * and chosen drawable.
 */
package abdelrahman.wifianalyzerpro;

import android.graphics.drawable.Drawable;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.RenderProps;
import io.noties.markwon.core.CoreProps;
import io.noties.markwon.core.MarkwonTheme;

import org.commonmark.node.Heading;
import org.commonmark.node.Node;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Themes the rendered text and gives each level-2 heading the next drawable
 * from {@code frames}, in order.
 */
class ShimmerAnimationListener extends AbstractMarkwonPlugin {

    /**
     * Supplied by the caller and possibly shared with it; holds the index of the next frame to
     * hand out.
     */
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
    public void beforeRender(Node markwon) {
        // Without this reset, a second render would keep counting from the previous one and its
        // headings would get later frames or none.
        frameIndex.set(0);
    }

    public static Object animateDrawable(
        final AtomicInteger frameIndex,
        final Drawable[] frames,
        final int startX,
        final int startY,
        final int gap,
        MarkwonConfiguration visitor,
        RenderProps currentNode
    ) {
        return animateDrawableStep(frameIndex, frames, startX, startY, gap, visitor, currentNode);
    }
    
    private static Object animateDrawableStep(
        final AtomicInteger frameIndex,
        final Drawable[] frames,
        final int startX,
        final int startY,
        final int gap,
        MarkwonConfiguration visitor,
        RenderProps currentNode
    ) {
        // The heading level is read from the render props set for the current heading node.
        int headingLevel = CoreProps.HEADING_LEVEL.require(currentNode);
        Drawable iconDrawable = null;
        if (headingLevel == 2) {
             // The counter advances even when idx falls outside the array. With three frames, the
             // fourth level-2 heading gets idx 3 and a null drawable. Headings of other levels
             // never move the counter.
             int idx = frameIndex.getAndIncrement();
             if (idx >= 0 && idx < frames.length) {
                iconDrawable = frames[idx];
            }
        }
        return AiAnalysisActivity.buildHeadingSpans(headingLevel, startX, startY, iconDrawable, gap);
    }

    @Override
    public void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
        // Registers this as the span factory for Heading nodes, so every heading goes through
        // animateDrawable.
        builder.setFactory(Heading.class, (visitor, currentNode) -> animateDrawable(frameIndex, frames, startX, startY, gap, visitor, currentNode));
    }

    @Override
    public void configureTheme(MarkwonTheme.Builder theme) {
        // The code block margin is truncated after scaling, e.g. density 2.75 gives 22.
        theme
            .headingBreakHeight(0)
            .codeBackgroundColor(0xff262630)
            .codeTextColor(0xffffd580)
            .codeBlockBackgroundColor(0xff262630)
            .codeBlockTextColor(0xffe0e0e0)
            .blockQuoteColor(0xff5b8def)
            .linkColor(0xff5b8def)
            .codeBlockMargin((int) (8 * density))
            .listItemColor(0xff8fd7ff);
    }
}
