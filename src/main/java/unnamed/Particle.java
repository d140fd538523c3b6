package unnamed;

import android.graphics.Bitmap;

/**
 * One item of the wallpaper: its bitmap, where it stands, how large, turned and opaque it is, and
 * which way its scale and alpha are moving.
 */
public class Particle {
    public Bitmap bitmap;
    public int x, y;
    public float scale;
    public int rotation;
    public int alpha;
    public boolean shrinking;
    public boolean fadingOut;

    public Particle(Bitmap bitmap, int x, int y, float scale, int rotation, int alpha) {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.rotation = rotation;
        this.alpha = alpha;
    }
}
