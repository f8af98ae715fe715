/*
 * Writes buffered log lines to a per-day text file. flush checks the on/off switch, then
 * writeLogToFile picks or creates the dated file under the log directory, appends to it or
 * truncates it depending on its size, copies every entry of logBuffer into it, and empties the
 * buffer. init should run before flush so the directory is the app's external files folder rather
 * than the relative default.
 */
package com.melbebex.www.jcprintersdk.util;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConnLogFileUtils {
    /**
     * Read by flush on each call and set through logSwitch.
     */
    private static Boolean LOG_WRITE_TO_FILE = true;
    private static String LOG_PATH_SDCARD_DIR = "../sdcard/conn_log";//log日志文件及日志文件文件夹名称
    /**
     * Size threshold in bytes, 1,048,576.
     */
    private static long LIMIT_WRITE = 1024 * 1024; //1M
    private static String MYLOGFILEName = "ConnLog.txt";//本类输出的日志文件名称
    private static SimpleDateFormat myLogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US); //日期格式;
    private static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);//日志文件格式
    private static final long BUFFER_SIZE = 1024;
    /**
     * A copy-on-write list, so its iterator walks a snapshot and never throws
     * ConcurrentModificationException while the list changes.
     */
    private static CopyOnWriteArrayList<String> logBuffer = new CopyOnWriteArrayList<>();
    public static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, 3, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    private static long charCount = 0;

    public static void flush() {
        if (LOG_WRITE_TO_FILE) {
            writeLogToFile();
        }
    }

    public static long getFileSize(File file) {
        // A missing path or a directory counts as 0 bytes, so a new log file is appended to.
        if (file.exists() && file.isFile()) {
            return file.length();
        }
        return 0;
    }

    public static void init(Context context) {
        // Replaces the relative default with the app-specific external files directory.
        LOG_PATH_SDCARD_DIR = context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * 开启或关闭日志写入文件
     *
     * @param writeToFileFlag 是否写入文件
     */
    public static void logSwitch(boolean writeToFileFlag) {
        LOG_WRITE_TO_FILE = writeToFileFlag;
    }

    /**
     * 打开日志文件并写入日志
     **/
    private static void writeLogToFile() {
        Date date = new Date();
        String fileDate = fileDateFormat.format(date);
        // 判断是否有该路径 没有则在sd卡中创建该路径
        File fileParent = new File(LOG_PATH_SDCARD_DIR);
        if (!fileParent.exists()) {
            fileParent.mkdirs();
        }
        // 如果没有对应日期的日志文件，则创建该文件
        File file = new File(fileParent.toString(), fileDate + "_" + MYLOGFILEName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            FileWriter mFileWriter;
            // Strictly greater: a file of 1,048,577 bytes is truncated and rewritten from empty,
            // while one of exactly 1,048,576 bytes is still appended to.
            if (getFileSize(file) > LIMIT_WRITE) {
                // 重新覆盖写入
                mFileWriter = new FileWriter(file, false);
            } else {
                // 续写程序log文件
                mFileWriter = new FileWriter(file, true);
            }

            //输出缓冲区
            BufferedWriter bufferedWriter = new BufferedWriter(mFileWriter);

            Iterator<String> stringIterator = logBuffer.iterator();
            // Each entry becomes one line, ended by the platform line separator.
            while (stringIterator.hasNext()) {
                String line = stringIterator.next();
                bufferedWriter.write(line);
                bufferedWriter.newLine();
            }
            bufferedWriter.close();
            mFileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even when writing fails, so the buffer and charCount are reset either way and
            // lines from a failed write are not retried.
            logBuffer.clear();
            charCount = 0;
        }
    }

}
