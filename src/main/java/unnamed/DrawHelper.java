package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every method shifts coordinates by offsetX/offsetY and resolves the anchor itself, so Graphics
 * always receives TOP | LEFT.
 */
public final class DrawHelper {

    /**
     * Horizontal offset for origin of coordinates.
     */
    public static int offsetX;
    /**
     * Vertical offset for origin of coordinates.
     */
    public static int offsetY;
    /**
     * Current font.
     */
    private Font font = getFont(FONT_SMALL);
    public static final int TOP = 0x10;
    public static final int BOTTOM = 0x20;
    public static final int LEFT = 0x4;
    public static final int RIGHT = 0x8;
    public static final int HCENTER = 0x1;
    public static final int VCENTER = 0x2;
    public static final int FONT_DEFAULT = 0;
    public static final int FONT_SMALL = 1;
    public static final int FONT_BOLD = 2;
    public static final int FONT_PLAIN = 3;
    public static final int FONT_LARGE = 4;

    /**
     * Draw image.
     *
     * @param g Graphics.
     * @param res Image.
     * @param x Left bound.
     * @param y Upper bound.
     * @param anchor Anchor (see {@link Graphics}).
     */
    public static void drawImage(Graphics g, Image res, int x, int y, int anchor) {
        g.drawImage(res, alignX(x, res.getWidth(), anchor) + offsetX, alignY(y, res.getHeight(), anchor) + offsetY, TOP | LEFT);
    }

    /**
     * Draw an untransformed region of an image.
     *
     * @param g Graphics.
     * @param res Image.
     * @param x X coordinate of the anchor point in the destination.
     * @param y Y coordinate of the anchor point in the destination.
     * @param srcx X coordinate of the region in the source image.
     * @param srcy Y coordinate of the region in the source image.
     * @param width Width of the region.
     * @param height Height of the region.
     * @param anchor Anchor (see {@link Graphics}).
     */
    public final void drawImageInRegion(Graphics g, Image res, int x, int y, int srcx, int srcy, int width, int height, int anchor) {
        // Transform 0 draws the region unrotated and unmirrored. Note that the destination x, y
        // come after the region arguments in drawImageRegion.
        drawImageRegion(g, res, srcx, srcy, width, height, 0, x, y, anchor);
    }

