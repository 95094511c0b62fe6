package abdelrahman.wifianalyzerpro;

import Q3.c_2;

import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

/**
 * Markdown styling for AiArticleSheet. The density converts the dp constants to pixels.
 */
class MarkdownStyleConfig extends P3.a_2 {
    final float density;
    final AiArticleSheet owner;
    MarkdownStyleConfig(AiArticleSheet owner, float density) {
        this.owner = owner;
        this.density = density;
    }

    @Override
    public void e(P3.j_2.a_2 builder) {
        // 22 dp and 10 dp at density 3 give a 66 px circle and a 30 px gap.
        final int circleSize = (int) (AiArticleSheet.CIRCLE_SIZE_DP * density);
        final int gap = (int) (AiArticleSheet.CIRCLE_TEXT_GAP_DP * density);
        final int lineVPadding = (int) (8 * density);
        // Heading band gradient: purple fading out to transparent.
        final int[] gradientColors = new int[]{0xFF6D28D9, 0xFF9333EA, 0x009333EA};
        // Headings get a larger bold white title on a gradient band and a running number.
        builder.a(o5.i_2.class, (theme, props) -> {
            // A 1-based number from the owner's counter, which showArticle resets for each
            // article.
            int number = owner.spanCounter.getAndIncrement() + 1;
            // Color stops are 0, 0.6 and 1, so the fade to transparent happens over the last 40%
            // of the line.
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
    public void f(c_2.a_2 builder) {
        builder.I(0)
                .D(0xFF262630)
                .H(0xFFFFD580)
                .y(0xFF5B8DEF)
                .J(0xFF5B8DEF)
                .C((int) (density * 8))
                .K(0xFF8FD7FF);
    }
}
