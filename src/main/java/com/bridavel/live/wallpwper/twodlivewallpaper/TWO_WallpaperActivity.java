/*
 * Runs a live wallpaper that draws a chosen background bitmap stretched over the screen, with
 * sprite particles on top. Each particle grows and shrinks, fades in and out, and jumps to a
 * random spot and angle whenever it shrinks away. The service sets up shared state once in
 * onCreate: density, decode options and a random source. Each engine's constructor loads the
 * background and speed from the "mypref" preferences into service fields, then builds its particle
 * list, sized by the "seekbar" value in the default preferences. redraw draws a frame, applies any
 * pending touch and reposts itself on the service handler every 40 ms while visible; visibility,
 * offset, touch and broadcast callbacks start, stop or reload it.
 */
package com.bridavel.live.wallpwper.twodlivewallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

import unnamed.Particle;

/**
 * A wallpaper service. Its engines share this service's handler, random source and screen size.
 */
public class TWO_WallpaperActivity extends WallpaperService {

    /**
     * Created when the service object is built, so it posts to that thread. Every engine posts its
     * own drawRunnable here, and removeCallbacks only removes the runnable instance it is given.
     */
    public final Handler handler = new Handler();
    public SharedPreferences prefs;
    /**
     * Shared by all engines: each engine's constructor replaces it with the bitmap for the
     * "background" preference, so every engine draws whichever background was loaded last.
     */
    public Bitmap background;
    /**
     * Amount added to or taken from each particle's scale per animation step; with the default
     * 0.02 a particle goes from 0.01 to 0.96 in about 48 steps.
     */
    public float speed;
    /**
     * Used for every particle bitmap below API level 19, and only for items 16 to 20 on newer
     * levels; it is set in onCreate, which runs before any engine is built.
     */
    public BitmapFactory.Options options;
    public float density;
    public Random r;
    /**
     * Set from the surface size in onSurfaceChanged; updateAnimation uses them as bounds for
     * random positions, and Random.nextInt needs a positive bound.
     */
    public int screenWidth, screenHeight;

