package com.bridavel.live.wallpwper.twodlivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Particle;

/**
 * The start. Robolectric stands in for Android's wallpaper host: this runner creates the service
 * and its engine, gives it a surface, makes it visible, lets frames run, passes one touch and
 * prints each item. Run it with {@code mvn test -Dtest=WallpaperHost [-Dseekbar=20] [-Dtouch=120,300]}.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
    static final int WIDTH = 360, HEIGHT = 640;

    /**
     * Does the host's part: stores the seekbar setting as a settings screen would, then creates the
     * engine, attaches a WIDTH x HEIGHT surface and makes the wallpaper visible.
     */
    static TWO_WallpaperActivity.WallpaperEngine start(TWO_WallpaperActivity service, int seekbar) {
        PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("seekbar", seekbar).commit();
        TWO_WallpaperActivity.WallpaperEngine engine =
                (TWO_WallpaperActivity.WallpaperEngine) service.onCreateEngine();
        // The real host allows drawing once it has attached the surface.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        return engine;
    }

    @Test
    public void run() {
        TWO_WallpaperActivity service = Robolectric.setupService(TWO_WallpaperActivity.class);
        TWO_WallpaperActivity.WallpaperEngine engine = start(service, Integer.getInteger("seekbar", 0));
        String[] touch = System.getProperty("touch", "180,320").split(",");
        float x = Float.parseFloat(touch[0]), y = Float.parseFloat(touch[1]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        engine.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x, y, 0));

        System.out.println("touched at " + (int) x + "," + (int) y + "; " + engine.items.size() + " items:");
        for (Particle item : engine.items) {
            System.out.printf("x=%d y=%d scale=%.2f alpha=%d%n", item.x, item.y, item.scale, item.alpha);
        }
    }
}
