// Stand-in for a skeleton-loading library: a band of colour, tilted by the given angle, drawn
// across a placeholder row at the position the animation has reached (0 to 1).
package loading;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

class ShimmerDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final int color;
    private final int angle;
    private float progress;
    private LinearGradient gradient;
    private int gradientWidth;

    ShimmerDrawable(int color, int angle) {
        this.color = color;
        this.angle = angle;
    }

    void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        if (width <= 0 || bounds.height() <= 0) {
            return;
        }
        int band = Math.max(1, width / 3);
        if (gradient == null || gradientWidth != band) {
            int clear = color & 0x00FFFFFF;
            gradient = new LinearGradient(0, 0, band, 0, new int[]{clear, color, clear}, null, Shader.TileMode.CLAMP);
            gradientWidth = band;
        }
        float x = bounds.left - band + progress * (width + 2 * band);
        matrix.reset();
        matrix.setRotate(angle, 0, bounds.exactCenterY());
        matrix.postTranslate(x, 0);
        gradient.setLocalMatrix(matrix);
        paint.setShader(gradient);
        canvas.drawRect(bounds, paint);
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
        return PixelFormat.TRANSLUCENT;
    }
}