    /**
     * Written by each engine's broadcast receiver from the int "value" extra, 0 when the extra is
     * absent; storedValue copies it on a "getting_data" action.
     */
    public int receivedValue;
    public int storedValue;
    /**
     * Fallback for the "seekbar" preference; 0 falls in the first range of the engine constructor,
     * giving four particles.
     */
    public int defaultSeekbar = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        density = getResources().getDisplayMetrics().density;
        r = new Random();
        options = new BitmapFactory.Options();
        // ARGB_4444 uses two bytes per pixel instead of the four of ARGB_8888, trading colour
        // depth for memory.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        options.inPurgeable = true;
        options.inInputShareable = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        // Each call builds a new engine, whose constructor reads the preferences and decodes all
        // bitmaps again.
        return new WallpaperEngine();
    }

    public class WallpaperEngine extends Engine {
        /**
         * Particles in draw order, so later entries are drawn over earlier ones; the same Particle
         * instance can appear more than once.
         */
        public ArrayList<Particle> items = new ArrayList<Particle>();
        public final Paint paint;
        public final Paint backgroundPaint;
        /**
         * Reused for every particle in drawFrame and reset before each use, so no transform
         * carries over from one particle to the next.
         */
        final Matrix m;
        public float offsetX, offsetY;
        public SurfaceHolder surfaceHolder;
        public Canvas canvas;
        /**
         * One instance per engine, so removeCallbacks(drawRunnable) cancels only this engine's
         * queued frame.
         */
        public final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                redraw();
            }
        };
        /**
         * touchX and touchY hold the last ACTION_DOWN position, or -1 when no press is pending;
         * touched keeps placeAtTouch from acting twice for one press.
         */
        public float touchX, touchY;
        public boolean touched;
        /**
         * redraw reposts itself only while this is true, so clearing it ends the loop after the
         * current frame.
         */
        public boolean visible;
        public BroadcastReceiver receiver;

        public WallpaperEngine() {
            m = new Matrix();
            paint = new Paint();
            backgroundPaint = new Paint();
            touchX = -1;
            touchY = -1;
            touched = false;
            items.removeAll(items);
            paint.setTextSize(72);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setFilterBitmap(true);
            backgroundPaint.setDither(true);

            /*---- GET SELECTED SHARED PREFERENCE DATA ----*/
            prefs = getSharedPreferences(
                    "mypref", MODE_PRIVATE);
            // The stored value is a drawable resource id; two_bg1 is used when none has been
            // saved.
            int selectedBg = prefs.getInt(
                    "background", R.drawable.two_bg1);
            background = BitmapFactory.decodeResource(getResources(), selectedBg);
            speed = prefs.getFloat("speed", 0.02f);
            // Both branches below build all twenty particles, and the seekbar value then decides
            // which of them go into the list.
            Particle item1, item2, item3, item4, item5, item6, item7, item8, item9, item10,
                        item11, item12, item13, item14, item15, item16, item17, item18, item19, item20;

            // Below API 19 every particle bitmap is decoded with the shared options; on newer
            // levels items 1 to 15 use default decoding and items 16 to 20 use the options.
            if (Build.VERSION.SDK_INT < 19) {

                Bitmap b1 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e1, options);
                // The first two numbers are dp values turned into pixels, rounded by adding 0.5
                // before the int cast: at density 2.0, 20.3333 gives (int) 41.17 = 41 and 533.3333
                // gives (int) 1067.17 = 1067.
                item1 = new Particle(b1, (int) (density * 20.3333 + 0.5), (int) (density * 533.3333 + 0.5), 0.8f, 1, 50);

                Bitmap b2 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e2, options);
                item2 = new Particle(b2, (int) (density * 100.0f + 0.5f), (int) (density * 450.3333 + 0.5), 0.9f, 57, 120);

                Bitmap b3 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e3, options);
                item3 = new Particle(b3, (int) (density * 120.0f + 0.5f), (int) (density * 500.3333 + 0.5), 0.5f, 27, 180);

                Bitmap b4 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e4, options);
                item4 = new Particle(b4, (int) (density * 200.0f + 0.5f), (int) (density * 255.3333 + 0.5), 0.7f, 95, 220);

                Bitmap b5 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e5, options);
                item5 = new Particle(b5, (int) (density * 240.0f + 0.5f), (int) (density * 150.3333 + 0.5), 0.4f, 25, 20);

                Bitmap b6 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e6, options);
                item6 = new Particle(b6, (int) (density * 280.0f + 0.5f), (int) (density * 350.3333 + 0.5), 0.2f, 95, 255);

                Bitmap b7 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e7, options);
                item7 = new Particle(b7, (int) (density * 35.0f + 0.5f), (int) (density * 400.3333 + 0.5), 0.5f, 120, 25);

                Bitmap b8 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e8, options);
                item8 = new Particle(b8, (int) (density * 175.0f + 0.5f), (int) (density * 100.3333 + 0.5), 0.9f, 2, 200);

                Bitmap b9 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e9, options);
                item9 = new Particle(b9, (int) (density * 280.0f + 0.5f), (int) (density * 300.3333 + 0.5), 0.7f, 25, 200);

                // Same drawable as item1 but decoded again, so item10 gets its own Bitmap object.
                Bitmap b10 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e1, options);
                item10 = new Particle(b10, (int) (density * 50.3333 + 0.5), (int) (density * 533.3333 + 0.5), 0.5f, 250, 155);

                Bitmap b11 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e2, options);
                item11 = new Particle(b11, (int) (density * 150.3333 + 0.5), (int) (density * 500.3333 + 0.5), 0.72f, 200, 24);

                Bitmap b12 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e8, options);
                item12 = new Particle(b12, (int) (density * 300.0f + 0.5f), (int) (density * 533.3333 + 0.5), 0.3f, 2, 255);

                Bitmap b13 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e9, options);
                item13 = new Particle(b13, (int) (density * 20.0f + 0.5f), (int) (density * 250.3333 + 0.5), 0.1f, 25, 200);

                Bitmap b14 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e3, options);
                item14 = new Particle(b14, (int) (density * 180.0f + 0.5f), (int) (density * 124.3333 + 0.5), 0.4f, 85, 200);

                Bitmap b15 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e4, options);
                item15 = new Particle(b15, (int) (density * 280.0f + 0.5f), (int) (density * 200.3333 + 0.5), 0.9f, 35, 200);

                Bitmap b16 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e1, options);
                item16 = new Particle(b16, (int) (density * 170.0f + 0.5f), (int) (density * 200.3333 + 0.5), 0.9f, 35, 200);

                Bitmap b17 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e2, options);
                item17 = new Particle(b17, (int) (density * 190.0f + 0.5f), (int) (density * 200.3333 + 0.5), 0.9f, 35, 200);

                Bitmap b18 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e3, options);
                item18 = new Particle(b18, (int) (density * 210.0f + 0.5f), (int) (density * 200.3333 + 0.5), 0.9f, 35, 200);

                Bitmap b19 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e4, options);
                item19 = new Particle(b19, (int) (density * 250.0f + 0.5f), (int) (density * 200.3333 + 0.5), 0.9f, 35, 200);

                Bitmap b20 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e5, options);
                item20 = new Particle(b20, (int) (density * 300.0f + 0.5f), (int) (density * 200.3333 + 0.5), 0.9f, 35, 200);


            } else {

                Bitmap b1 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e1);
                item1 = new Particle(b1, (int) (density * 20.3333 + 0.5), (int) (density * 533.3333 + 0.5), 0.8f, 1, 50);

                Bitmap b2 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e2);
                item2 = new Particle(b2, (int) (density * 100.0f + 0.5f), (int) (density * 450.3333 + 0.5), 0.9f, 57, 120);

                Bitmap b3 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e3);
                item3 = new Particle(b3, (int) (density * 120.0f + 0.5f), (int) (density * 500.3333 + 0.5), 0.5f, 27, 180);

                Bitmap b4 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e4);
                item4 = new Particle(b4, (int) (density * 200.0f + 0.5f), (int) (density * 255.3333 + 0.5), 0.7f, 95, 220);

                Bitmap b5 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e5);
                item5 = new Particle(b5, (int) (density * 240.0f + 0.5f), (int) (density * 150.3333 + 0.5), 0.4f, 25, 20);

                Bitmap b6 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e6);
                item6 = new Particle(b6, (int) (density * 280.0f + 0.5f), (int) (density * 350.3333 + 0.5), 0.2f, 95, 255);

                Bitmap b7 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e7);
                item7 = new Particle(b7, (int) (density * 35.0f + 0.5f), (int) (density * 400.3333 + 0.5), 0.5f, 120, 25);

                Bitmap b8 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e8);
                item8 = new Particle(b8, (int) (density * 175.0f + 0.5f), (int) (density * 100.3333 + 0.5), 0.9f, 2, 200);

                Bitmap b9 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e9);
                item9 = new Particle(b9, (int) (density * 280.0f + 0.5f), (int) (density * 300.3333 + 0.5), 0.7f, 25, 200);

                Bitmap b10 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e1);
                item10 = new Particle(b10, (int) (density * 50.3333 + 0.5), (int) (density * 533.3333 + 0.5), 0.5f, 250, 155);

                Bitmap b11 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e2);
                item11 = new Particle(b11, (int) (density * 150.3333 + 0.5), (int) (density * 500.3333 + 0.5), 0.72f, 200, 24);

                Bitmap b12 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e8);
                item12 = new Particle(b12, (int) (density * 300.0f + 0.5f), (int) (density * 533.3333 + 0.5), 0.3f, 2, 255);

                Bitmap b13 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e9);
                item13 = new Particle(b13, (int) (density * 20.0f + 0.5f), (int) (density * 250.3333 + 0.5), 0.1f, 25, 200);

                Bitmap b14 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e3);
                item14 = new Particle(b14, (int) (density * 180.0f + 0.5f), (int) (density * 124.3333 + 0.5), 0.4f, 85, 200);

                Bitmap b15 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e4);
                item15 = new Particle(b15, (int) (density * 280.0f + 0.5f), (int) (density * 200.3333 + 0.5), 0.9f, 35, 200);

                Bitmap b16 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e1, options);
                item16 = new Particle(b16, (int) (density * 170.0f + 0.5f), (int) (density * 200.3333 + 0.5), 0.9f, 35, 200);

                Bitmap b17 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e2, options);
                item17 = new Particle(b17, (int) (density * 190.0f + 0.5f), (int) (density * 200.3333 + 0.5), 0.9f, 35, 200);

                Bitmap b18 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e3, options);
                item18 = new Particle(b18, (int) (density * 210.0f + 0.5f), (int) (density * 200.3333 + 0.5), 0.9f, 35, 200);

                Bitmap b19 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e4, options);
                item19 = new Particle(b19, (int) (density * 250.0f + 0.5f), (int) (density * 200.3333 + 0.5), 0.9f, 35, 200);

                Bitmap b20 = BitmapFactory.decodeResource(getResources(), R.drawable.two_e5, options);
                item20 = new Particle(b20, (int) (density * 300.0f + 0.5f), (int) (density * 200.3333 + 0.5), 0.9f, 35, 200);
            }

            // Read from the default shared preferences, not from "mypref" where background and
            // speed are kept.
            int seekbar = PreferenceManager.getDefaultSharedPreferences(TWO_WallpaperActivity.this).getInt("seekbar", defaultSeekbar);
            Log.println(Log.ASSERT, "seek123", "" + seekbar);
            // Ranges: 0 to 12 gives 4 entries and 13 to 25 gives 15. 26 to 38 gives 19 without
            // item1, and 39 to 50 gives 30. Anything else, negatives included, gives the same 15
            // as 13 to 25.
            if (seekbar >= 0 && seekbar < 13) {
                items.add(item1);
                items.add(item2);
                items.add(item3);
                items.add(item4);
            } else if (seekbar >= 13 && seekbar < 26) {
                items.add(item1);
                items.add(item2);
                items.add(item3);
                items.add(item4);
                items.add(item5);
                items.add(item6);
                items.add(item7);
                items.add(item8);
                items.add(item9);
                items.add(item10);
                items.add(item11);
                items.add(item12);
                items.add(item13);
                items.add(item14);
                items.add(item15);
            } else if (seekbar >= 26 && seekbar <= 38) {
                // Adds items 9 to 20 and then 2 to 8, so item1 is the only particle left out.
                items.add(item9);
                items.add(item10);
                items.add(item11);
                items.add(item12);
                items.add(item13);
                items.add(item14);
                items.add(item15);
                items.add(item16);
                items.add(item17);
                items.add(item18);
                items.add(item19);
                items.add(item20);
                items.add(item2);
                items.add(item3);
                items.add(item4);
                items.add(item5);
                items.add(item6);
                items.add(item7);
                items.add(item8);
            } else if (seekbar >= 38 && seekbar <= 50) {
                // Only 39 to 50 get here, since 38 already passes the test before.
                items.add(item1);
                items.add(item2);
                items.add(item3);
                items.add(item4);
                items.add(item5);
                items.add(item6);
                items.add(item7);
                items.add(item8);
                items.add(item9);
                items.add(item10);
                items.add(item11);
                items.add(item12);
                items.add(item13);
                items.add(item14);
                items.add(item15);
                items.add(item16);
                items.add(item17);
                // item6 to item17 are added a second time here. The list holds the same instance
                // twice, so updateAnimation steps it twice per frame and it is drawn twice at one
                // spot.
                items.add(item6);
                items.add(item7);
                items.add(item8);
                items.add(item9);
                items.add(item10);
                items.add(item11);
                items.add(item12);
                items.add(item13);
                items.add(item14);
                items.add(item15);
                items.add(item16);
                items.add(item17);
                items.add(item18);
            }
            else {
                items.add(item1);
                items.add(item2);
                items.add(item3);
                items.add(item4);
                items.add(item5);
                items.add(item6);
                items.add(item7);
                items.add(item8);
                items.add(item9);
                items.add(item10);
                items.add(item11);
                items.add(item12);
                items.add(item13);
                items.add(item14);
                items.add(item15);
            }

            // This draws a first frame right away. lockCanvas can return null before a surface
            // exists, and then nothing is drawn. visible is still false, so the repeating loop
            // starts only when the engine is shown.
            redraw();

        }

        @Override
        public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            super.onSurfaceCreated(surfaceHolder);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this, onTouchEvent gets no presses and placeAtTouch never acts.
            setTouchEventsEnabled(true);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The "value" extra is read for every broadcast this receiver gets, before the
                    // action is checked.
                    String action = intent.getAction();
                    receivedValue = intent.getIntExtra("value", 0);
                    if (action.equalsIgnoreCase("getting_data")) {
                        storedValue = receivedValue;
                        // Building an engine reloads the stored background and speed into this
                        // service's fields, which every engine draws with.
                        onCreateEngine();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("getting_data");
            // Each engine registers its own receiver and unregisters it in onDestroy.
            registerReceiver(receiver, filter);

        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // The queued frame is cancelled before the bitmaps are recycled, so no later redraw of
            // this engine draws a recycled bitmap.
            handler.removeCallbacks(drawRunnable);
            unregisterReceiver(receiver);
            // One Particle can appear twice in the list, so its bitmap field is set to null after
            // recycling and the second visit skips it. Each engine decodes its own bitmaps, so
            // this does not touch another engine's particles.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).bitmap != null) {
                    items.get(i).bitmap.recycle();
                    items.get(i).bitmap = null;
                }
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {

            // Each engine keeps its own flag, so hiding one engine leaves another drawing.
            this.visible = visible;
            // Showing starts the loop at once; hiding cancels the queued frame, and a redraw
            // already running stops reposting because visible is false.
            if (visible) {
                redraw();
            } else {
                handler.removeCallbacks(drawRunnable);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Offsets return to zero on every size change, so drawFrame's translation starts from
            // the origin.
            offsetX = 0.0f;
            offsetY = 0.0f;

            // These are service fields, so the last surface to change size sets the bounds that
            // every engine uses for random placement.
            screenHeight = height;
            screenWidth = width;

            getSurfaceHolder();
            canvas = null;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);
            // Clearing visible stops a redraw already under way from reposting, and lets a later
            // offset change or press restart the loop.
            visible = false;
            handler.removeCallbacks(drawRunnable);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                                     float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // The offset values are not stored; this call only restarts drawing when the loop has
            // stopped.
            if (!visible) {
                visible = true;
                redraw();
            }

        }

        /**
         * Advances every particle one step, then paints a flat colour, then the background
         * stretched to the whole canvas, then each particle in list order. The canvas passed to
         * updateAnimation is not read there.
         */
        public void drawFrame(Canvas canvas) {
            updateAnimation(this.canvas);
            canvas.save();
            canvas.translate(offsetX, offsetY);
            // The fill shows only where the stretched background has transparent pixels.
            canvas.drawColor(Color.parseColor("#F772A7"));
            canvas.drawBitmap(background,
                    new Rect(0, 0, background.getWidth(), background.getHeight()),
                    new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), backgroundPaint);
            for (int j = 0; j < items.size(); j++) {

                // Scale, then rotate about the bitmap's top-left corner, then move that corner to
                // (x, y); post calls apply in the order they are written.
                m.reset();
                m.postScale(items.get(j).scale, items.get(j).scale); // scale image first
                m.postRotate(items.get(j).rotation);  // rotate scaled image by random degree

                m.postTranslate(
                        items.get(j).x, items.get(j).y);
                // One Paint serves all particles, so each particle's opacity is set just before
                // its own draw.
                paint.setAlpha(items.get(j).alpha);
                canvas.drawBitmap(items.get(j).bitmap, m, paint);

            }

            canvas.restore();
        }

        /**
         * Draws one frame and schedules the next. removeCallbacks before postDelayed keeps at most
         * one queued frame per engine, even when several callbacks call redraw. While visible,
         * drawFrame and the extra step below each advance the particles, so they move two steps
         * per 40 ms tick, about 25 frames a second.
         */
        public void redraw() {
            surfaceHolder = getSurfaceHolder();
            canvas = null;
            try {
                canvas = surfaceHolder.lockCanvas();
                // lockCanvas returns null when there is no valid surface; the frame is skipped,
                // but the loop is still rescheduled below if visible.
                if (canvas != null) {
                    drawFrame(canvas);
                    placeAtTouch(canvas);
                }
                handler.removeCallbacks(drawRunnable);
                if (visible) {
                    // This second step runs after the touch is placed. With speed 0.02, a touched
                    // particle at scale 1 becomes 1.02 here and turns to shrinking, and the next
                    // frame draws it at 1.00 and then smaller.
                    updateAnimation(canvas);
                    handler.postDelayed(drawRunnable, 40);
                }
            } finally {
                try {
                    // The canvas is posted only if it was locked; an IllegalArgumentException from
                    // a surface that has gone away is printed, not rethrown.
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                }
            }


        }

        /**
         * Acts once per press, since touched stays true until onTouchEvent sees an action other
         * than a press. It moves one particle to the touch point at full size and full opacity
         * with no rotation, and sets it growing and fading in.
         */
        public void placeAtTouch(Canvas canvas) {
            if (touchX >= 0 && touchY >= 0 && !touched) {
                touched = true;

                // nextInt(size - 1) yields 0 to size - 2, so the last entry is never picked; with
                // 4 entries the index is 0, 1 or 2. The check below holds for every such index.
                int i = r.nextInt(items.size() - 1);
                if (i < items.size()) {

                    items.get(i).x = (int) touchX;
                    items.get(i).y = (int) touchY;
                    items.get(i).alpha = 255;
                    items.get(i).scale = 1;
                    items.get(i).rotation = 0;
                    items.get(i).fadingOut = false;
                    items.get(i).shrinking = false;

                }
            }
        }

        /**
         * Each step moves scale by speed and alpha by 1. Scale rises to 0.96 and then falls; at
         * 0.01 or below the particle gets a random angle under 350 degrees and a random position,
         * and starts growing again. Alpha climbs to 250, then falls to 50, then climbs again, so
         * one fade cycle takes 400 steps.
         */
        public void updateAnimation(Canvas canvas) {

            for (int i = 0; i < items.size(); i++) {


                //-----------zoom
                if (items.get(i).shrinking == true) {
                    items.get(i).scale -= speed;
                } else {
                    items.get(i).scale += speed;
                }
                // With speed 0.02, a growing particle at about 0.95 reaches about 0.97 and turns
                // to shrinking; a shrinking one near 0.02 drops to about 0 and is moved.
                if (items.get(i).scale >= 0.96) {
                    items.get(i).shrinking = true;

                } else if (items.get(i).scale <= 0.01) {
                    items.get(i).rotation = r.nextInt(350);
                    items.get(i).shrinking = false;
                    // onSurfaceChanged must have set a positive screen size before any particle
                    // shrinks this far, since nextInt rejects a bound of 0.
                    items.get(i).x = r.nextInt(screenWidth);
                    items.get(i).y = r.nextInt(screenHeight);
                }
                //-----------alpha
                if (items.get(i).fadingOut == true) {
                    items.get(i).alpha -= 1;
                } else {
                    items.get(i).alpha += 1;
                }
                if (items.get(i).alpha >= 250) {
                    items.get(i).fadingOut = true;
                } else if (items.get(i).alpha <= 50) {
                    items.get(i).fadingOut = false;
                }
            }


        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Only the press position is kept; any other action, a move included, clears it. A
            // press followed by a move before the next frame is therefore never placed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();

                // A press also restarts the loop if it had stopped.
                if (!visible) {
                    visible = true;
                    redraw();
                }
            } else {
                touched = false;
                touchX = -1;
                touchY = -1;
            }
            super.onTouchEvent(event);
        }
    }
}
