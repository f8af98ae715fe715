package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fits page bitmaps to the print head: how many dots to trim, and the trimmed page itself.
 */
public class BitmapFileUtils {

    /**
     * Where the part of a page wider than the head is cut off. Printer configs number these 1
     * (left), 2 (both sides) and 3 (right); ProtocolV4PrinterTask maps them onto these values.
     */
    public static final int CUTTING_POSITION_LEFT = -1;
    public static final int CUTTING_POSITION_BOTH_SIDES = 0;
    public static final int CUTTING_POSITION_RIGHT = 1;

    /**
     * Widest label, in mm, of the 8-dot zp printers (BitmapPrintController: 74 mm, 592 dots).
     */
    public static final int MAX_LABEL_WIDTH_B11_B50 = 74;

    /**
     * Dots per mm of the heads that print image files (zp and SNBC printers, 203 dpi).
     */
    private static final int FILE_DOTS_PER_MM = 8;

    /**
     * How many dots to cut so a page fits the head.
     *
     * @param angle           rotation of the page; at 90 and 270 a printed row is the page height
     * @param width           page width in dots
     * @param height          page height in dots
     * @param cuttingPosition one of the CUTTING_POSITION_* values
     * @param headWidthDots   print head width in dots
     * @return dots to cut on the named side, or on each side for any other position; 0 if it fits
     */
    public static int getTrimming(int angle, int width, int height, int cuttingPosition, int headWidthDots) {
        // At 90 and 270 the page lies on its side, so a printed row runs along the page height.
        int row = (angle == 90 || angle == 270) ? height : width;
        // Example: a 600-dot row on a 592-dot head gives excess 8, so 8 dots on one side or 4 on
        // each; excess 9 gives 5 on each.
        int excess = row - headWidthDots;
        if (excess <= 0) {
            return 0;
        }
        if (cuttingPosition == CUTTING_POSITION_LEFT || cuttingPosition == CUTTING_POSITION_RIGHT) {
            return excess;
        }
        // Both sides: half each, rounded up so the rest always fits.
        return (excess + 1) / 2;
    }

    /**
     * Crops a page bitmap, already turned by rotate, to what the printer prints: the margins come
     * off each edge, then whatever is still wider than the head comes off at the cutting position.
     * The margins (top, right, bottom, left) are in dots, on the turned page.
     *
     * @param rotate          rotation the page was turned by (90 and 270 swap width and height)
     * @param widthPx         page width in dots, before turning
     * @param heightPx        page height in dots, before turning
     * @param bitmap          the turned page
     * @param dotsPerMm       dots per mm of the head
     * @param maxWidthMm      head width in mm
     * @param cuttingPosition one of the CUTTING_POSITION_* values
     * @return the bitmap to print, or null if the margins leave nothing
     */
    public static Bitmap getTrimmingData(int rotate, int widthPx, int heightPx, Bitmap bitmap, int top, int right,
                                         int bottom, int left, int dotsPerMm, int maxWidthMm, int cuttingPosition) {
        if (bitmap == null) {
            return null;
        }
        boolean turned = rotate == 90 || rotate == 270;
        // The size is swapped at 90 and 270 to match the turned bitmap, then clamped to the bitmap
        // so that, with non-negative margins, createBitmap stays inside its edges.
        int width = Math.min(turned ? heightPx : widthPx, bitmap.getWidth());
        int height = Math.min(turned ? widthPx : heightPx, bitmap.getHeight());
        // Angle 0 here because width is already the turned row. The head is dotsPerMm * maxWidthMm
        // wide, e.g. 8 * 74 = 592 dots.
        int trimming = getTrimming(0, width - left - right, height, cuttingPosition, dotsPerMm * maxWidthMm);
        // A right cut keeps the left edge at the margin and a left cut keeps the right edge. Both
        // sides moves each edge in by trimming.
        int x0 = left + (cuttingPosition == CUTTING_POSITION_RIGHT ? 0 : trimming);
        int x1 = width - right - (cuttingPosition == CUTTING_POSITION_LEFT ? 0 : trimming);
        int y0 = top;
        int y1 = height - bottom;
        // Margins that meet or cross would give createBitmap a zero or negative size, which it
        // rejects by throwing.
        if (x1 <= x0 || y1 <= y0) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Loads an image file (jpg, png) for printing. When the job JSON gives the label size
     * ("printerImageProcessingInfo": "width" and "height", in mm), the image is scaled to it.
     *
     * @return the bitmap, or null if the file cannot be read as an image
     */
    public static Bitmap genBitmap(String filePath, String json) {
        // decodeFile returns null when the file is missing or is not an image.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            return null;
        }
        try {
            JSONObject info = new JSONObject(json).optJSONObject("printerImageProcessingInfo");
            if (info != null && info.has("width") && info.has("height")) {
                // Rounded up so the label is never short, e.g. 50.1 mm * 8 = 400.8 gives 401 dots.
                int width = (int) Math.ceil(info.getDouble("width") * FILE_DOTS_PER_MM);
                int height = (int) Math.ceil(info.getDouble("height") * FILE_DOTS_PER_MM);
                // A zero or negative size in the JSON keeps the image at its own size.
                if (width > 0 && height > 0) {
                    return Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
            }
        } catch (JSONException e) {
            // A job JSON that does not parse gives null, even though the file itself decoded.
            return null;
        }
        return bitmap;
    }
}
