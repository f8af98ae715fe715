package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.snbc.sdk.barcode.enumeration.PaperMode;
import com.snbc.sdk.barcode.enumeration.PrinterDirection;

import java.io.IOException;

/**
 * Label commands for the SNBC printers, sent over a PrinterLink in the printer's text label
 * language, the one its status request ~HS belongs to: a label runs from ^XA to ^XZ, ^ commands
 * shape the label they are in (one sent outside a label goes in a label of its own), ~ commands
 * act at once. Three parts: control (start, print and cancel labels), config (printer settings)
 * and image (bitmaps on the label).
 */
public class PrinterController {
    private final PrinterLink link;
    private final LabelControl labelControl = new LabelControl();
    private final LabelConfig labelConfig = new LabelConfig();
    private final LabelImage labelImage = new LabelImage();
    /**
     * True between a ^XA and its ^XZ; read and changed only under the controller's lock, which
     * format and LabelControl both take.
     */
    private boolean inLabel;

    public PrinterController(PrinterLink link) {
        this.link = link;
    }

    public LabelControl getLabelControl() {
        return labelControl;
    }

    public LabelConfig getLabelConfig() {
        return labelConfig;
    }

    public LabelImage getLabelImage() {
        return labelImage;
    }

    /**
     * Sends a ^ command into the open label, or in a label of its own.
     */
    private synchronized void format(String command) throws IOException {
        // Outside a label the command is wrapped so it still takes effect, e.g. ^PON goes as
        // ^XA^PON^XZ.
        link.write(inLabel ? command : "^XA" + command + "^XZ");
    }

    public class LabelControl {
        /**
         * Opens a label.
         */
        public void startLabel() throws IOException {
            synchronized (PrinterController.this) {
                link.write("^XA");
                inLabel = true;
            }
        }

        /**
         * Closes the open label and prints it: copies of it, the whole repeated sets times.
         */
        public void printLabel(int copies, int sets) throws IOException {
            synchronized (PrinterController.this) {
                // The ^XZ here ends the label, so inLabel clears with it and later ^ commands get
                // labels of their own.
                link.write("^PQ" + copies + ",0," + sets + ",N^XZ");
                inLabel = false;
            }
        }

        /**
         * Drops every label the printer holds, the one printing included.
         */
        public void cancel() throws IOException {
            synchronized (PrinterController.this) {
                // ~JA acts at once and needs no label; the open label goes with it, so inLabel
                // clears too.
                inLabel = false;
                link.write("~JA");
            }
        }
    }

    public class LabelConfig {
        public void setPrintDirection(PrinterDirection direction) throws IOException {
            // Anything but Normal prints inverted.
            format(direction == PrinterDirection.Normal ? "^PON" : "^POI");
        }

        /**
         * How the printer finds the label's end: the gap between labels (web), a black mark, or
         * not at all (continuous paper).
         */
        public void setPaperMode(PaperMode mode) throws IOException {
            // Any mode other than web or mark sensing goes as continuous paper.
            format(mode == PaperMode.WebSensing ? "^MNY" : mode == PaperMode.MarkSensing ? "^MNM" : "^MNN");
        }

        /**
         * Darkness 0 to 30.
         */
        public void setDensity(int density) throws IOException, InterruptedException {
            // A ~ command acts at once, so it is written directly, outside any label; %02d pads,
            // so 5 goes as ~SD05.
            link.write(String.format("~SD%02d", density));
        }

        /**
         * Print method: 1 direct thermal, 2 thermal transfer (ribbon).
         *
         * @return false for another value
         */
        public boolean setPrintMethod(int printMode) throws IOException {
            if (printMode != 1 && printMode != 2) {
                return false;
            }
            format(printMode == 1 ? "^MTD" : "^MTT");
            return true;
        }
    }

    public class LabelImage {
        /**
         * Sets the label's print width and length, in dots.
         */
        public void setImageSize(int width, int height) throws IOException {
            format("^PW" + width + "^LL" + height);
        }

        /**
         * Places the bitmap with its top left at x, y (dots): dark opaque pixels print. It goes as
         * a graphic field of hex rows, (width+7)/8 bytes each, leftmost dot in the high bit.
         */
        public void drawImage(int x, int y, Bitmap bitmap) throws IOException {
            int w = bitmap.getWidth(), h = bitmap.getHeight(), stride = (w + 7) / 8;
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            byte[] rows = new byte[stride * h];
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                // Weights per thousand: pure red (255, 0, 0) gives 76, dark enough to print; white
                // gives 255.
                int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                // Pixels with alpha below 128 never print, whatever their colour.
                if (Color.alpha(c) >= 128 && grey < 128) {
                    // Each row starts on a byte boundary; bits past w in its last byte stay 0.
                    // E.g. w 10: stride 2, pixel 9 sets 0x40 in the row's second byte.
                    rows[(i / w) * stride + (i % w) / 8] |= (byte) (0x80 >> (i % w % 8));
                }
            }
            // Both byte counts are the full data size. E.g. a 10 by 2 bitmap gives ^GFA,4,4,2,
            // then 8 hex digits.
            StringBuilder field = new StringBuilder("^FO").append(x).append(',').append(y)
                    .append("^GFA,").append(rows.length).append(',').append(rows.length).append(',')
                    .append(stride).append(',');
            for (byte b : rows) {
                // Two hex digits per byte, high nibble first: 0x80 goes as 80.
                field.append(String.format("%02X", b & 0xFF));
            }
            format(field.append("^FS").toString());
        }
    }
}
