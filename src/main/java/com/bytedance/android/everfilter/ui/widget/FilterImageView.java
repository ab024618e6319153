/*
 * Draws a white background, then currentBitmap scaled to fit and centred in the view, then
 * nextBitmap over it in the same rectangle, so one shared alpha value cross-fades between them.
 * setCurrentBitmap computes the target rectangle from the view's current size, so it needs to run
 * after layout. setNextBitmap animates alpha from 255 to 0 over 300 ms, revealing the next bitmap.
 * Pressing the view animates alpha back toward 255 to show the current bitmap again, and releasing
 * fades it out once more. Each new animation starts from the running one's value, and detaching
 * cancels it.
 */
package com.bytedance.android.everfilter.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class FilterImageView extends ImageView {

    /**
     * One paint is shared by both bitmaps; onDraw sets its alpha before each of the two draws.
     */
    private Paint srcPaint;
    private Paint bgPaint;
    private Bitmap nextBitmap;
    private Bitmap currentBitmap;
    private ValueAnimator animator;
    /**
     * Computed only when a non-null current bitmap is set, and used for both bitmaps, so
     * nextBitmap is stretched into the current bitmap's rectangle.
     */
    private RectF destRect;

    public FilterImageView(Context context) {
        this(context, null);
    }

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public FilterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        srcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // Starting at 255 keeps the current bitmap fully opaque and the next one invisible until
        // an animation runs.
        alpha = 255;

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.WHITE);
    }

    public final void setCurrentBitmap(Bitmap currentBitmap) {
        this.currentBitmap = currentBitmap;
        if (currentBitmap == null) {
            // A file that decodes to nothing leaves only the background to draw.
            invalidate();
            return;
        }
        int width;
        int height;
        // Cross-multiplying compares aspect ratios without dividing. A 1000x2000 bitmap in a
        // 1080x1920 view gives 1,920,000 < 2,160,000, so height becomes 1920 and width
        // 1000*1920/2000 = 960.
        if (currentBitmap.getWidth() * getHeight() < currentBitmap.getHeight() * getWidth()) { // relatively taller than the view: fit height
            height = getHeight();
            width = (int) ((float) (currentBitmap.getWidth() * getHeight()) / currentBitmap.getHeight());
        } else {
            width = getWidth();
            height = (int) ((float) (currentBitmap.getHeight() * getWidth()) / currentBitmap.getWidth());
        }
        // These are the centring offsets; in the example above, w = (1080-960)/2 = 60 and h = 0,
        // and the white background fills the side bars.
        int w = (getWidth() - width) / 2;
        int h = (getHeight() - height) / 2;
        destRect = new RectF(w, h, w + width, h + height);

        alpha = 255;
        invalidate();
    }

    public final void setNextBitmap(Bitmap nextBitmap) {
        this.nextBitmap = nextBitmap;
        if (this.nextBitmap != null) {
            // Fades from currentBitmap to the new one. A null argument clears it without
            // animating and shows currentBitmap fully opaque again.
            startFadeOut();
        } else {
            if (animator != null) animator.cancel();
            alpha = 255;
            invalidate();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background covers the whole view, so areas outside destRect show white and the
        // bitmaps blend over it.
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), bgPaint);
        if (currentBitmap != null) {
            srcPaint.setAlpha(alpha);
            canvas.drawBitmap(currentBitmap, null, destRect, srcPaint);
        }
        if (nextBitmap != null) {
            // The two alphas always sum to 255; at alpha 128 the current bitmap draws at 128 and
            // the next at 127.
            srcPaint.setAlpha(255 - alpha);
            canvas.drawBitmap(nextBitmap, null, destRect, srcPaint);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touches are still consumed when either bitmap is missing, but nothing animates.
        if (nextBitmap == null || currentBitmap == null) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starting at 0 matches the alpha a finished fade-out leaves behind.
                int original = 0;
                if (animator != null && animator.isRunning()) {
                    // Taking the running value before cancelling lets a press reverse a fade
                    // midway without a jump, for example 180 to 255.
                    original = (int) animator.getAnimatedValue();
                    animator.cancel();
                }
                animator = ValueAnimator.ofInt(original, 255);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        alpha = (int) valueAnimator.getAnimatedValue();
                        invalidate();
                    }
                });
                // The duration stays 300 ms even when only part of the range is left.
                animator.setDuration(300);
                animator.start();
                break;
            case MotionEvent.ACTION_MOVE://nothing to do
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                startFadeOut();
                break;
            default:
                break;
        }
        // Returning true for every action keeps MOVE, UP and CANCEL events coming for the gesture.
        return true;
    }

    private void startFadeOut() {
        // 255 means the current bitmap is fully shown when no animation is running.
        int original = 255;
        if (animator != null && animator.isRunning()) {
            original = (int) animator.getAnimatedValue();
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(original, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                alpha = (int) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Opacity of currentBitmap, from 0 to 255; nextBitmap uses its complement. The setters and the
     * animator listeners write it, and onDraw reads it.
     */
    int alpha;

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling stops the update listener from invalidating a view that is no longer
        // attached.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }
}
