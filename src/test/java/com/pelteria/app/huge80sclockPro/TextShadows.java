package com.pelteria.app.huge80sclockPro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPaint;

/**
 * Text measuring and drawing, which Robolectric's default graphics leave out: text measures as
 * tall as its size, and drawn text is written into the target bitmap's description with its
 * colour and font, for example "12:05 #FFFF0000 B612Mono-Regular.ttf".
 */
public class TextShadows {

    @Implements(Paint.class)
    public static class MeasuringPaint extends ShadowPaint {
        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            bounds.set(0, (int) -getTextSize(), (int) measureText(text, start, end), 0);
        }
    }

    @Implements(Canvas.class)
    public static class DescribingCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            Typeface font = paint.getTypeface();
            appendDescription(String.format(" %s #%08X %s", text, paint.getColor(),
                    font == null ? "" : shadowOf(font).getFontDescription().getFamilyName()));
        }
    }
}
