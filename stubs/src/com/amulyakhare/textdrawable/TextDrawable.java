// Replacement for the TextDrawable library (com.amulyakhare.textdrawable) in the variant the app
// calls: a round drawable with a border, showing a text or a picture. Written from the app's calls.
package com.amulyakhare.textdrawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        IBuilder round();
    }

    public interface IConfigBuilder {
        IConfigBuilder width(int width);

        IConfigBuilder height(int height);

        IConfigBuilder textColor(int color);

        IConfigBuilder bold();

        /** A ring of the given thickness in borderColor, with innerColor under the text or picture. */
        IConfigBuilder withBorder(int thickness, int borderColor, int innerColor);

        IShapeBuilder endConfig();
    }

    public interface IBuilder {
        /** The text over a disc of the given colour (0 leaves only the inner colour). */
        TextDrawable build(String text, int color);

        /** The picture cut to the circle, centred and scaled to fill it. */
        TextDrawable build(Bitmap bitmap);
    }

    /**
     * Takes the font here, whereas the library's builder() takes no argument and sets a font
     * through useFont in the config.
     */
    public static IShapeBuilder builder(Typeface font) {
        return new Builder(font);
    }

    private static class Builder implements IShapeBuilder, IConfigBuilder, IBuilder {
        private final Typeface font;
        private int width = -1, height = -1, textColor = 0xffffffff;
        private boolean bold;
        private int borderThickness, borderColor, innerColor;

        Builder(Typeface font) {
            this.font = font;
        }

        public IConfigBuilder beginConfig() { return this; }
        public IConfigBuilder width(int width) { this.width = width; return this; }
        public IConfigBuilder height(int height) { this.height = height; return this; }
        public IConfigBuilder textColor(int color) { this.textColor = color; return this; }
        public IConfigBuilder bold() { this.bold = true; return this; }

        /**
         * The library's withBorder takes only the thickness and draws the ring in a darker shade
         * of the fill colour; here both colours are passed in.
         */
        public IConfigBuilder withBorder(int thickness, int borderColor, int innerColor) {
            this.borderThickness = thickness;
            this.borderColor = borderColor;
            this.innerColor = innerColor;
            return this;
        }

        public IShapeBuilder endConfig() { return this; }
        public IBuilder round() { return this; }

        public TextDrawable build(String text, int color) {
            return new TextDrawable(this, text, color, null);
        }

        /**
         * The library's builders take text and a colour only; this picture overload has no
         * counterpart there.
         */
        public TextDrawable build(Bitmap bitmap) {
            return new TextDrawable(this, null, 0, bitmap);
        }
    }

    private final Builder config;
    private final String text;
    private final Bitmap bitmap;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private TextDrawable(Builder config, String text, int color, Bitmap bitmap) {
        this.config = config;
        this.text = text;
        this.bitmap = bitmap;
        fillPaint.setColor(color);
        innerPaint.setColor(config.innerColor);
        borderPaint.setColor(config.borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(config.borderThickness);
        textPaint.setColor(config.textColor);
        textPaint.setFakeBoldText(config.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (config.font != null) textPaint.setTypeface(config.font);
        if (bitmap != null) bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        float cx = r.exactCenterX(), cy = r.exactCenterY();
        float radius = Math.min(r.width(), r.height()) / 2f;
        float inner = radius - config.borderThickness;
        canvas.drawCircle(cx, cy, inner, innerPaint);
        if (bitmap != null) {
            float scale = 2 * inner / Math.min(bitmap.getWidth(), bitmap.getHeight());
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            m.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
            bitmapPaint.getShader().setLocalMatrix(m);
            canvas.drawCircle(cx, cy, inner, bitmapPaint);
        } else {
            canvas.drawCircle(cx, cy, inner, fillPaint);
            textPaint.setTextSize(radius);
            canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
        if (config.borderThickness > 0)
            canvas.drawCircle(cx, cy, radius - config.borderThickness / 2f, borderPaint);
    }

    @Override
    public int getIntrinsicWidth() { return config.width; }

    @Override
    public int getIntrinsicHeight() { return config.height; }

    @Override
    public void setAlpha(int alpha) {
        for (Paint p : new Paint[]{fillPaint, innerPaint, borderPaint, textPaint, bitmapPaint}) p.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        for (Paint p : new Paint[]{fillPaint, innerPaint, borderPaint, textPaint, bitmapPaint}) p.setColorFilter(cf);
    }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
