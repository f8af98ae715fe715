/*
 * Collects SDK log lines in a shared in-memory buffer and appends them to a dated text file; it
 * also saves bitmaps as PNG files. log queues a task on threadPoolExecutor that, under the
 * LogFileUtils class lock, timestamps the line, adds it to logBuffer, grows charCount, and calls
 * writeLogToFile once the count passes BUFFER_SIZE. writeLogToFile holds the same lock, writes
 * every buffered line, then empties the buffer and resets the count. LOG_SWITCH gates queuing and
 * LOG_WRITE_TO_FILE gates file output; init should run first so the file goes to the app's
 * external files directory.
 */
package com.melbebex.www.jcprintersdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LogFileUtils {

  private static final String TAG = "JCPrinterSDK";

  //日志开关，默认为否
  private static Boolean LOG_SWITCH = false;

  //日志写入文件开关，默认为是
  private static Boolean LOG_WRITE_TO_FILE = true;

  // 日志写入限制1MB
  private static long LIMIT_WRITE = 1024 * 1024;

  // 日志的输出等级, 对应 android.util.Log 中的类型，默认输出所有日志
  private static char LOG_TYPE = 'v';

  //缓冲字符数超过该值后写入文件
  private static final long BUFFER_SIZE = 1024;

  // 日志文件目录
  private static String LOG_PATH_SDCARD_DIR = "../sdcard/log";

  // 日志时间格式
  private static SimpleDateFormat myLogSdf = new SimpleDateFormat(
          "yyyy-MM-dd HH:mm:ss:SSS", Locale.US);

  // 日志文件名中的日期格式
  private static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd",
          Locale.US);

  // 日志文件记录的名称
  private static String MYLOGFILEName = "PrintErrorLog.txt";

  // 用来存储日志的缓冲
  private static CopyOnWriteArrayList<String> logBuffer = new CopyOnWriteArrayList<String>();

  // 缓冲中的字符数
  private static long charCount = 0;

  /**
   * With an unbounded queue, ThreadPoolExecutor adds threads past the core size only when the
   * queue is full, so at most two workers exist. Because every task takes the class lock, they run
   * one at a time anyway.
   */
  public static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, 3, 0,
      TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

  public static void d(String tag, String logInfo) {
  }

  public static void v(String tag, String logInfo) {
  }

  public static void i(String tag, String logInfo) {
  }

  public static void w(String tag, String logInfo) {
  }

  public static void e(String tag, String logInfo) {
  }

  /**
   * Writes whatever is buffered even below the threshold. Does nothing while file writing is
   * switched off.
   */
  public static void flush() {
    if (LOG_WRITE_TO_FILE) {
      writeLogToFile();
    }
  }

  /**
   * Returns zero for a missing path or a directory, so a new day's file is opened in append mode.
   */
  public static long getFileSize(File f) {
    if (f.exists() && f.isFile()) {
      return f.length();
    }
    return 0;
  }

  /**
   * Replaces the relative default directory; lines written before this call go to that default
   * path.
   */
  public static void init(Context context) {
    LOG_PATH_SDCARD_DIR = context.getExternalFilesDir(null).getAbsolutePath();
  }

  /**
   * 此方法用于定制输出格式
   *
   * @param tag 设置TAG
   * @param msg 记录的具体的内容
   * @param level 记录的级别
   */
  private static void log(String tag, String msg, char level) {

    // When the switch is off, nothing is queued, buffered or written.
    if (LOG_SWITCH) {
      // 控制台输出已关闭，各级别均不输出
      if ('e' == level && ('e' == LOG_TYPE || 'v' == LOG_TYPE)) {
      } else if ('w' == level && ('w' == LOG_TYPE || 'v' == LOG_TYPE)) {
      } else if ('d' == level && ('d' == LOG_TYPE || 'v' == LOG_TYPE)) {
      } else if ('i' == level && ('d' == LOG_TYPE || 'v' == LOG_TYPE)) {
      } else {
      }
      // The timestamp is taken when the task runs on the worker, not when log was called.
      threadPoolExecutor.submit(new Runnable() {
        @Override
        public void run() {
          // One lock for every task and for writing the file, so the count, the buffer and the
          // date format are used by one thread at a time.
          synchronized (LogFileUtils.class) {
            Date nowtime = new Date();
            String needWriteMessage = myLogSdf.format(nowtime) + "    "
                + level + "  " + tag + "  "
                + msg;
            // Counts the characters of the formatted line, without the newline. With 120-character
            // lines the total is 960 after eight lines and 1080 after the ninth, so the ninth task
            // writes all nine lines and the count restarts at zero.
            charCount += needWriteMessage.length();
            logBuffer.add(needWriteMessage);
            if (LOG_WRITE_TO_FILE) {
              if (charCount > BUFFER_SIZE) {
                // writeLogToFile is static synchronized on the same class monitor, so this nested
                // call re-enters the lock that is already held.
                writeLogToFile();
              }
            }
          }

        }
      });
    }

  }

  /**
   * Logs the call site's stack trace and the code, looking up the message with the low byte
   * dropped. For 0x205, the shift gives 2, which errorCodeToMsg turns back into 512 and paper-out,
   * while the hex text still shows 0x205.
   */
  public static void logError(int errorCode) {
    LogFileUtils.d(TAG, Log.getStackTraceString(new Throwable()));
    String errorHex = "0x" + Integer.toHexString(errorCode);
    String errorMsg = ErrorCodeUtil.errorCodeToMsg(errorCode >> 8);
    LogFileUtils.w(TAG, String.format(Locale.getDefault(), "onError code: %s, msg: %s", errorHex, errorMsg));
  }

  public static void logException(Exception exception) {
    LogFileUtils.d(TAG, Log.getStackTraceString(exception));
  }

  public static void logReceiveData(byte[] bytes) {
    if (bytes != null) {
      // Appends the current thread's name, which shows the thread that delivered the data.
      LogFileUtils.d(TAG, String.format("receive data %s", ByteUtil.toHexLog(bytes))+"所在线程："+ Thread.currentThread().getName());
    }
  }

  public static void logSendData(byte[] bytes) {
    if (bytes != null) {
      LogFileUtils.d(TAG, String.format("send data %s", ByteUtil.toHexLog(bytes)));
    }
  }

  public static void logSwitch(boolean isOpen) {
    LOG_SWITCH = isOpen;
  }

  public static void logWriteToFileSwitch(boolean isOpen) {
    LOG_WRITE_TO_FILE = isOpen;
  }

  /**
   * 把bitmap以PNG格式保存到外部存储的JingChenImageCache目录
   *
   * @return 成功返回2，失败返回-1
   */
  public static int saveImageToGallery(Bitmap bm) {
    // 首先保存图片
    File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "JingChenImageCache");
    if (!appDir.exists()) {
      appDir.mkdirs();
    }
    long timeStamp =  System.currentTimeMillis();
    // File names have one-second resolution, so a second save within the same second overwrites
    // the first.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    String filename = format.format(new Date(timeStamp)) + ".png";
    File file = new File(appDir, filename);
      FileOutputStream fos = null;
      try {
          fos = new FileOutputStream(file);
      } catch (FileNotFoundException e) {
          e.printStackTrace();
          return -1;
      }
      try {
          // PNG is lossless, so the quality of 100 has no effect. The result reports whether the
          // bitmap was encoded.
          boolean compressed = bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
          fos.flush();
          // Success returns 2, and the finally block still closes the stream.
          return compressed ? 2 : -1;
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
          try {
              fos.close();
          } catch (IOException e) {
              e.printStackTrace();
          }
      }
    // Reached only when flush throws an IOException.
    return -1;
  }

  /**
   * 打开日志文件并写入缓冲中的日志
   */
  private static synchronized void writeLogToFile() {
    Date nowtime = new Date();
    String fileDate = fileDateFormat.format(nowtime);
    File dir = new File(LOG_PATH_SDCARD_DIR);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    File file = new File(dir.toString(), fileDate + "_"
        + MYLOGFILEName);
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    try {
      FileWriter fileWriter;
      // Once the day's file is larger than LIMIT_WRITE (1,048,576 bytes), it is truncated and
      // restarted with just the current buffer. A file of exactly that size is still appended to.
      if (getFileSize(file) > LIMIT_WRITE) {
        fileWriter = new FileWriter(file, false);
      } else {
        fileWriter = new FileWriter(file, true);
      }
      BufferedWriter mBufferedWriter = new BufferedWriter(fileWriter);
      // Lines are added under the same lock, so none arrives between this write and the clear.
      for (String line: logBuffer) {
        mBufferedWriter.write(line);
        mBufferedWriter.newLine();
      }
      mBufferedWriter.close();
      fileWriter.close();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // The buffer is cleared even when writing failed, so lines caught by an IOException are
      // dropped, not retried.
      logBuffer.clear();
      charCount = 0;
    }

  }

  /**
   * 打开日志文件并写入一条日志
   */
  private static void writeLogToFile(String mylogtype, String tag, String text) {
    // Formats and writes a single line at once, bypassing logBuffer and the threshold, with the
    // same per-day file and size rule.
    Date nowtime = new Date();
    String fileDate = fileDateFormat.format(nowtime);
    String needWriteMessage = myLogSdf.format(nowtime) + "    " + mylogtype
        + "  " + tag + "  " + text;
    File dir = new File(LOG_PATH_SDCARD_DIR);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    File file = new File(dir.toString(), fileDate + "_"
        + MYLOGFILEName);
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    try {
      FileWriter fileWriter;
      if (getFileSize(file) > LIMIT_WRITE) {
        fileWriter = new FileWriter(file, false);
      } else {
        fileWriter = new FileWriter(file, true);
      }
      BufferedWriter mBufferedWriter = new BufferedWriter(fileWriter);
      mBufferedWriter.write(needWriteMessage);
      mBufferedWriter.newLine();
      mBufferedWriter.close();

      fileWriter.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }


}
