package com.melbebex.www.jcprintersdk;

/**
 * One queued page of a print job and the copies of it still to print. The job queues one per page
 * (index from 1); the print task calls advance() once for each copy the printer reports printed,
 * and the page is done when no copies remain.
 */
public class PagePrintTask {
    public final int pageIndex;
    /**
     * The page as the print task's generatePageData made it (a PageData, or a Bitmap for the
     * bitmap printers).
     */
    public Object pageData;
    /**
     * Copies the page was queued with.
     */
    public final int quantity;
    /**
     * Copies still to print. A page handed back after an error is sent again with this count.
     */
    public int copies;
    /**
     * Page type sent with the page size (0 normal; the tasks force 1 for pages too tall for the
     * printer's buffer).
     */
    public int pageType;
    /**
     * Label height in millimetres.
     */
    public float labelHeight;
    /**
     * RFID (EPC) bytes to write with this page, or null.
     */
    public byte[] epcData;

    public PagePrintTask(int pageIndex, Object pageData, int quantity) {
        this.pageIndex = pageIndex;
        this.pageData = pageData;
        this.quantity = quantity;
        this.copies = quantity;
    }

    /**
     * Counts one more copy of this page as printed.
     */
    public void advance() {
        // Stops at 0, so an extra printed report cannot make copies negative or push getCopyIndex
        // past quantity.
        if (copies > 0) {
            copies--;
        }
    }

    public boolean isFinished() {
        // A page queued with quantity 0 or less counts as finished from the start.
        return copies <= 0;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Copies of this page printed so far (1 after the first copy).
     */
    public int getCopyIndex() {
        // E.g. quantity 3: 0 before printing, 1 after the first advance(), 3 once finished.
        return quantity - copies;
    }

    @Override
    public String toString() {
        return "PagePrintTask{page=" + pageIndex + ", copy=" + getCopyIndex() + "/" + quantity + "}";
    }
}
