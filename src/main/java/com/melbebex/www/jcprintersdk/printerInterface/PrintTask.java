package com.melbebex.www.jcprintersdk.printerInterface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.melbebex.www.jcprintersdk.PagePrintTask;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Declares the label print job contract: job control calls take the printer's input/output stream
 * pair, and drawing calls take a Canvas plus positions and sizes mostly in millimetres. Stream
 * order differs between methods: startJob, pause and resume take the input stream first, while
 * commitJob, endJob and cancelJob take the output stream first.
 */
public interface PrintTask {
    /**
     * 打印0x40的标签数据
     *
     * @param isLast          true 全部打印完  false 不是是全部打印完
     * @param pageIndex       总页数中的页码
     * @param copies          该页需要打印的份数
     * @param pageData        页数据
     * @param outputStream    写的输出流
     * @param inputStream     读的输入流
     * @param printCallback   回调
     */
    void commitJob(boolean isLast, int pageIndex, int copies, String pageData, OutputStream outputStream, InputStream inputStream,
                   PrintCallback printCallback);



    /**
     * 打印0xD0的数据
     * @param jobIds 任务id 逗号分开
     * @param pageInfos pageinfo逗号分开
     * @param pageDatas pageData逗号分开
     * @param outputStream
     * @param inputStream
     */
    void commitJob(String jobIds, String pageInfos, String pageDatas, OutputStream outputStream, InputStream inputStream);

    /**
     * 开始打印
     *
     * @param callback callback
     *
     */
    void startJob(PrintCallback callback, InputStream inputStream, OutputStream outputStream);

    /**
     * ps端开始打印
     *
     * @param callback callback
     */
    void startJob(PrintCallback callback);





    /**
     *
     * @param width 页宽（mm）
     * @param height 页高（mm）
     * @param pagequantity 页的打印份数
     * @param hgap 水平间隙（mm）
     * @param vgap 垂直间隙（mm）
     * @param lr_height 标签纸上下缘的空走纸距离（mm）
     */
    void startJob(double width, double height, int pagequantity, double hgap, double vgap, double lr_height, double labelType);

