/*
 * Drives the wallpaper service through WallpaperHost.start, which stores the seekbar setting and
 * brings up an engine with a surface, then advances Robolectric's main looper to run the engine's
 * frames. The tests check the item count for each seekbar value, the default background, a touch
 * that moves one item, the "getting_data" broadcast, each item's grow-and-respawn cycle and how
 * visibility, offsets and surface loss start and stop drawing, and cleanup on destroy. Engines of
 * one service share its handler, so one engine's posted draw callbacks can be checked apart from
 * another's.
 */
package com.bridavel.live.wallpwper.twodlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Particle;

/** Each job of the wallpaper, driven through the service and its engine as the host drives them. */
@RunWith(RobolectricTestRunner.class)
public class TWO_WallpaperActivityTest {
    /**
     * JUnit makes a new test instance for each test method, so each test starts from a fresh
     * service.
     */
    private final TWO_WallpaperActivity service = Robolectric.setupService(TWO_WallpaperActivity.class);

    /**
     * Counts one frame as 40 ms of main-looper time and runs whatever callbacks fall due in that
     * span.
     */
    private static void frames(int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40L * count));
    }

    /**
     * Matches exact integer positions and returns a list, so it can show no match or more than one
     * match.
     */
    private static List<Particle> at(TWO_WallpaperActivity.WallpaperEngine engine, int x, int y) {
        return engine.items.stream().filter(p -> p.x == x && p.y == y).collect(Collectors.toList());
    }

    /**
     * The arguments are down time, event time, action, x, y and meta state; both times are zero.
     */
    private static void touch(TWO_WallpaperActivity.WallpaperEngine engine, int action, int x, int y) {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void startSizesItemsBySeekbarAndDecodesDefaultBackground() {
        // Each pair is a seekbar value and the expected item count. The pairs test both sides of
        // each band edge (12/13, 25/26, 38/39) and the top value 50, and expect -1 and 51 to give
        // 15 items, the same as 13 to 25.
        int[][] seekbarToSize = {{0, 4}, {12, 4}, {13, 15}, {25, 15}, {26, 19}, {38, 19}, {39, 30},
                {50, 30}, {-1, 15}, {51, 15}};
        for (int[] pair : seekbarToSize) {
            assertEquals("seekbar " + pair[0], pair[1], WallpaperHost.start(service, pair[0]).items.size());
        }
        assertEquals(R.drawable.two_bg1, shadowOf(service.background).getCreatedFromResId());
    }

    @Test
    public void touchMovesOneItemToThePointOncePerPress() {
        TWO_WallpaperActivity.WallpaperEngine engine = WallpaperHost.start(service, 20);
        touch(engine, MotionEvent.ACTION_DOWN, 123, 321);
        frames(1);
        List<Particle> moved = at(engine, 123, 321);
        assertEquals(1, moved.size());
        // Placed at full size and opacity, then stepped once by the frame.
        assertEquals(1.02f, moved.get(0).scale, 0.001f);
        assertEquals(256, moved.get(0).alpha);

        // Held down, the press moves nothing more.
        frames(1);
        assertEquals(moved, at(engine, 123, 321));
        // The same single item is still there, and its alpha has dropped by 2 in one frame, from
        // 256 to 254.
        assertEquals(254, moved.get(0).alpha);

        // ACTION_UP clears the touch, so the next press moves an item again.
        touch(engine, MotionEvent.ACTION_UP, 123, 321);
        touch(engine, MotionEvent.ACTION_DOWN, 50, 60);
        frames(1);
        assertEquals(1, at(engine, 50, 60).size());
    }

    @Test
    public void gettingDataBroadcastSetsStoredValue() {
        WallpaperHost.start(service, 0);
        service.sendBroadcast(new Intent("getting_data").putExtra("value", 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, service.storedValue);

        service.sendBroadcast(new Intent("getting_data"));
        shadowOf(Looper.getMainLooper()).idle();
        // With no "value" extra, the stored value falls back to 0.
        assertEquals(0, service.storedValue);
    }

    @Test
    public void framesGrowShrinkAndRespawnUntilHiddenAndRestartOnOffsets() {
        // Started first, so that hiding the second engine can be shown to leave this one's drawing
        // in place.
        TWO_WallpaperActivity.WallpaperEngine other = WallpaperHost.start(service, 0);
        TWO_WallpaperActivity.WallpaperEngine engine = WallpaperHost.start(service, 0);
        Particle item = engine.items.get(0);
        int x = item.x, y = item.y;
        float top = 0;
        // Stops at the first frame in which the item has moved, taken as its respawn, or after 100
        // frames, and records the largest scale seen before then.
        for (int frame = 0; frame < 100 && item.x == x && item.y == y; frame++) {
            frames(1);
            top = Math.max(top, item.scale);
        }
        assertTrue("grew to " + top, top > 0.94f);
        assertTrue("respawned at scale " + item.scale, item.scale <= 0.03f);
        assertTrue(item.x >= 0 && item.x < WallpaperHost.WIDTH && item.y >= 0 && item.y < WallpaperHost.HEIGHT);

        engine.onVisibilityChanged(false);
        assertFalse(service.handler.hasCallbacks(engine.drawRunnable));
        // Another engine, still visible, keeps drawing.
        frames(1);
        assertTrue(service.handler.hasCallbacks(other.drawRunnable));
        // An offset change posts drawing again even though the engine is hidden.
        engine.onOffsetsChanged(0.5f, 0, 0, 0, 0, 0);
        assertTrue(service.handler.hasCallbacks(engine.drawRunnable));
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertFalse(service.handler.hasCallbacks(engine.drawRunnable));
    }

    @Test
    public void destroyStopsFramesAndRecyclesEachBitmapOnce() {
        // Seekbar 40 lists item6 to item17 twice.
        TWO_WallpaperActivity.WallpaperEngine engine = WallpaperHost.start(service, 40);
        // Several items share a bitmap, so each bitmap is checked once.
        List<Bitmap> bitmaps = engine.items.stream().map(p -> p.bitmap).distinct().collect(Collectors.toList());
        service.sendBroadcast(new Intent("getting_data").putExtra("value", 7));
        shadowOf(Looper.getMainLooper()).idle();
        engine.onDestroy();
        // Nothing is left drawing, and the engine's receiver is gone.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        service.sendBroadcast(new Intent("getting_data").putExtra("value", 8));
        shadowOf(Looper.getMainLooper()).idle();
        // The value 8, sent after destroy, is not stored, so the value stays 7.
        assertEquals(7, service.storedValue);
        for (Particle item : engine.items) {
            assertNull(item.bitmap);
        }
        for (Bitmap bitmap : bitmaps) {
            assertTrue(bitmap.isRecycled());
        }
    }
}
