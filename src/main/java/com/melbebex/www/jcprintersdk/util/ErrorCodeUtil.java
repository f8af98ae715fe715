/*
 * Turns a printer error number into a Chinese message. errorCodeToMsg shifts the number left by 8
 * bits and matches the result against multiples of 256, so callers pass the code with its low byte
 * already removed; LogFileUtils.logError does this by shifting a raw code right by 8 first. Any
 * value without a case gets the generic unknown-error text.
 */
package com.melbebex.www.jcprintersdk.util;

public class ErrorCodeUtil {

    /**
     * Returns a non-null message for every input. For example, 2 becomes 512 and maps to
     * paper-out, and 27 becomes 6912. The numbers 28 and 35 through 49 have no case and fall to
     * the default.
     */
    public static String errorCodeToMsg(int errorCode){
        String errorMsg;
        // The shift uses 32-bit int arithmetic, so bits above the low 24 are lost: 0x01000002 and
        // 2 both shift to 512 and give the same message.
        switch (errorCode << 8){
            case 256:
                errorMsg = "盒盖打开";
                break;
            case 512:
                errorMsg = "缺纸";
                break;
            case 768:
                errorMsg = "电量不足";
                break;
            case 1024:
                errorMsg = "电池异常";
                break;
            case 1280:
                errorMsg = "手动停止";
                break;
            case 1536:
                errorMsg = "数据错误";
                break;
            case 1792:
                errorMsg = "温度过高";
                break;
            case 2048:
                errorMsg = "出纸异常";
                break;
            case 2304:
                errorMsg = "打印机忙碌";
                break;
            case 2560:
                errorMsg = "没有检测到打印头";
                break;
            case 2816:
                errorMsg = "环境温度过低";
                break;
            case 3072:
                errorMsg = "打印头未锁紧";
                break;
            case 3328:
                errorMsg = "未检测到碳带";
                break;
            case 3584:
                errorMsg = "不匹配的碳带";
                break;
            case 3840:
                errorMsg = "用完的碳带";
                break;
            case 4096:
                errorMsg = "不支持的纸张类型";
                break;
            case 4352:
                errorMsg = "设置纸张失败";
                break;
            case 4608:
                errorMsg = "设置打印模式失败";
                break;
            case 4864:
                errorMsg = "设置打印浓度失败";
                break;
            case 5120:
                errorMsg = "写入Rfid失败";
                break;
            case 5376:
                errorMsg = "边距设置失败";
                break;
            case 5632:
                errorMsg = "通信异常";
                break;
            case 5888:
                errorMsg = "连接断开";
                break;
            case 6144:
                errorMsg = "画板参数错误";
                break;
            case 6400:
                errorMsg = "角度错误";
                break;
            case 6656:
                errorMsg = "JSON参数异常";
                break;
            case 6912:
                errorMsg = "-出纸异常（关闭上盖检测）";
                break;
            case 7424:
                errorMsg = "RFID标签未进行写入操作,RFID标签进行非RFID模式打印";
                break;
            case 7680:
                errorMsg = "浓度设置失败";
                break;
            case 7936:
                errorMsg = "不支持的打印模式";
                break;
            case 8192:
                errorMsg = "设置材质失败";
                break;
            case 8448:
                errorMsg = "不支持的材质";
                break;
            case 8704:
                errorMsg = "不支持rfid写入";
                break;
            case 12800:
                errorMsg = "非法标签";
                break;
            case 13056:
                errorMsg = "非法碳带和标签";
                break;
            // Reached by zero, by the unmapped numbers above and by anything above 51 within the
            // low 24 bits.
            default:
                errorMsg = "未知错误";
                break;
        }
        return errorMsg;
    }
}
