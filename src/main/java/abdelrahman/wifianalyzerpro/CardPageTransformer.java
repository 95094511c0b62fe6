package abdelrahman.wifianalyzerpro;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import android.view.View;

public class CardPageTransformer implements DiscreteScrollItemTransformer {
    private final float maxRotation;
    private final float translationPx;
    private final float minScale;
    private final float minAlpha;

    public CardPageTransformer(
            View sample,
            float maxRotationDeg,
            float translationDp,
            float minScale,
            float minAlpha
    ) {
        this.maxRotation = maxRotationDeg;
        // Converts dp to px once, using the density of the sample view.
        float density = sample.getResources().getDisplayMetrics().density;
        this.translationPx = translationDp * density;
        this.minScale = minScale;
        this.minAlpha = minAlpha;
    }

    /**
     * Example: minScale 0.8 at position 0.5 gives p 0.5 and scale 0.9. Rotation grows linearly up
     * to twice maxRotation at ±2, and the drop grows with the square, four times translationPx at
     * ±2.
     */
    @Override
    public void transformItem(View page, float position) {
        // Clamp very far-away pages, then take |position| capped at 1 for our math
        float clamped = Math.max(-2f, Math.min(2f, position));
        float p = Math.min(1f, Math.abs(clamped));

        // Anchor the rotation at the bottom center
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight());

        // Rotate left/right items away from center; center stays upright
        page.setRotation(maxRotation * clamped);

        // Small vertical drift so side cards sit lower
        page.setTranslationY(translationPx * clamped * clamped);

        // Subtle depth: scale and fade based on |position|
        float scale = 1 - (1 - minScale) * p;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1 - (1 - minAlpha) * p);
    }
}
