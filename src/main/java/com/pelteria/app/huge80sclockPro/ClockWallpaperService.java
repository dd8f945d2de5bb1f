/*
 * Draws a live-wallpaper clock showing hours and minutes, redrawn about once a second while
 * visible. The engine constructor reads the "language" preference once, picks a locale and applies
 * it to the service's resources. Each drawFrame call re-reads font, color, background and layout
 * preferences, so changes show on the next tick. It paints the background, then the digits, with
 * optional flip-card backdrops and divider bars, and reposts itself through the handler while the
 * running flag is set. Visibility and surface callbacks set that flag and cancel pending frames.
 */
package com.pelteria.app.huge80sclockPro;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import androidx.core.content.ContextCompat;

/**
 * Each wallpaper instance gets its own WallpaperEngine, which holds all drawing state.
 */
public class ClockWallpaperService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    /**
     * Drives a self-rescheduling draw loop; drawFrame is the single drawing path, called from
     * surface and visibility callbacks and from the handler.
     */
    private class WallpaperEngine extends Engine {

        /**
         * True only while the wallpaper is visible; drawFrame reposts itself only when it is set.
         */
        private boolean running = false;
        /**
         * Text size as a fraction of canvas width, reassigned from the font choice each frame and
         * shrunk in landscape.
         */
        private float textScale = 1.0f;
        private Typeface typeface;
        /**
         * Indexed by the "color" preference, so the stored index must lie in 0..8; entries 0 to 6
         * are fixed.
         */
        private final String[] colors = {"#FF0000", "#00FF00", "#FFFF00", "#0000FF", "#FF00FF", "#FFFFFF", "#00BCD4", "#FF0000", "#FF0000"};

        /**
         * The no-argument Handler posts to the looper of the thread that builds the engine;
         * drawTask re-enters drawFrame there.
         */
        private final Handler handler = new Handler();
        private final Runnable drawTask = () -> drawFrame();

        /**
         * Used by the date formats when "numeri" is off; stays null if the stored language value
         * is outside 0..14.
         */
        private Locale locale;

        private final SharedPreferences prefs;

        /**
         * Case 0 keeps only the device's language and drops its country; cases 1 to 14 name a
         * fixed language code.
         */
        WallpaperEngine() {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            DisplayMetrics dm = getResources().getDisplayMetrics();
            Configuration conf = getResources().getConfiguration();

            switch(prefs.getInt("language", 0)){
                case 0:
                    conf.setLocale(new Locale(Locale.getDefault().getLanguage()));
                    locale = new Locale(Locale.getDefault().getLanguage());
                    break;
                case 1:
                    conf.setLocale(new Locale("en"));
                    locale = new Locale("en");
                    break;
                case 2:
                    conf.setLocale(new Locale("de"));
                    locale = new Locale("de");
                    break;
                case 3:
                    conf.setLocale(new Locale("es"));
                    locale = new Locale("es");
                    break;
                case 4:
                    conf.setLocale(new Locale("fr"));
                    locale = new Locale("fr");
                    break;
                case 5:
                    conf.setLocale(new Locale("it"));
                    locale = new Locale("it");
                    break;
                case 6:
                    conf.setLocale(new Locale("pt"));
                    locale = new Locale("pt");
                    break;
                case 7:
                    conf.setLocale(new Locale("ru"));
                    locale = new Locale("ru");
                    break;
                case 8:
                    conf.setLocale(new Locale("tr"));
                    locale = new Locale("tr");
                    break;
                case 9:
                    conf.setLocale(new Locale("ja"));
                    locale = new Locale("ja");
                    break;
                case 10:
                    conf.setLocale(new Locale("nl"));
                    locale = new Locale("nl");
                    break;
                case 11:
                    conf.setLocale(new Locale("pl"));
                    locale = new Locale("pl");
                    break;
                case 12:
                    conf.setLocale(new Locale("in"));
                    locale = new Locale("in");
                    break;
                case 13:
                    conf.setLocale(new Locale("fa"));
                    locale = new Locale("fa");
                    break;
                case 14:
                    conf.setLocale(new Locale("ar"));
                    locale = new Locale("ar");
                    break;
            }
            // Applies the chosen locale to this service's resources, so later resource lookups use
            // it.
            getResources().updateConfiguration(conf, dm);
        }

        /**
         * Locks the canvas, paints a full frame, posts it, then schedules the next frame 1000 ms
         * later while running.
         */
        private void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            // No canvas while the surface is not valid; its next change draws again.
            if (canvas == null) return;
            // Width and height of the locked surface; every text size and position below is
            // derived from them.
            float w = canvas.getClipBounds().width();
            float h = canvas.getClipBounds().height();

            //verifica il font
            switch(prefs.getInt("font", 5)){
                // Each font carries its own width fraction; a font value outside 0..9 keeps the
                // typeface and textScale left from the previous frame.
                case 0:
                    typeface = Typeface.createFromAsset(getAssets(), "SFDigitalReadout-Medium.ttf");
                    textScale = 0.9f;
                    break;
                case 1:
                    typeface = Typeface.createFromAsset(getAssets(), "XanhMono-Regular.ttf");
                    textScale = 0.65f;
                    break;
                case 2:
                    typeface = Typeface.createFromAsset(getAssets(), "monofonto.ttf");
                    textScale = 0.6f;
                    break;
                case 3:
                    typeface = Typeface.createFromAsset(getAssets(), "whitrabt.ttf");
                    textScale = 0.6f;
                    break;
                case 4:
                    typeface = Typeface.createFromAsset(getAssets(), "UbuntuMono-Regular.ttf");
                    textScale = 0.7f;
                    break;
                case 5:
                    typeface = Typeface.DEFAULT;
                    textScale = 0.65f;
                    break;
                case 6:
                    typeface = Typeface.createFromAsset(getAssets(), "B612Mono-Regular.ttf");
                    textScale = 0.6f;
                    break;
                case 7:
                    typeface = Typeface.createFromAsset(getAssets(), "CourierPrime-Regular.ttf");
                    textScale = 0.55f;
                    break;
                case 8:
                    typeface = Typeface.createFromAsset(getAssets(), "digital-7 (mono).ttf");
                    textScale = 0.65f;
                    break;
                case 9:
                    typeface = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
                    textScale = 0.6f;
                    break;
            }

            // Landscape scales the fraction by 0.4, e.g. the default font's 0.65 becomes 0.26, so
            // on a 1920-wide canvas the base size is about 499 px.
            if(w>h) {
                textScale = (float) (textScale * 0.4);
            }

            // colorIndex indexes colors. Slots 7 and 8 are rebuilt every frame from the custom int
            // color and the manual hex string.
            int colorIndex = prefs.getInt("color", 0);
            if(colorIndex == 7) {
                // Drops the alpha byte and writes six hex digits, e.g. Color.RED (0xFFFF0000)
                // becomes "#FF0000".
                colors[7] = String.format("#%06X", 0xFFFFFF & prefs.getInt("customColor", Color.RED));
            }
            if(colorIndex == 8){
                // The manual color is accepted with or without a leading '#', e.g. "00FF00"
                // becomes "#00FF00"; a string Color.parseColor cannot read makes it throw
                // IllegalArgumentException.
                if(Objects.requireNonNull(prefs.getString("manualColor", "000000")).contains("#")) {
                    colors[8] = prefs.getString("manualColor", "000000");
                } else {
                    colors[8] = "#" + prefs.getString("manualColor", "000000");
                }
            }

            Paint textPaint = new Paint();

            textPaint.setTextAlign(Paint.Align.CENTER);

            textPaint.setColor(Color.parseColor(colors[colorIndex]));
            textPaint.setSubpixelText(true);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(typeface);
            // Provisional size; each layout branch below sets its own size before measuring or
            // drawing.
            textPaint.setTextSize(textScale * w);

            Date now = new Date();
            SimpleDateFormat hoursFormat;
            SimpleDateFormat minutesFormat;

            // "format" picks 24-hour (H) or 12-hour (h) hours; "numeri" forces Locale.US digits,
            // otherwise the chosen locale formats them; "zeroH" pads the hour, e.g. 9 gives "09"
            // rather than "9".
            if(prefs.getBoolean("format", true)) {
                if (prefs.getBoolean("numeri", false)) {

                    if(prefs.getBoolean("zeroH", true)){
                        hoursFormat = new SimpleDateFormat("HH", Locale.US);
                    } else {
                        hoursFormat = new SimpleDateFormat("H", Locale.US);
                    }
                    minutesFormat = new SimpleDateFormat("mm", Locale.US);
                } else {
                    if(prefs.getBoolean("zeroH", true)){
                        hoursFormat = new SimpleDateFormat("HH", locale);
                    } else {
                        hoursFormat = new SimpleDateFormat("H", locale);
                    }
                    minutesFormat = new SimpleDateFormat("mm", locale);
                }
            } else {
                if (prefs.getBoolean("numeri", false)) {
                    if(prefs.getBoolean("zeroH", true)){
                        hoursFormat = new SimpleDateFormat("hh", Locale.US);
                    } else {
                        hoursFormat = new SimpleDateFormat("h", Locale.US);
                    }
                    minutesFormat = new SimpleDateFormat("mm", Locale.US);
                } else {
                    if(prefs.getBoolean("zeroH", true)) {
                        hoursFormat = new SimpleDateFormat("hh", locale);
                    } else {
                        hoursFormat = new SimpleDateFormat("h", locale);
                    }
                    minutesFormat = new SimpleDateFormat("mm", locale);
                }
            }

            String hours = hoursFormat.format(now);
            String minutes = minutesFormat.format(now);

            Paint paint = new Paint();
            // colorBack 0 is black, 1 the custom int color, 2 the manual hex string; any other
            // value leaves the new Paint's default color.
            if(prefs.getInt("colorBack", 0) == 1){
                paint.setColor(Color.parseColor(String.format("#%06X", 0xFFFFFF & prefs.getInt("customColorBack", Color.BLACK))));
            } else if(prefs.getInt("colorBack", 0) == 0){
                paint.setColor(Color.BLACK);
            } else if (prefs.getInt("colorBack", 0) == 2){
                if(Objects.requireNonNull(prefs.getString("manualColorBack", "000000")).contains("#")) {
                    paint.setColor(Color.parseColor(prefs.getString("manualColorBack", "000000")));
                } else {
                    paint.setColor(Color.parseColor("#" + prefs.getString("manualColorBack", "000000")));
                }
            }
            // Filling the whole surface each frame wipes the previous frame's digits.
            canvas.drawRect(0, 0, w, h, paint);

            // Stacked layout: hours at 1.1x size with the baseline at half height, minutes at 0.7x
            // with the baseline at 7/8 height.
            if (prefs.getBoolean("verticalPortrait", true)) {
                Rect bounds = new Rect();
                textPaint.setTextSize((float) (textScale * w * 1.1));
                // The height of "88" gives the digit height used to size the card and place the
                // divider.
                textPaint.getTextBounds("88", 0, "88".length(), bounds);
                int boundsHeight = bounds.height();

                // Fetched every frame but drawn only in flip mode.
                Drawable back_hours = ContextCompat.getDrawable(getApplicationContext(), R.drawable.flip_back);

                if(prefs.getBoolean("flipClock", false)) {
                    // The card is 1.2*textScale*w wide, centred, and runs from one tenth of the
                    // digit height below the baseline to 1.1 digit heights above it; e.g. h=2000
                    // and digit height 400 give top 560 and bottom 1040.
                    back_hours.setBounds((int) (w / 2.0f - w * textScale * 1.2 / 2), (int) ((h * 5f / 10) - boundsHeight - boundsHeight / 10), (int) (w / 2.0f + w * textScale * 1.2 / 2), (int) ((h * 5f / 10) + boundsHeight / 10));

                    back_hours.draw(canvas);
                }

                // Drawn after the card so the digits sit on top, and before the divider so the bar
                // cuts across them.
                canvas.drawText(hours, w / 2.0f, h * 5f / 10, textPaint);

                if(prefs.getBoolean("flipClock", false)) {
                    Drawable middle_hours = ContextCompat.getDrawable(getApplicationContext(), R.color.blackWrite);

                    // A 10 px band centred half a digit height above the baseline, reusing the
                    // card's left and right, so the card's setBounds must come first.
                    middle_hours.setBounds(back_hours.getBounds().left, (int) ((h * 5f / 10) - boundsHeight / 2 - 5), back_hours.getBounds().right, (int) ((h * 5f / 10) - boundsHeight / 2 + 5));

                    middle_hours.draw(canvas);
                }

                Rect boundsM = new Rect();
                // Minutes are measured at the smaller 0.7x size, so their card and divider shrink
                // with them.
                textPaint.setTextSize((float) (textScale * w * 0.7));
                textPaint.getTextBounds("88", 0, "88".length(), boundsM);
                int boundsMHeight = boundsM.height();

                Drawable back_minutes = ContextCompat.getDrawable(getApplicationContext(), R.drawable.flip_back);

                if (prefs.getBoolean("flipClock", false)) {
                    // The minutes card is 0.8*textScale*w wide, placed the same way around the
                    // 7/8-height baseline.
                    back_minutes.setBounds((int) (w / 2.0f - w * textScale * 0.8 / 2), (int) ((h * 7f / 8) - boundsMHeight - boundsMHeight / 10), (int) (w / 2.0f + w * textScale * 0.8 / 2), (int) ((h * 7f / 8) + boundsMHeight / 10));

                    back_minutes.draw(canvas);
                }

                canvas.drawText(minutes, w / 2.0f, h * 7f / 8, textPaint);

                if(prefs.getBoolean("flipClock", false)) {
                    Drawable middle_minutes = ContextCompat.getDrawable(getApplicationContext(), R.color.blackWrite);

                    middle_minutes.setBounds(back_minutes.getBounds().left, (int) ((h * 7f / 8) - boundsMHeight / 2 - 5), back_minutes.getBounds().right, (int) ((h * 7f / 8) - boundsMHeight / 2 + 5));

                    middle_minutes.draw(canvas);
                }
            } else {
                // Side-by-side layout: text at half of 1.1*textScale*w, baseline at h/2 plus half
                // that size; e.g. textScale 0.26 and w 1920 give a size near 275 and a baseline
                // near h/2+137.
                if(prefs.getBoolean("flipClock", false)) {
                    Rect bounds = new Rect();
                    textPaint.setTextSize((float) (textScale * w * 1.1 / 2));
                    textPaint.getTextBounds("88", 0, "88".length(), bounds);
                    int boundsHeight = bounds.height();

                    Drawable back_hours = ContextCompat.getDrawable(getApplicationContext(), R.drawable.flip_back);

                    // The hours card is centred on w/4 with width 1.3*textScale*w/2, spread evenly
                    // around that centre.
                    back_hours.setBounds((int) (w / 4.0f - w * textScale * 1.3 / 4), (int) ((float) (h / 2f + textScale * w * 1.1 / 2 / 2) - boundsHeight - boundsHeight / 10), (int) (w / 4.0f + w * textScale * 1.3 / 4), (int) ((float) (h / 2f + textScale * w * 1.1 / 2 / 2) + boundsHeight / 10));

                    back_hours.draw(canvas);

                    canvas.drawText(hours, w / 4.0f, (float) (h / 2f + textScale * w * 1.1 / 2 / 2), textPaint);

                    Drawable middle_hours = ContextCompat.getDrawable(getApplicationContext(), R.color.blackWrite);

                    middle_hours.setBounds(back_hours.getBounds().left, (int) ((float) (h / 2f + textScale * w * 1.1 / 2 / 2) - boundsHeight / 2 - 5), back_hours.getBounds().right, (int) ((float) (h / 2f + textScale * w * 1.1 / 2 / 2) - boundsHeight / 2 + 5));

                    middle_hours.draw(canvas);

                    Rect boundsM = new Rect();
                    textPaint.setTextSize((float) (textScale * w * 1.1 / 2));
                    textPaint.getTextBounds("88", 0, "88".length(), boundsM);
                    int boundsMHeight = boundsM.height();

                    Drawable back_minutes = ContextCompat.getDrawable(getApplicationContext(), R.drawable.flip_back);

                    // Same geometry as the hours card, centred on 3w/4.
                    back_minutes.setBounds((int) (w * 3 / 4.0f - w * textScale * 1.3 / 4), (int) ((float) (h / 2f + textScale * w * 1.1 / 2 / 2) - boundsMHeight - boundsMHeight / 10), (int) (w * 3 / 4.0f + w * textScale * 1.3 / 4), (int) ((float) (h / 2f + textScale * w * 1.1 / 2 / 2) + boundsMHeight / 10));

                    back_minutes.draw(canvas);

                    canvas.drawText(minutes, w * 3 / 4.0f, (float) (h / 2f + textScale * w * 1.1 / 2 / 2), textPaint);

                    Drawable middle_minutes = ContextCompat.getDrawable(getApplicationContext(), R.color.blackWrite);

                    middle_minutes.setBounds(back_minutes.getBounds().left, (int) ((float) (h / 2f + textScale * w * 1.1 / 2 / 2) - boundsMHeight / 2 - 5), back_minutes.getBounds().right, (int) ((float) (h / 2f + textScale * w * 1.1 / 2 / 2) - boundsMHeight / 2 + 5));

                    middle_minutes.draw(canvas);
                } else {
                    textPaint.setTextSize((float) (textScale * w * 1.1 / 2));

                    // Without flip cards, hours and minutes are joined with a colon and drawn once
                    // at the centre.
                    String all = hours +":"+minutes;

                    canvas.drawText(all, w / 2.0f, (float) (h / 2f + textScale * w * 1.1 / 2 / 2), textPaint);
                }
            }

            // Must pair with the lockCanvas above; an early return happens only before anything is
            // drawn.
            holder.unlockCanvasAndPost(canvas);

            // Clearing any pending task first keeps at most one queued frame when drawFrame is
            // also called from surface or visibility callbacks.
            handler.removeCallbacks(drawTask);
            if (running)
                handler.postDelayed(drawTask, 1000);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Clearing the flag and the queue stops the loop for good.
            running = false;
            handler.removeCallbacks(drawTask);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Redraws at the new size without changing running, so a hidden wallpaper is drawn
            // once without scheduling more frames.
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            running = false;
            handler.removeCallbacks(drawTask);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // The flag gates reposting in drawFrame; hiding also drops a frame already queued.
            running = visible;
            if (visible)
                drawFrame();
            else
                handler.removeCallbacks(drawTask);
        }
    }
}
