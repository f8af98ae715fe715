package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.printerstub.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Print jobs through JCPrinterSdk, as an app runs them, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkPrintTest extends SdkFixture {

    /** Starts a job of total labels (density 3, label type 1, print mode 1); waits until it asks for pages. */
    private void startJob(int total) throws InterruptedException {
        sdk.setPrintSpeed(total);
        sdk.startJob(3, 1, 1, job);
        // The first buffer-free report shows the job is ready for pages.
        expect("free 1");
    }

    /** What the stand-in printed, page by page. */
    private String printed() {
        return printer.printed().toString();
    }

    @Test
    public void pagesFromDataReachThePrinterOneReportEachThenEndJob() throws Exception {
        assertEquals(0, wifi(new PrinterStandIn("LP4-01", 0x0305, 4)));
        JCPrinterSdk.executor = null;
        // no job yet: nothing to end
        assertFalse(sdk.endJob());
        startJob(3);
        // one has 40 of 80 rows inked, 1 copy; two has all 80 inked, 2 copies.
        String[] one = page(48, 10, 1, 20, 60), two = page(48, 10, 2, 0, 80);
        // a settings list that does not match the pages is refused as a whole
        sdk.commitData(List.of(one[0], two[0]), List.of(one[1]));
        // The refusal is the last callback heard.
        assertEquals("error 6 state 0", heard.get(heard.size() - 1));
        sdk.commitData(List.of(one[0], two[0]), List.of(one[1], two[1]));
        // 2.2 is the job's last report.
        expect("page 2.2");
        assertTrue(heard.indexOf("page 1.1") < heard.indexOf("page 2.1"));
        assertTrue(sdk.endJob());
        assertEquals("[80 rows (40 inked) x1, 80 rows (80 inked) x2]", printed());
    }

    @Test
    public void bitmapPagesArePushedPageByPage() throws Exception {
        // protocol 1: the pages go through the synchronous page loop
        assertEquals(0, bluetooth(new PrinterStandIn("D11-0001", 0x0200, 1)));
        startJob(2);
        // 384 px is 48 mm at 8 dots/mm; rows 30 to 49 are black, 20 of 80.
        int[] pixels = new int[384 * 80];
        Arrays.fill(pixels, Color.WHITE);
        Arrays.fill(pixels, 384 * 30, 384 * 50, Color.BLACK);
        Bitmap label = Bitmap.createBitmap(pixels, 384, 80, Bitmap.Config.ARGB_8888);
        sdk.commitPage(0, label, 48, 10, 1, 1, 0, 1, 0, "");
        sdk.commitPage(0, label, 48, 10, 1, 1, 0, 1, 0, "");
        expect("page 2.1");
        assertTrue(sdk.endJob());
        assertEquals("[80 rows (20 inked) x1, 80 rows (20 inked) x1]", printed());
    }

    @Test
    public void cancelEndsTheJobAndANewOneCanStart() throws Exception {
        assertEquals(0, wifi(new PrinterStandIn("LP4-01", 0x0305, 4)));
        startJob(3);
        String[] one = page(48, 10, 1, 0, 80);
        sdk.commitData(List.of(one[0]), List.of(one[1]));
        expect("page 1.1");
        assertTrue(sdk.cancelJob());
        expect("job closed true");
        // pages after the cancel are dropped
        sdk.commitData(List.of(one[0]), List.of(one[1]));
        heard.clear();
        // A new job must start once the cancel has closed the old one.
        startJob(1);
        assertEquals(1, printer.printed().size());
    }

    @Test
    public void printerErrorsPauseOrEndTheJob() throws Exception {
        assertEquals(0, wifi(new PrinterStandIn("LP4-01", 0x0305, 4)));
        String[] one = page(48, 10, 1, 0, 80);
        // the cover opens (1) once the label is out: the job pauses
        printer.failAfter(1, 1);
        startJob(2);
        sdk.commitData(List.of(one[0]), List.of(one[1]));
        expect("error 1 state 2");
        assertTrue(heard.contains("page 1.1"));
        assertTrue(sdk.cancelJob());
        printer.clearError();
        // the printer's 0x11 (the SDK's 15) ends the job
        printer.failAfter(1, 0x11);
        heard.clear();
        startJob(2);
        sdk.commitData(List.of(one[0]), List.of(one[1]));
        expect("error 15 state 3");
        // One page from each job.
        assertEquals(2, printer.printed().size());
    }
}
