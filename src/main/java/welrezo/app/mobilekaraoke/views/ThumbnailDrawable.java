/*
 * Wraps one Bitmap as a Drawable. Its intrinsic size is the bitmap's pixel size, and it stretches
 * the bitmap to fit whatever bounds it is given. Alpha and color filter are set on this drawable's
 * own Paint, so changing them never touches the shared Bitmap.
 */
package welrezo.app.mobilekaraoke.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws one shared Bitmap scaled to its bounds, so many rows can use the same decoded image.
 */
public class ThumbnailDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ThumbnailDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rect means the whole bitmap, scaled, with filtering, to bounds of any
        // aspect ratio.
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, so whatever lies behind is drawn even when the bitmap is
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
