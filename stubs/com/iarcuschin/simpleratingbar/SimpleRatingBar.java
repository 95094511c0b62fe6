// Stand-in for the SimpleRatingBar library (com.iarcuschin.simpleratingbar): five stars filled up
// to the rating. Touch picks a rating in steps of 0.1 star and reports it as from the user; the
// AnimationBuilder moves the rating to a target over time.
package com.iarcuschin.simpleratingbar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class SimpleRatingBar extends View {
    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private static final int STARS = 5;
    private static final int STEPS_PER_STAR = 10;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;
    private OnRatingBarChangeListener listener;

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = Math.max(0, Math.min(STARS, rating));
        invalidate();
        if (listener != null) listener.onRatingChanged(this, this.rating, false);
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    public AnimationBuilder getAnimationBuilder() {
        return new AnimationBuilder();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) return false;
        float starWidth = getWidth() / (float) STARS;
        rating = Math.max(0, Math.min(STARS, (float) Math.ceil(event.getX() / starWidth * STEPS_PER_STAR) / STEPS_PER_STAR));
        invalidate();
        if (action == MotionEvent.ACTION_UP && listener != null) listener.onRatingChanged(this, rating, true);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() / (float) STARS, getHeight()), radius = size * 0.45f;
        star.reset();
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI * i / 5 - Math.PI / 2;
            float r = i % 2 == 0 ? radius : radius * 0.4f;
            float x = (float) (r * Math.cos(angle)), y = (float) (r * Math.sin(angle));
            if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
        }
        star.close();
        for (int i = 0; i < STARS; i++) {
            float cx = size * i + size / 2, fill = Math.max(0, Math.min(1, rating - i));
            canvas.save();
            canvas.translate(cx, getHeight() / 2f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.LTGRAY);
            canvas.drawPath(star, paint);
            canvas.clipRect(-size / 2, -size / 2, -size / 2 + size * fill, size / 2);
            paint.setColor(0xFFFFB300);
            canvas.drawPath(star, paint);
            canvas.restore();
        }
    }

    public class AnimationBuilder {
        private long duration = 2000;
        private Interpolator interpolator = new AccelerateDecelerateInterpolator();
        private float ratingTarget = STARS;
        private int repeatCount;
        private Animator.AnimatorListener animatorListener;

        public AnimationBuilder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public AnimationBuilder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public AnimationBuilder setRatingTarget(float ratingTarget) {
            this.ratingTarget = ratingTarget;
            return this;
        }

        public AnimationBuilder setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        public AnimationBuilder setAnimatorListener(Animator.AnimatorListener animatorListener) {
            this.animatorListener = animatorListener;
            return this;
        }

        /** Moves the rating from where it is to the target. */
        public void start() {
            ValueAnimator animator = ValueAnimator.ofFloat(rating, ratingTarget);
            animator.setDuration(duration);
            animator.setInterpolator(interpolator);
            animator.setRepeatCount(repeatCount);
            animator.addUpdateListener(a -> setRating((Float) a.getAnimatedValue()));
            if (animatorListener != null) animator.addListener(animatorListener);
            animator.start();
        }
    }
}