    /**
     * The beginning of a page
     * @param pageIndex the number of page
     *
     */
    void startPage(Canvas canvas, int pageIndex);
    /**
     * The ending of a page
     * @param pageIndex the number of page
     *
     */
    void endPage(int pageIndex);
    /**
     * 结束打印
     * To finish this Print Job
     */
    boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback);

    /**
     * 取消打印
     * To cancel this Print Job and the inputstream and outputstream data will be cleared;
     *
     * @param outputStream output stream
     * @param inputStream  input
     * @param printCallback callback
     */
    boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback);

    /**
     * 暂停打印任务
     */
    void pause(InputStream inputStream, OutputStream outputStream);

    /**
     * 恢复被暂停的打印任务
     */
    void resume(InputStream inputStream, OutputStream outputStream);

    /**
     * Preview printing area
     */
    @Deprecated
    Bitmap getPreview();

    /**
     * 获取整个Job的页码
     */
    int getPageIndex();

    /**
     * Returns the PagePrintTask used for page-level work; commitData takes one of these as its first
     * argument.
     */
    PagePrintTask getPagePrintTask();


    /**
     * To print text
     *
     * @param t        text
     * @param x        top x
     * @param y        top y
     * @param width    label width(mm)
     * @param height   label height(mm)
     * @param hgap     horizontal gap(mm)
     * @param vgap     vertical gap(mm)
     * @param rotation text rotate if must of 0,90,180,270
     * @param style    text style
     * @param size     font size;optional of 0,1,2,3,4,5,6,7,8
     * @param bold     text if bold
     */
    void drawText(Canvas canvas, String t, double x, double y, double width, double height, double hgap, double vgap,
                  float rotation, byte style, int size, int resourceId, boolean bold, Typeface typeface);
    /**
     * Same as the drawText above, except the typeface is passed as a String instead of a Typeface.
     */
    void drawText(Canvas canvas, String t, double x, double y, double width, double height, double hgap, double vgap,
                  float rotation, byte style, int size, int resourceId, boolean bold, String typeface);

    /**
     * @param canvas     Canvas
     * @param bitmap     Bitmap data(8x64,x/64)
     * @param x          picture x axis position(mm)
     * @param y          picture y axis position(mm)
     * @param width      page width(mm)
     * @param height     page height(mm)
     * @param anti_color 0 UnDo,1 Undone
     */
    void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double width, double height, int anti_color);


    /**
     * QR CODE
     *
     * @param canvas   Canvas
     * @param content  QR code content
     * @param x        top x
     * @param y        top y
     * @param xzoom    size
     * @param rotation text rotate if must of 0,90,180,270
     */
    void drawQrCode(Canvas canvas, String content, double x, double y, double xzoom, int rotation);


    /**
     * 椭圆
     *
     * @param canvas    画布
     * @param x         左上角的x轴坐标
     * @param y         左上角的y轴坐标
     * @param width     矩形的宽(mm)
     * @param height    矩形的高(mm)
     * @param linewidth 线宽
     * @param anti      0 画实线，1 画虚线
     * @param bool      反白
     */
    void drawOval(Canvas canvas, double x, double y, double width, double height, double linewidth, double anti, double size, int bool, int rotation);

    /**
     * Shorter drawOval overload: there is no size or inversion flag, and anti is an int rather
     * than a double.
     */
    void drawOval(Canvas canvas, double x, double y, double width, double height, double linewidth,  int anti, int rotation);

    /**
     * Rectange
     *
     * @param canvas    画布
     * @param x         左上角的x轴坐标
     * @param y         左上角的y轴坐标
     * @param width     矩形的宽(mm)
     * @param height    矩形的高(mm)
     * @param linewidth 线宽
     * @param anti      0 画实线，1 画虚线
     * @param bool      反白
     */
    void drawRectangle(Canvas canvas, double x, double y, double width, double height, double linewidth, double anti, double size, int bool, int rotation);

    /**
     * Shorter drawRectangle overload: there is no size or inversion flag, and anti is an int
     * rather than a double.
     */
    void drawRectangle(Canvas canvas, double x, double y, double width, double height, double linewidth, int anti, int rotation);

    /**
     * RoundRectange
     *
     * @param canvas     画布
     * @param x          起始坐标x
     * @param y          起始坐标y
     * @param width      矩形的宽(mm)
     * @param height     矩形的高(mm)
     * @param rx         圆角的横向半径
     * @param ry         圆角的纵向半径
     * @param linewidth  线宽
     * @param anti       0 画实心圆，1 画空心圆
     * @param anti_color 反白
     */
    void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double rx, double ry, double linewidth, double anti, double size, int anti_color, int rotation);

    /**
     * Shorter drawRoundRect overload: there is no anti or size, and the int argument is the
     * anti_color inversion flag.
     */
    void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double rx, double ry, double linewidth,  int anti_color, int rotation);

    /**
     * 圆
     *
     * @param canvas        画布
     * @param circleCenterX 圆心的x坐标
     * @param circleCenterY 圆心的y坐标
     * @param circleR       圆半径
     * @param circleMR      内圆半径
     * @param size          0 画实心圆，1 画空心圆
     * @param fill          反白
     */
    void drawCircle(Canvas canvas, double circleCenterX, double circleCenterY, double circleR, double circleMR, double size, double fill, int rotation);

    /**
     * Shorter drawCircle overload: there is no size or fill argument, only the two radii and the
     * rotation.
     */
    void drawCircle(Canvas canvas, double circleCenterX, double circleCenterY, double circleR, double circleMR, int rotation);

    /**
     * line
     *
     * @param canvas     画布
     * @param startX     开始x坐标
     * @param startY     开始y坐标
     * @param endX       结束x坐标
     * @param endY       结束y坐标
     * @param linewidth  线宽
     * @param anti       0 画空心，1 画实心
     * @param styleIndex 线样式
     * @param rotation   旋转的角度
     */
    void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double linewidth, double anti, double styleIndex, int rotation);

    /**
     * Shorter drawLine overload: there is no anti or styleIndex argument, only the line width and
     * the rotation.
     */
    void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double linewidth, int rotation);

    /**
     * 条形码
     *
     * @param canvas      画布
     * @param data        条形码内容
     * @param barcodeType 条形码类型
     * @param x           左上角x坐标
     * @param y           左上角y坐标
     */
    void drawBarCode(Canvas canvas, String data, int barcodeType, double narrowbarwidth, double wideBarWidth,
                     double barcodeAnalysis, double humanReadableParam, double x, double y, int vb, int anti_color);

    /**
     * Prints the given page task; the printer's software and hardware versions come with it.
     */
    void commitData(PagePrintTask pagePrintTask, String softwareVersion, String hardwareVersion);

    /**
     * MM to pixel
     */
    int mm2Pix(double mm);


    /**
     *
     *
     * @param page         页码
     * @param picpath      图片path
     * @param xtimes     横向打印的份数
     * @param ytimes     纵向打印的份数
     * @param hgap         水平间隙
     * @param vgap         垂直间隙
     * @param lr_height    左右两侧空走纸距离
     */
    Object generatePageData(int page, byte[] picpath, int xtimes, int ytimes, int hgap, int vgap, int lr_height, int rotation, int type);

    /**
     * Bitmap-based page data. Unlike the byte[] overload, the gaps here are floats, the gaps come
     * before the repeat counts, and the pixel factor is passed in as mm2Pix.
     */
    Object generatePageData(int page, Bitmap bitmap, float hgap, float vgap, int xtimes, int ytimes, int rotation, int mm2Pix, int type);

    /**
     * Page data built from an already formed data string and its settings JSON, with no geometry
     * arguments.
     */
    Object generatePageData(String data, String info, int type);

    /**
     * Sets the total number of prints for the job.
     */
    void setTotalQuantityOfPrints(int quantity);
}
