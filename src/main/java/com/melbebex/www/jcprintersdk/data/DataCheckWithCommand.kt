/*
 * Turns one printer reply line, such as "SPEED = 3", into an integer setting, returning -1 when
 * the expected key is absent. Each check calls isContainData to find its key anywhere in the
 * reply, then decodes the whole reply as UTF-8 and reads the text after an offset equal to the key
 * length, so that offset assumes the key starts at byte 0.
 */
package com.melbebex.www.jcprintersdk.data

import com.melbebex.www.jcprintersdk.callback.PrintCallback
import kotlin.text.Charsets

// 验证数据包含的指令
class DataCheckWithCommand {
    companion object{
        // 验证打印模式
        fun checkPrintMode(byteArray: ByteArray): Int {
            // "RIBBON  = 0" gives 0, "RIBBON  = 1" gives 1, and any other value falls through to
            // -1.
            if (isContainData(
                    byteArray,
                    "RIBBON  = ".toByteArray(Charsets.UTF_8)
                )
            ) if ("0" == String(byteArray, Charsets.UTF_8).substring(10).trim()) return 0
            if (isContainData(
                    byteArray,
                    "RIBBON  = ".toByteArray(Charsets.UTF_8)
                )
            ) if ("1" == String(byteArray, Charsets.UTF_8).substring(10).trim()) return 1
            return -1
        }

        // 验证打印速度
        fun checkPrinterSpeed(byteArray: ByteArray): Int {
            var speed = -1
            if (isContainData(
                    byteArray,
                    "SPEED = ".toByteArray(Charsets.UTF_8)
                )
            ) speed = String(byteArray, Charsets.UTF_8).substring(8).trim().toInt()
            return speed
        }

        // 验证浓度
        fun checkPrinterDensity(byteArray: ByteArray): Int {
            var density = -1
            if (isContainData(
                    byteArray,
                    "DENSITY = ".toByteArray(Charsets.UTF_8)
                )
            ) density = String(byteArray, Charsets.UTF_8).substring(10).trim().toInt()
            return density
        }

        // 验证打印标签类型
        fun checkPrinterLabelType(byteArray: ByteArray): Int {
            var type = -1
            // The value "GAP" maps to 1 and "CONTINUOUS" to 3, while any other value after the key
            // maps to 2.
            if (isContainData(
                    byteArray,
                    "SENSOR TYPE = ".toByteArray(Charsets.UTF_8)
                )
            ) type =
                if ("GAP" == String(byteArray, Charsets.UTF_8).substring(14).trim()) 1
                else if ("CONTINUOUS" == String(byteArray, Charsets.UTF_8).substring(14).trim()) 3 else 2
            return type
        }

        // 验证是否包含|| 验证
        fun isContainData(
            sources: ByteArray,
            src: ByteArray
        ): Boolean {
            val src_len: Int = sources.size //原数据长度
            val sub_len: Int = src.size //指定匹配数据长度
            if (src_len == 0 || sub_len == 0) return false //要是有一个为0直接返回
            for (i in 0 until src_len) {
                //找到一个首字符相等的再进行后面的匹配
                if (sources[i] == src[0] && i + sub_len <= src_len) {
                    var j = 1
                    while (j < sub_len && sources[i + j] == src[j]) j++
                    if (j == sub_len) return true //循环完成证明全相等了
                }
            }
            return false
        }

        // 获取纸张打印数量
        fun checkPrintQuantity(pageData :ByteArray, printCallback: PrintCallback):Int{
            val quantity = ByteArray(5)
            // Bytes 4 to 8 are read as decimal text, so "00012" gives 12. pageData shorter than 9
            // bytes makes arraycopy throw.
            System.arraycopy(pageData, 4,
                quantity, 0, 5)
            return String(quantity, Charsets.UTF_8).toInt()
        }
    }
}