    /**
     * Draw line.
     *
     * @param g Graphics.
     * @param x1 Left bound.
     * @param y1 Upper bound.
     * @param x2 Right bound.
     * @param y2 Lower bound.
     */
    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }

    private static void drawRectAligned(Graphics g, int x, int y, int width, int height, int anchor) {
        g.drawRect(alignX(x, width, anchor) + offsetX, alignY(y, height, anchor) + offsetY, width, height);
    }

    /**
     * Draw rectangle.
     *
     * @param g Graphics.
     * @param x Left bound.
     * @param y Upper bound.
     * @param width Width.
     * @param height Height.
     */
    public final void drawRect(Graphics g, int x, int y, int width, int height) {
        drawRectAligned(g, x, y, width, height, TOP | LEFT);
    }

    /**
     * @param dst The Graphics object to be drawn into.
     * @param res The Image object to be drawn.
     * @param srcx the X coordinate of the upper-left corner of the region of
     * the src Image to be copied
     * @param srcy the Y coordinate of the upper-left corner of the region of
     * the src Image to be copied
     * @param width width of the region of the src Image to be copied
     * @param height height of the region of the src Image to be copied
     * @param transform the desired transform from the source coordinate system
     * to the destination coordinate system.
     * @param x the X coordinate in the destination Graphics of the anchor point
     * @param y the Y coordinate in the destination Graphics of the anchor point
     * @param anchor the anchor point for positioning the region within the
     * destination image
     */
    public static void drawImageRegion(Graphics dst, Image res, int srcx, int srcy, int width, int height, int transform, int x, int y, int anchor) {
        // Clips the requested region to the image before drawing. For example, srcx = -3 with
        // width 10 becomes srcx 0 with width 7.
        int imgWidth = res.getWidth();
        int imgHeight = res.getHeight();

        // clip by source
        if (srcx < 0) {
            width += srcx;
            srcx = 0;
        }
        if (srcy < 0) {
            height += srcy;
            srcy = 0;
        }
        if ((width <= 0) || (height <= 0)) {
            return;
        }
        // A region that starts at or past the right or bottom edge draws nothing.
        if ((srcx >= imgWidth) || (srcy >= imgHeight)) {
            return;
        }

        // clip by image
        width = Math.min(width, imgWidth);
        height = Math.min(height, imgHeight);
        // Trims the region to the image edge. For example, imgWidth 20, srcx 15 and width 10 gives
        // width 5.
        if (srcx + width >= imgWidth) {
            width = imgWidth - srcx;
        }
        if (srcy + height >= imgHeight) {
            height = imgHeight - srcy;
        }

        // Alignment uses the clipped size, so a centred region is centred by what is actually
        // drawn.
        dst.drawRegion(res, srcx, srcy, width, height, transform, alignX(x, width, anchor) + offsetX, alignY(y, height, anchor) + offsetY, TOP | LEFT);
    }

    /**
     * Draw string.
     *
     * @param g Graphics.
     * @param str String.
     * @param x Left bound.
     * @param y Upper bound.
     * @param anchor Anchor (see {@link Graphics}).
     */
    public final void drawString(Graphics g, String str, int x, int y, int anchor) {
        // Width and height come from this object's font field. They match g only when the font was
        // set through setFont.
        g.drawString(str, alignX(x, font.stringWidth(str), anchor) + offsetX, alignY(y, font.getHeight(), anchor) + offsetY, TOP | LEFT);
    }

    /**
     * Fill rectangle.
     *
     * @param g Graphics.
     * @param x Left bound.
     * @param y Upper bound.
     * @param width Width.
     * @param height Height.
     */
    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        // Anchors are ignored here; x and y are always the top-left corner.
        g.fillRect(x + offsetX, y + offsetY, width, height);
    }

    /**
     * Set clipping rectangle.
     *
     * @param g Graphics.
     * @param x Left bound.
     * @param y Upper bound.
     * @param width Width.
     * @param height Height.
     */
    public static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x + offsetX, y + offsetY, width, height);
    }

    /**
     * Set font.
     *
     * @param g Graphics.
     * @param font Font.
     */
    public final void setFont(Graphics g, Font font) {
        // A null font is ignored and the previous font stays active.
        if (font == null) {
            return;
        }

        this.font = font;

        g.setFont(font);
    }

    /**
     * Set offsets for origin of coordinates.
     *
     * @param dx Horizontal offset.
     * @param dy Vertical offset.
     */
    public static void setOffset(int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
    }

    /**
     * Установка цвета из формата 0x00RRGGBB.
     *
     * @param g Graphics.
     * @param rgb formated color.
     */
    public static void setColor(Graphics g, int rgb) {
        // The top byte is dropped. For example, 0xFF112233 becomes 0x112233.
        g.setColor(rgb & 0x00ffffff);
    }

    /**
     * Установка цвета из компоненнтов.
     *
     * @param g Graphics.
     * @param r Red component.
     * @param gr Green component.
     * @param b Blue component.
     */
    public static void setColorRGB(Graphics g, int r, int gr, int b) {
        // Each component keeps only its low 8 bits, so 300 becomes 44.
        g.setColor(r & 0xff, gr & 0xff, b & 0xff);
    }

    /**
     * Align horizontally.
     *
     * @param x X coordinate.
     * @param width Element width.
     * @param anchor Anchor (see {@link Graphics}).
     * @return X coordinate of left edge for aligned element.
     */
    private static int alignX(int x, int width, int anchor) {
        // RIGHT wins over HCENTER. Centring uses integer division: width 7 at x = 10 gives 7.
        if ((anchor & RIGHT) != 0) {
            return x - width;
        } else if ((anchor & HCENTER) != 0) {
            return x - width / 2;
        } else {
            return x;
        }
    }

    /**
     * Align vertically.
     *
     * @param y Y coordinate.
     * @param height Element height.
     * @param anchor Anchor (see {@link Graphics}).
     * @return Y coordinate of top edge for aligned element.
     */
    public static int alignY(int y, int height, int anchor) {
        // BOTTOM wins over VCENTER. Any other flag, including TOP, leaves y unchanged.
        if ((anchor & BOTTOM) != 0) {
            return y - height;
        } else if ((anchor & VCENTER) != 0) {
            return y - height / 2;
        } else {
            return y;
        }
    }

    /**
     * Retrieve specified system font.
     *
     * @param type Font code <code>FONT_XXX</code>.
     *
     * @return Font instance.
     */
    public static Font getFont(int type) {
        // FONT_BOLD returns the same plain small font as FONT_SMALL. Unknown codes throw
        // IllegalArgumentException.
        switch (type) {
            case FONT_DEFAULT:
                return Font.getDefaultFont();
            case FONT_SMALL:
            case FONT_BOLD:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            case FONT_PLAIN:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            case FONT_LARGE:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Load image from memory.
     */
    public static Image createImage(byte[] data) throws Throwable {
        // Makes up to 10 attempts with 50 ms pauses between them, about 450 ms of waiting in
        // total, then rethrows the last error.
        int retries = 0;
        for (;;) {
            try {
                return Image.createImage(data, 0, data.length);
            } catch (Throwable ex) {
                if (++retries >= 10) {
                    throw ex;
                }

                try {
                    Thread.sleep(50);
                } catch (Throwable ex2) {
                }
            }
        }
    }
}
