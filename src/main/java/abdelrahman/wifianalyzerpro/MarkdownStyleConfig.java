/*
 * Markwon plugin that styles headings as numbered, enlarged, bold white titles on a gradient band,
 * and sets theme colors for code, block quotes, links and list items. Each heading takes the next
 * number from a counter supplied by the caller, which resets it between renders.
 */
package abdelrahman.wifianalyzerpro;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.core.MarkwonTheme;

import org.commonmark.node.Heading;

import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

class MarkdownStyleConfig extends AbstractMarkwonPlugin {
    final float density;
    final AiArticleSheet owner;
    final java.util.concurrent.atomic.AtomicInteger spanCounter;
    MarkdownStyleConfig(AiArticleSheet owner, float density) {
        this.owner = owner;
        this.density = density;
        // Sharing the sheet's counter means the reset in showArticle restarts the numbering.
        this.spanCounter = owner.spanCounter;
    }

    /** For AiAnalysisActivity, which keeps its own heading counter. */
    MarkdownStyleConfig(java.util.concurrent.atomic.AtomicInteger spanCounter, float density) {
        this.owner = null;
        this.density = density;
        this.spanCounter = spanCounter;
    }

    @Override
    public void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
        // Pixel sizes come from the sheet's dp constants; 22 dp at density 3 gives 66 px.
        final int circleSize = (int) (AiArticleSheet.CIRCLE_SIZE_DP * density);
        final int gap = (int) (AiArticleSheet.CIRCLE_TEXT_GAP_DP * density);
        final int lineVPadding = (int) (8 * density);
        // Heading band gradient: purple fading out to transparent.
        final int[] gradientColors = new int[]{0xFF6D28D9, 0xFF9333EA, 0x009333EA};
        // Headings get a larger bold white title on a gradient band and a running number.
        builder.setFactory(Heading.class, (theme, props) -> {
            // getAndIncrement returns the old value, so a counter at 0 numbers the first heading
            // 1.
            int number = spanCounter.getAndIncrement() + 1;
            return new Object[]{
                    new RelativeSizeSpan(1.14f),
                    new StyleSpan(Typeface.BOLD),
                    new ForegroundColorSpan(0xFFFFFFFF),
                    new AiArticleSheet.GradientLineSpan(gradientColors, new float[]{0f, 0.6f, 1f}, lineVPadding),
                    new AiArticleSheet.NumberedMarginSpan(number, circleSize, gap)
            };
        });
    }

    @Override
    public void configureTheme(MarkwonTheme.Builder builder) {
        // A zero break height removes the rule Markwon draws under headings.
        builder.headingBreakHeight(0)
                .codeBackgroundColor(0xFF262630)
                .codeTextColor(0xFFFFD580)
                .blockQuoteColor(0xFF5B8DEF)
                .linkColor(0xFF5B8DEF)
                .blockQuoteWidth((int) (density * 8))
                .listItemColor(0xFF8FD7FF);
    }
}
