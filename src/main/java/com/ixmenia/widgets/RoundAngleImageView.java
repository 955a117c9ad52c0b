/*
 * Draws an ImageView with its four corners cut away to transparent quarter-ellipses. Each draw
 * renders the view into a new offscreen bitmap, erases one wedge per corner with a DST_OUT paint,
 * and then copies the bitmap to the real canvas. All four corner paths share the radii, which are
 * read once at construction.
 */
package com.ixmenia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixmenia.snake.R;

public class RoundAngleImageView extends ImageView {
    // 圆角的水平半径和垂直半径，四个角共用
    private int cornerRadiusX = 5;
    private int cornerRadiusY = 5;

    /**
     * Uses DST_OUT, so wherever this paint lands the bitmap's pixels are cleared to transparent.
     * The white colour matters only because it is fully opaque.
     */
    private Paint cornerMaskPaint;
    private Paint bitmapPaint;

    public RoundAngleImageView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // With attributes, a missing roundWidth or roundHeight keeps 5 as a raw pixel count. When
        // attrs is null, the default is scaled by screen density instead, e.g. 5 × 3.0 = 15 px.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.RoundAngleImageView);
            cornerRadiusX = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundWidth, cornerRadiusX);
            cornerRadiusY = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundHeight, cornerRadiusY);
            a.recycle();
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            cornerRadiusX = (int) (cornerRadiusX * density);
            cornerRadiusY = (int) (cornerRadiusY * density);
        }

        cornerMaskPaint = new Paint();
        cornerMaskPaint.setColor(Color.WHITE);
        cornerMaskPaint.setAntiAlias(true);
        cornerMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // With no transfer mode, the finished bitmap is drawn with ordinary source-over blending.
        bitmapPaint = new Paint();
        bitmapPaint.setXfermode(null);
    }

    @Override
    public void draw(Canvas canvas) {
        // A view of no width or height has nothing to show, and no bitmap can be made for it.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The ARGB_8888 alpha channel lets erased corners become transparent rather than black.
        // Drawing into this bitmap instead of the view's canvas keeps DST_OUT from erasing pixels
        // that other views drew there.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // The ImageView paints its full content first. The corners must be erased after this, or
        // the image would be drawn back over them.
        super.draw(c);

        // 在离屏位图上用 DST_OUT 画笔擦除四个角，再把结果画到目标画布上
        drawTopLeftCorner(c);
        drawTopRightCorner(c);
        drawBottomLeftCorner(c);
        drawBottomRightCorner(c);

        // A bitmap is allocated on every draw and recycled as soon as it has been copied out.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        bitmap.recycle();
    }

    /**
     * Builds the top-left wedge: from (0, ry) up to the corner, across to (rx, 0), then back along
     * the quarter arc of a 2rx × 2ry oval. With rx = ry = 10, the wedge lies between the corner
     * point and a quarter circle of radius 10 centred at (10, 10).
     */
    private void drawTopLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, cornerRadiusY);
        path.lineTo(0, 0);
        path.lineTo(cornerRadiusX, 0);
        RectF oval3 = new RectF(0, 0,
                cornerRadiusX * 2, cornerRadiusY * 2);
        // The arc starts at -90°, the oval's top point, where the straight edge ended. Sweeping
        // -90° runs anticlockwise to the left point, so arcTo adds no extra connecting line.
        path.arcTo(oval3, -90, -90);
        path.close();

        canvas.drawPath(path, cornerMaskPaint);
    }

    /**
     * Mirrors the top-left wedge at the bottom edge: the arc starts at 90° (the oval's bottom
     * point) and sweeps clockwise to 180° (its left point).
     */
    private void drawBottomLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, getHeight() - cornerRadiusY);
        path.lineTo(0, getHeight());
        path.lineTo(cornerRadiusX, getHeight());
        RectF oval4 = new RectF(0, getHeight() - cornerRadiusY * 2, cornerRadiusX * 2 + 0, getHeight());
        path.arcTo(oval4, 90, 90);
        path.close();

        canvas.drawPath(path, cornerMaskPaint);
    }

    /**
     * Bottom-right wedge: the straight edges meet at (width, height), and the arc runs from 0°
     * (right point) to 90° (bottom point).
     */
    private void drawBottomRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth() - cornerRadiusX, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - cornerRadiusY);
        RectF oval2 = new RectF(getWidth() - cornerRadiusX * 2, getHeight() - cornerRadiusY * 2, getWidth(), getHeight());
        path.arcTo(oval2, 0, 90);
        path.close();

        canvas.drawPath(path, cornerMaskPaint);
    }

    /**
     * Top-right wedge: the arc sweeps 90° from -90° (the top point at width − rx) to 0°, ending at
     * (width, ry) where the path began.
     */
    private void drawTopRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth(), cornerRadiusY);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - cornerRadiusX, 0);
        RectF oval1 = new RectF(getWidth() - cornerRadiusX * 2, 0, getWidth(),
                cornerRadiusY * 2 + 0);
        path.arcTo(oval1, -90, 90);
        path.close();

        canvas.drawPath(path, cornerMaskPaint);
    }
}
