package com.pelteria.app.huge80sclockPro;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Flip-card digits of the clock screen, the screensaver and the widget preview. The value is drawn
 * on a card (R.drawable.flip_back) split by a band of R.color.blackWrite, sized from "88" so the
 * card keeps its size as the digits change. A new value turns over like a flap: the upper half of
 * the old value folds down onto the middle band, then the lower half of the new value unfolds.
 * The shown value is also the view's content description.
 */
public class FlipClock extends View {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable card, band;
    private final Rect cardRect = new Rect();
    private final Rect digitBounds = new Rect();
    private final ValueAnimator flip = ValueAnimator.ofFloat(0f, 1f);
    private String oldTime = "", textTime = "";
    private int gravity = Gravity.CENTER;
    /**
     * 0 shows the old value, 1 the new one.
     */
    private float progress = 1f;

    public FlipClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        card = ContextCompat.getDrawable(context, R.drawable.flip_back);
        band = ContextCompat.getDrawable(context, R.color.blackWrite);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(100);
        flip.setDuration(400);
        flip.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void setColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    /**
     * Size in pixels.
     */
    public void setTextSize(float size) {
        if (size != textPaint.getTextSize()) {
            textPaint.setTextSize(size);
            requestLayout();
            invalidate();
        }
    }

    /**
     * Places the card inside the view when the view is larger than the card.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public void setOldTime(String oldTime) {
        this.oldTime = oldTime;
    }

    /**
     * Shows the new value, turning from the old one when they differ.
     */
    public void setTextTime(String textTime) {
        if (textTime.equals(this.textTime)) {
            return;
        }
        this.textTime = textTime;
        setContentDescription(textTime);
        if (oldTime.equals(textTime)) {
            progress = 1f;
            invalidate();
        } else {
            flip.start();
        }
    }

    private int cardWidth() {
        return (int) (textPaint.measureText("88") * 1.2f);
    }

    private int cardHeight() {
        textPaint.getTextBounds("88", 0, 2, digitBounds);
        return (int) (digitBounds.height() * 1.4f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(cardWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(cardHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect container = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        Gravity.apply(gravity, cardWidth(), cardHeight(), container, cardRect, getLayoutDirection());
        card.setBounds(cardRect);
        card.draw(canvas);
        float middle = cardRect.exactCenterY();
        // The baseline puts the middle of the digits' ink on the band.
        float baseline = middle + digitBounds.height() / 2f;
        float x = cardRect.exactCenterX();

        // Upper half: the new value, under the flap while it falls. Lower half: the old value
        // until the flap lands on it.
        drawHalf(canvas, textTime, x, baseline, cardRect.top, middle, 1f);
        drawHalf(canvas, progress < 1f ? oldTime : textTime, x, baseline, middle, cardRect.bottom, 1f);
        if (progress < 0.5f) {
            // The old upper half folds down towards the band.
            drawHalf(canvas, oldTime, x, baseline, cardRect.top, middle, 1f - progress * 2f);
        } else if (progress < 1f) {
            // The new lower half unfolds from the band.
            drawHalf(canvas, textTime, x, baseline, middle, cardRect.bottom, progress * 2f - 1f);
        }
        band.setBounds(cardRect.left, (int) middle - cardRect.height() / 60 - 1, cardRect.right, (int) middle + cardRect.height() / 60 + 1);
        band.draw(canvas);
    }

    /**
     * Draws one half of the card with its text, squeezed vertically towards the middle band by
     * scale.
     */
    private void drawHalf(Canvas canvas, String text, float x, float baseline, float top, float bottom, float scale) {
        canvas.save();
        canvas.clipRect(cardRect.left, top, cardRect.right, bottom);
        canvas.scale(1f, scale, x, cardRect.exactCenterY());
        if (scale < 1f) {
            card.draw(canvas);
        }
        canvas.drawText(text, x, baseline, textPaint);
        canvas.restore();
    }
}
