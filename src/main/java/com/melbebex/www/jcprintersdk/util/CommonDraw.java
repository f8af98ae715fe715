package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Draws label pages on an Android Canvas. All positions and sizes are in print dots; shapes are
 * drawn in black inside the box (x, y, w, h) they are given. Barcodes and QR codes are encoded by
 * zxing.
 */
public class CommonDraw {

    /**
     * The page between startPage and endPage.
     */
    private static Bitmap page;

    /**
     * Starts a page: the canvas draws from now on into a white page bitmap. At 90 and 270 degrees
     * the canvas is pageH wide and pageW high; endPage turns it into the label's own frame.
     */
    public static void startPage(Canvas canvas, int pageW, int pageH, int angle) {
        boolean turned = angle == 90 || angle == 270;
        // The page is held in one static field, so only one page can be open at a time; a second
        // startPage replaces the first.
        page = Bitmap.createBitmap(turned ? pageH : pageW, turned ? pageW : pageH, Bitmap.Config.ARGB_8888);
        // A new ARGB bitmap starts transparent, and white is the paper colour.
        page.eraseColor(Color.WHITE);
        canvas.setBitmap(page);
    }

    /**
     * Ends the page started by startPage.
     *
     * @return the page, turned clockwise by angle (pageW x pageH for right angles); a blank page if
     * none was started
     */
    public static Bitmap endPage(int pageW, int pageH, int angle) {
        Bitmap done = page;
        // Cleared so that an endPage with no startPage before it gets a blank page, not this one
        // again.
        page = null;
        if (done == null) {
            done = Bitmap.createBitmap(pageW, pageH, Bitmap.Config.ARGB_8888);
            done.eraseColor(Color.WHITE);
            return done;
        }
        // setRotate turns clockwise on screen, so at 90 a pageH x pageW canvas comes out pageW x
        // pageH.
        if (angle % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle);
            // No filtering, so pixels are moved but never blended into grey.
            done = Bitmap.createBitmap(done, 0, 0, done.getWidth(), done.getHeight(), matrix, false);
        }
        return done;
    }

    /**
     * Whether the margins leave no room on the page. The margins are on the printed page, which at
     * 90 and 270 degrees is pageH wide and pageW long.
     */
    public static boolean marginError(int rotation, int left, int right, int top, int bottom, int pageW, int pageH) {
        boolean turned = rotation == 90 || rotation == 270;
        int width = turned ? pageH : pageW;
        int height = turned ? pageW : pageH;
        // Equal counts as no room: margins of 10 + 10 on a 20-dot width leave zero dots.
        return left + right >= width || top + bottom >= height;
    }

    /**
     * Draws text wrapped to the box width and clipped to the box.
     *
     * @param textSpacing character height (font size) in dots
     * @param rowSpacing  extra dots between lines
     * @param charSpacing extra space between characters, in em
     * @param textAlign   0 left, 1 centre, 2 right
     * @param ttfIdx      face index when fontName is a font collection file
     * @param style       Typeface style bits (1 bold, 2 italic), plus 4 for underline
     * @param vertical    one character per line, top to bottom
     * @param fontName    a font file path, or a font family name
     */
    public static void drawText(Canvas canvas, String content, int x, int y, int w, int h, int textSpacing, int rowSpacing,
                                float charSpacing, byte textAlign, int ttfIdx, int style, boolean vertical, String fontName) {
        Typeface typeface = null;
        // A path to an existing file loads that font file. Any other text is taken as a font
        // family name.
        if (fontName != null && new File(fontName).isFile()) {
            typeface = new Typeface.Builder(new File(fontName)).setTtcIndex(ttfIdx).build();
        } else if (fontName != null) {
            typeface = Typeface.create(fontName, Typeface.NORMAL);
        }
        drawText(canvas, content, x, y, w, h, textSpacing, rowSpacing, charSpacing, textAlign, ttfIdx, style, vertical, typeface);
    }

    /**
     * drawText with the typeface given; ttfIdx is not used.
     */
    public static void drawText(Canvas canvas, String content, int x, int y, int w, int h, int textSpacing, int rowSpacing,
                                float charSpacing, byte textAlign, int ttfIdx, int style, boolean vertical, Typeface typeface) {
        if (content == null || content.isEmpty() || w <= 0 || h <= 0) {
            return;
        }
        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSpacing);
        // Letter spacing is in em, so 0.1 at a 30-dot size adds 3 dots per character.
        paint.setLetterSpacing(charSpacing);
        // Only the bold and italic bits go to Typeface. Bit 4 is underline, which Typeface does
        // not carry.
        paint.setTypeface(Typeface.create(typeface, style & (Typeface.BOLD | Typeface.ITALIC)));
        paint.setUnderlineText((style & 4) != 0);
        String text = content;
        if (vertical) {
            StringBuilder column = new StringBuilder();
            // Steps by code point so that a surrogate pair stays on one line.
            for (int i = 0; i < content.length(); i = content.offsetByCodePoints(i, 1)) {
                column.append(column.length() == 0 ? "" : "\n").appendCodePoint(content.codePointAt(i));
            }
            text = column.toString();
        }
        Layout.Alignment alignment = textAlign == 1 ? Layout.Alignment.ALIGN_CENTER
                : textAlign == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        // w sets where lines wrap. The layout's height is not limited here; the clip below cuts
        // off whatever runs past h.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, w)
                .setAlignment(alignment).setLineSpacing(rowSpacing, 1f).setIncludePad(false).build();
        // Saved and restored so the clip and the translate do not carry over to later drawing.
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws a barcode filling the box, clipped to the page.
     *
     * @param format              ordinal of com.google.zxing.BarcodeFormat (4 = CODE_128, 7 =
     *                            EAN_13...); any other number draws CODE_128
     * @param cornerRadius        not used: bars have no corners
     * @param lineWidth           not used: the bars are scaled to the box width
     * @param color               ARGB colour of the bars; one without alpha (0, 1) prints black
     * @param distanceDisplayMode 0: bars only; otherwise the content is printed under the bars
     */
    public static void drawBarCode(Canvas canvas, String content, int format, int x, int y, int w, int h, int cornerRadius,
                                   int lineWidth, int color, int distanceDisplayMode, int pageW, int pageH) {
        BarcodeFormat[] formats = BarcodeFormat.values();
        // Numbers outside the enum fall back to CODE_128 instead of throwing.
        BarcodeFormat barcodeFormat = format >= 0 && format < formats.length ? formats[format] : BarcodeFormat.CODE_128;
        // Alpha 0 is taken as no colour given, so 0x000000FF prints black, not transparent blue.
        int ink = color >>> 24 == 0 ? Color.BLACK : color;
        // When the text is shown it takes the lowest fifth of the box: h = 100 gives 80 dots of
        // bars and a 20-dot font.
        int textSize = distanceDisplayMode == 0 ? 0 : h / 5;
        int barsHeight = h - textSize;
        canvas.save();
        canvas.clipRect(0, 0, pageW, pageH);
        // The text is drawn only when the bars were, so content that cannot be encoded leaves the
        // box empty.
        if (drawMatrix(canvas, content, barcodeFormat, null, x, y, w, barsHeight, ink) && textSize > 0) {
            Paint paint = new Paint();
            paint.setColor(ink);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline is lifted by the descent so that descenders stay inside the box.
            canvas.drawText(content, x + w / 2f, y + h - paint.descent(), paint);
        }
        canvas.restore();
    }

    /**
     * Draws a QR code in the w x w square at (x, y).
     *
     * @param errorLevel 0 L, 1 M, 2 Q, 3 H
     */
    public static void drawQrCode(Canvas canvas, String content, int x, int y, int w, int errorLevel) {
        // Out-of-range levels are clamped: -1 gives L and 9 gives H.
        ErrorCorrectionLevel level = ErrorCorrectionLevel.values()[Math.max(0, Math.min(3, errorLevel))];
        drawMatrix(canvas, content, BarcodeFormat.QR_CODE, level, x, y, w, w, Color.BLACK);
    }

    /**
     * Encodes content with zxing and draws its modules scaled into the box.
     *
     * @return false if the content cannot be encoded in that format
     */
    private static boolean drawMatrix(Canvas canvas, String content, BarcodeFormat format, ErrorCorrectionLevel level,
                                      int x, int y, int w, int h, int ink) {
        if (content == null || content.isEmpty() || w <= 0 || h <= 0) {
            return false;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // No quiet zone, so the code fills the box edge to edge. The label must leave its own
        // margin.
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (level != null) {
            hints.put(EncodeHintType.ERROR_CORRECTION, level);
        }
        BitMatrix matrix;
        try {
            // zxing returns at least w x h, and more when the content needs more modules; the
            // result is scaled into the box either way.
            matrix = new MultiFormatWriter().encode(content, format, w, h, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return false;
        }
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int row = 0; row < matrix.getHeight(); row++) {
            for (int col = 0; col < matrix.getWidth(); col++) {
                // Blank modules are transparent, so only the bars cover what is already drawn
                // there.
                pixels[row * matrix.getWidth() + col] = matrix.get(col, row) ? ink : Color.TRANSPARENT;
            }
        }
        Bitmap modules = Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(modules, null, new Rect(x, y, x + w, y + h), null);
        return true;
    }

    /**
     * Draws a bitmap scaled into the box.
     *
     * @param transparent 0: the box is painted white first; otherwise what is under the
     *                    bitmap's transparent parts stays
     */
    public static void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int y, int w, int h, int transparent) {
        if (bitmap == null) {
            return;
        }
        Rect box = new Rect(x, y, x + w, y + h);
        // Painted first so that a bitmap with transparent parts prints on white, not on shapes
        // drawn earlier.
        if (transparent == 0) {
            Paint white = new Paint();
            white.setColor(Color.WHITE);
            canvas.drawRect(box, white);
        }
        canvas.drawBitmap(bitmap, null, box, null);
    }

    /**
     * @param dash 0 solid, otherwise dashed
     */
    public static void drawLine(Canvas canvas, int x, int y, int tox, int toy, int lineWidth, int dash) {
        canvas.drawLine(x, y, tox, toy, stroke(lineWidth, dash == 0 ? null : defaultDash(lineWidth)));
    }

    /**
     * @param distanceDisplayMode 0 solid; otherwise dashed, dashSolid dots drawn and dashGap left
     */
    public static void drawLine(Canvas canvas, int x, int y, int tox, int toy, int lineWidth, int dashSolid, int dashGap,
                                int distanceDisplayMode) {
        canvas.drawLine(x, y, tox, toy, stroke(lineWidth, dashPattern(dashSolid, dashGap, distanceDisplayMode)));
    }

    /**
     * A circle centred in the box, as wide as the box's shorter side, drawn with a 1-dot line.
     *
     * @param solidFlags 0 outline, otherwise filled
     */
    public static void drawCircle(Canvas canvas, int x, int y, int w, int h, int solidFlags) {
        drawCircle(canvas, x, y, w, h, 1, 0, solidFlags);
    }

    /**
     * @param phase      0 solid outline; otherwise dashed, phase dots drawn and phase left
     * @param solidFlags 0 outline, otherwise filled
     */
    public static void drawCircle(Canvas canvas, int x, int y, int w, int h, int lineWidth, int phase, int solidFlags) {
        int d = Math.min(w, h);
        // A square of side d is centred in the box: w = 100 and h = 60 give d = 60, starting at x
        // + 20.
        RectF box = new RectF(x + (w - d) / 2f, y + (h - d) / 2f, x + (w + d) / 2f, y + (h + d) / 2f);
        // phase is the dash, the gap and the switch at once: 0 gives a solid outline, and 4 gives
        // 4 dots on, 4 off.
        drawShape(canvas, box, -1, lineWidth, solidFlags != 0, dashPattern(phase, phase, phase));
    }

    /**
     * @param solidFlags 0 outline, otherwise filled
     * @param dash       0 solid outline, otherwise dashed
     */
    public static void drawOval(Canvas canvas, int x, int y, int w, int h, int lineWidth, int solidFlags, int dash) {
        drawShape(canvas, box(x, y, w, h), -1, lineWidth, solidFlags != 0, dash == 0 ? null : defaultDash(lineWidth));
    }

    /**
     * Oval outline.
     *
     * @param distanceDisplayMode 0 solid; otherwise dashed, dashSolid dots drawn and dashGap left
     * @param cornerRadius        not used: an oval has no corners
     */
    public static void drawOval(Canvas canvas, int x, int y, int w, int h, int lineWidth, int dashSolid, int dashGap,
                                int distanceDisplayMode, int cornerRadius) {
        drawShape(canvas, box(x, y, w, h), -1, lineWidth, false, dashPattern(dashSolid, dashGap, distanceDisplayMode));
    }

    /**
     * @param solidFlags 0 outline, otherwise filled
     * @param dash       0 solid outline, otherwise dashed
     */
    public static void drawRectangle(Canvas canvas, int x, int y, int w, int h, int lineWidth, int solidFlags, int dash) {
        drawShape(canvas, box(x, y, w, h), 0, lineWidth, solidFlags != 0, dash == 0 ? null : defaultDash(lineWidth));
    }

    /**
     * Rectangle outline.
     *
     * @param distanceDisplayMode 0 solid; otherwise dashed, dashSolid dots drawn and dashGap left
     * @param cornerRadius        radius of the corners in dots, 0 for square corners
     */
    public static void drawRectangle(Canvas canvas, int x, int y, int w, int h, int lineWidth, int dashSolid, int dashGap,
                                     int distanceDisplayMode, int cornerRadius) {
        drawShape(canvas, box(x, y, w, h), cornerRadius, lineWidth, false, dashPattern(dashSolid, dashGap, distanceDisplayMode));
    }

    /**
     * Rounded rectangle with corner radii rx, ry.
     *
     * @param solidFlags 0 outline, otherwise filled
     * @param dash       0 solid outline, otherwise dashed
     */
    public static void drawRoundRect(Canvas canvas, int x, int y, int w, int h, int rx, int ry, int lineWidth, int solidFlags,
                                     int dash) {
        drawRoundRect(canvas, box(x, y, w, h), rx, ry, lineWidth, solidFlags != 0, dash == 0 ? null : defaultDash(lineWidth));
    }

    /**
     * Rounded rectangle outline with corner radii rx, ry.
     *
     * @param distanceDisplayMode 0 solid; otherwise dashed, dashSolid dots drawn and dashGap left
     * @param cornerRadius        not used: rx and ry give the corners
     */
    public static void drawRoundRect(Canvas canvas, int x, int y, int w, int h, int rx, int ry, int lineWidth, int dashSolid,
                                     int dashGap, int distanceDisplayMode, int cornerRadius) {
        drawRoundRect(canvas, box(x, y, w, h), rx, ry, lineWidth, false, dashPattern(dashSolid, dashGap, distanceDisplayMode));
    }

    private static RectF box(int x, int y, int w, int h) {
        return new RectF(x, y, x + w, y + h);
    }

    /**
     * Draws a shape inside box: an oval for radius -1, else a rectangle with that corner radius.
     */
    private static void drawShape(Canvas canvas, RectF box, int radius, int lineWidth, boolean fill, float[] dash) {
        if (radius < 0) {
            Paint paint = fill ? fillPaint() : stroke(lineWidth, dash);
            // A fill covers the whole box. An outline is drawn on the inset box because a stroke
            // is centred on its path.
            canvas.drawOval(fill ? box : inset(box, lineWidth), paint);
        } else {
            drawRoundRect(canvas, box, radius, radius, lineWidth, fill, dash);
        }
    }

    private static void drawRoundRect(Canvas canvas, RectF box, int rx, int ry, int lineWidth, boolean fill, float[] dash) {
        Paint paint = fill ? fillPaint() : stroke(lineWidth, dash);
        canvas.drawRoundRect(fill ? box : inset(box, lineWidth), rx, ry, paint);
    }

    /**
     * The box shrunk by half a line, so an outline stays inside it.
     */
    private static RectF inset(RectF box, int lineWidth) {
        RectF inner = new RectF(box);
        // A 4-dot line insets 2 dots, so its outer edge lies on the box edge.
        inner.inset(lineWidth / 2f, lineWidth / 2f);
        return inner;
    }

    private static Paint fillPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    private static Paint stroke(int lineWidth, float[] dash) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // In Android, a stroke width of 0 means a hairline, so at least 1 dot is always drawn.
        paint.setStrokeWidth(Math.max(1, lineWidth));
        if (dash != null) {
            paint.setPathEffect(new DashPathEffect(dash, 0));
        }
        return paint;
    }

    /**
     * Dashes of three line widths with gaps of two.
     */
    private static float[] defaultDash(int lineWidth) {
        int unit = Math.max(1, lineWidth);
        // lineWidth 2 gives 6 dots on, 4 off.
        return new float[]{3 * unit, 2 * unit};
    }

    private static float[] dashPattern(int dashSolid, int dashGap, int mode) {
        // Any zero or negative length gives a solid line instead of a dash pattern.
        if (mode == 0 || dashSolid <= 0 || dashGap <= 0) {
            return null;
        }
        return new float[]{dashSolid, dashGap};
    }
}
