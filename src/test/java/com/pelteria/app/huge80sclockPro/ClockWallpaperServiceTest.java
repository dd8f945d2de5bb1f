/*
 * Tests of the live wallpaper's engine against a BitmapSurface that stands in for the host's
 * surface. show installs the surface in the engine through its mSurfaceHolder field, sends the
 * created and changed callbacks and makes the engine visible. After that, each frame is a
 * lockCanvas and unlockCanvasAndPost pair: the surface counts the posts and keeps the texts drawn
 * in the latest frame with their colours. Moving the main looper's clock one second ahead brings
 * the next frame, which is how the test checks the timing.
 */
package com.pelteria.app.huge80sclockPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The live wallpaper (ClockWallpaperService): its engine draws the time once a second while shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockWallpaperServiceTest {

    /**
     * The host's surface: a bitmap that the engine draws on; it notes the texts drawn and the
     * frames posted.
     */
    static class BitmapSurface extends BaseSurfaceHolder {
        /**
         * Backs the canvas, so pixels drawn by the engine can be read back.
         */
        final Bitmap bitmap;
        /**
         * Each entry is the text plus its paint colour in hex, for the latest frame only.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * Counts posted frames, not locked canvases.
         */
        int frames;
        /**
         * While false, lockCanvas hands out no canvas.
         */
        boolean valid = true;
        private final Canvas canvas;

        BitmapSurface(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Only this drawText overload is recorded; the text is still drawn onto the bitmap.
            canvas = new Canvas(bitmap) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    // Colour as lowercase hex of the ARGB int, e.g. 0xFF00FF00 gives "ff00ff00".
                    texts.add(text + " " + Integer.toHexString(paint.getColor()));
                    super.drawText(text, x, y, paint);
                }
            };
        }

        @Override
        public Canvas lockCanvas() {
            // Cleared at every lock, even one that returns null, so texts never mixes two frames.
            texts.clear();
            // A null canvas tells the engine it cannot draw now.
            return valid ? canvas : null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
        }

        @Override
        public void onUpdateSurface() {
        }

        @Override
        public void onRelayoutContainer() {
        }

        @Override
        public boolean onAllowLockCanvas() {
            // Lets the engine lock the canvas at any time.
            return true;
        }

        @Override
        public boolean isCreating() {
            // Reports that the surface is not being created at the moment.
            return false;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }

    /** The system's part: the wallpaper's engine gets its surface and is shown. */
    static BitmapSurface show(WallpaperService.Engine engine, int width, int height) {
        BitmapSurface surface = new BitmapSurface(width, height);
        // Set by reflection so the engine's own holder is this surface, not one the test cannot
        // draw through.
        ReflectionHelpers.setField(engine, "mSurfaceHolder", surface);
        // Created, then sized, then shown, the same order the host uses; the first frame is drawn
        // once the engine is visible.
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return surface;
    }

    @Test
    public void drawsTheTimeEachSecondWhileVisible() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // colorBack 2 takes manualColorBack, given here without a leading '#'; the pixel check
        // below reads it as 0x102030 with full alpha.
        prefs.edit().putBoolean("format", true).putInt("color", 1)
                .putInt("colorBack", 2).putString("manualColorBack", "102030").apply();
        WallpaperService.Engine engine =
                Robolectric.buildService(ClockWallpaperService.class).create().get().onCreateEngine();
        Date before = new Date();
        BitmapSurface surface = show(engine, 360, 640);
        Date after = new Date();
        // Portrait: hours above minutes, in the chosen colour on the chosen background.
        List<List<String>> expected = new ArrayList<>();
        // One expected list for each bracketing time, in case the minute changed while showing.
        for (Date time : new Date[] {before, after}) {
            expected.add(List.of(new SimpleDateFormat("HH", Locale.US).format(time) + " ff00ff00",
                    new SimpleDateFormat("mm", Locale.US).format(time) + " ff00ff00"));
        }
        // Compares the whole list, so an extra or reordered text fails it.
        assertTrue(surface.texts.toString(), expected.contains(surface.texts));
        // The top-left pixel carries the chosen background.
        assertEquals(0xFF102030, surface.bitmap.getPixel(0, 0));

        // Baseline after the first frame; the counts below are relative to it.
        int frames = surface.frames;
        prefs.edit().putBoolean("verticalPortrait", false).apply();
        // One second on the main looper gives exactly one frame, and in it the new
        // verticalPortrait value applies.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(frames + 1, surface.frames);
        // Landscape arrangement: one "HH:mm" line.
        assertTrue(surface.texts.get(0), surface.texts.get(0).matches("\\d\\d:\\d\\d ff00ff00"));

        // While the surface is not valid no frame is drawn; its next change draws again.
        surface.valid = false;
        // lockCanvas returns null, nothing is posted, and the count stays the same.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(frames + 1, surface.frames);
        surface.valid = true;
        // A surface change draws at once, without waiting for the next second.
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 360, 640);
        assertEquals(frames + 2, surface.frames);

        engine.onVisibilityChanged(false);
        // Hidden, the engine draws nothing even after three seconds.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(frames + 2, surface.frames);
    }
}
