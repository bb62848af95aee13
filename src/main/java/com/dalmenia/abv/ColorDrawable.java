/*
 * Paints one equal-width vertical stripe per theme color across the drawable's bounds. With no
 * corner radius, each stripe is a plain rectangle. With a radius set, each stripe is a rounded
 * rectangle filled with a 20% darker shade. The first stripe, depending on the orientation, and
 * the second stripe then get a lighter inner fill inset by StrokeWidth. Pixels left over from the
 * integer division go to an extra strip at the right end.
 */
package com.dalmenia.abv;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;

public class ColorDrawable extends GradientDrawable {
    private static final int StrokeWidth = 2;
    private int[] m_themeColors;
    private float m_themeCorner = 0;
    private int m_orientation = Configuration.ORIENTATION_PORTRAIT;

    public ColorDrawable(int[] themeColors) {
        this.m_themeColors = themeColors;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        final int width = (bounds.right - bounds.left);
        final int height = (bounds.bottom - bounds.top);
        final Paint p1 = new Paint();
        final Paint p2 = new Paint();

        // themeColors must hold at least one color, since the width is divided by its length. With
        // width 100 and 3 colors, h_width is 33 and r_width is 1. The stripes cover x 0-33, 33-66
        // and 66-99.
        final int  h_width = width / m_themeColors.length;
        final int  r_width = width % m_themeColors.length;

        for (int i = 0; i < m_themeColors.length; i++) {
            // Scales each RGB channel by 0.8 and keeps the alpha, so red 200 becomes 160. This
            // shade is painted under or around the stripe.
            int shade = Color.argb(Color.alpha(m_themeColors[i]),
                    (int) (Color.red(m_themeColors[i])*0.8),
                    (int) (Color.green(m_themeColors[i])*0.8),
                    (int) (Color.blue(m_themeColors[i])*0.8));

            p2.setColor(shade);
            p1.setColor(m_themeColors[i]);

            if (m_themeCorner != 0) {
                // With more than one color, the first stripe's outer shape uses the full color.
                // Every other stripe, and a lone stripe, starts as the darker shade.
                RectF rect = new RectF(i*h_width, 0, (i+1)*h_width, height);
                canvas.drawRoundRect(rect, m_themeCorner, m_themeCorner, 
                        (i == 0 && m_themeColors.length > 1) ? p1: p2);

                // Landscape insets the first stripe by StrokeWidth on the top, bottom and left,
                // leaving a 2 px darker rim. The right side is inset only when there is a single
                // color.
                if (i == 0 && m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (m_themeColors.length > 1) {
                        RectF temp = new RectF(i*h_width + StrokeWidth, StrokeWidth,
                                                (i+1)*h_width, height - StrokeWidth);
                        canvas.drawRoundRect(temp, m_themeCorner, m_themeCorner, p1);
                    }
                    else {
                        RectF temp = new RectF(i*h_width + StrokeWidth, StrokeWidth,
                                                (i+1)*h_width - StrokeWidth, height - StrokeWidth);
                        canvas.drawRoundRect(temp, m_themeCorner, m_themeCorner, p1);
                    }                    
                }

                // In portrait on the first stripe, and always on the second, the plain rectangles
                // square off the stripe's left part. With h_width 33 and i = 1 they cover x 33 to
                // 44.
                if ((i == 0 && m_orientation == Configuration.ORIENTATION_PORTRAIT) || i == 1) {
                    // The inner rounded fill is inset by StrokeWidth on the top, bottom and right.
                    // This leaves the shade showing as a rim on those sides.
                    RectF temp = new RectF(i*h_width, StrokeWidth, (i+1)*h_width-StrokeWidth, height - StrokeWidth);
                    canvas.drawRoundRect(temp, m_themeCorner, m_themeCorner, p1);

                    temp = new RectF(i*h_width, 0, (int)((i+1)*h_width/1.5), height);
                    canvas.drawRect(temp, p2);

                    // Insetting this rectangle's top and bottom keeps the rim along the edges
                    // while covering the left rounded corners.
                    temp = new RectF(i*h_width, StrokeWidth, (int)((i+1)*h_width/1.5), height - StrokeWidth);
                    canvas.drawRect(temp, p1);
                }
            }
            else
                canvas.drawRect(i*h_width, 0, (i+1)*h_width, height, p1);
        }

        // p1 still holds the last color after the loop, so the leftover strip (x 99-100 in the
        // example above) extends the last stripe.
        if (r_width > 0) {
            canvas.drawRect(m_themeColors.length*h_width, 0,
                            m_themeColors.length*h_width + r_width, height, p1);
        }

    }

    @Override
    public int getOpacity() {
        // Reports the drawable as opaque whatever the alpha of the theme colors.
        return android.graphics.PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public void setCornerRadius(float rd) {
        // Stores the radius in this class's own field and doesn't call super, so
        // GradientDrawable's own radius is left unchanged.
        m_themeCorner = rd;
    }

    public void setOrientation (int orientation) {
        // Expects a Configuration.ORIENTATION_* value. Any other value skips both
        // orientation-specific treatments of the first stripe.
        m_orientation = orientation;
    }
}
