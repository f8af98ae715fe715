/*
 * Turns a one-bit-per-pixel image, stored as rowsNum rows of rowBytesNum bytes, into framed print
 * instructions grouped into pages of at most 200 rows. buildPages walks the rows and merges each
 * run of identical consecutive rows into one instruction with a repeat count. For each run,
 * scanRowBits splits the first row's bits into set positions, all positions and three position
 * bands. buildRowInstruction then picks a blank, RLE or index frame by how many bits are set. All
 * three frame builders embed the shared ip byte from InstructionSetWiFi and end with an XOR
 * checksum.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.InstructionSetWiFi;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;

public class PageEncoder {

    /**
     * Rows per page. buildPages uses it to find each page's first row, while a page's last row is
     * tested against the fixed value 199.
     */
    public static int pageSize = 200;

    /**
     * 把一张图片的端点按mm数量和相邻端点的关系转化为打印需要的指令和端点数据
     *
     * @param dataList 只有0和255两种数据的byte
     * @param rowBytesNum 图片一行所需byte数
     * @param rowsNum 图片行数
     * @return 按每200行分组的指令列表
     */
    public static List<List<List<Byte>>> buildPages(byte[] dataList, int rowBytesNum, int rowsNum) {
        // pages is the result, and pageRows collects the frames of the page being filled.
        List<List<List<Byte>>> pages = new ArrayList<>();
        List<List<Byte>> pageRows = new ArrayList<>();
        // countNum is the length of the run of identical rows that ends at the previous row, so
        // that run begins at row i - countNum.
        int countNum = 1;
        byte[] lastRowData = new byte[rowBytesNum];

        for (int i = 0; i < rowsNum; i++) {
            byte[] rowData = new byte[rowBytesNum];
            // A page closes at its 200th row (index 199, 399, ...) or at the image's last row,
            // whichever comes first.
            boolean pageEnd = i % pageSize == 199 || i == rowsNum - 1;
            // dataList must hold at least rowBytesNum * rowsNum bytes, or this copy throws an
            // IndexOutOfBoundsException.
            System.arraycopy(dataList, rowBytesNum * i, rowData, 0, rowBytesNum);
            // At the first row of each page (the previous page, if any, was closed at row 199)
            // this row starts a new run with countNum 1; if it is also the image's last row, it
            // is a page of its own.
            if (i % pageSize == 0) {
                lastRowData = rowData;
                countNum = 1;
                if (pageEnd) {
                    List<List<BitEntry>> positionSet = scanRowBits(dataList, rowBytesNum, i);
                    pageRows.add(buildRowInstruction(i, 1, positionSet, positionSet.get(0)));
                    pages.add(pageRows);
                }
                continue;
            }
            // A row equal to the previous one only extends the run, unless it ends the page, in
            // which case the run is written out with this row included.
            if (isSameRow(rowBytesNum,lastRowData, rowData)) {
                if (!pageEnd) {
                    countNum += 1;
                } else {
                    // Example: rows 0 to 2 are identical and rowsNum is 3. At i = 2 countNum is 2,
                    // so the run starts at row 0 and is sent with count 3.
                    List<List<BitEntry>> positionSet = scanRowBits(dataList, rowBytesNum, i - countNum);
                    List<BitEntry> singlePoint = positionSet.get(0);
                    List<Byte> dataGram = buildRowInstruction(i - countNum, countNum + 1, positionSet, singlePoint);
                    pageRows.add(dataGram);
                    pages.add(pageRows);
                    pageRows = new ArrayList<>();
                    // The next row starts a new page, and that branch sets countNum back to 1
                    // before it is used.
                    countNum = 0;
                }
            } else {
                if (!pageEnd) {
                    // A differing row closes the run held so far, and this row becomes a new run
                    // of length 1.
                    List<List<BitEntry>> positionSet = scanRowBits(dataList, rowBytesNum, i - countNum);
                    List<BitEntry> singlePoint = positionSet.get(0);
                    List<Byte> dataGram = buildRowInstruction(i - countNum, countNum, positionSet, singlePoint);
                    pageRows.add(dataGram);
                    countNum = 1;
                } else {
                    // A differing row that ends the page yields two frames: one for the closed
                    // run, then one for this row alone.
                    List<List<BitEntry>> positionSetPrev = scanRowBits(dataList, rowBytesNum, i - countNum);
                    List<BitEntry> singlePointPre = positionSetPrev.get(0);
                    List<Byte> dataGramPrev = buildRowInstruction(i - countNum, countNum, positionSetPrev, singlePointPre);
                    pageRows.add(dataGramPrev);

                    List<List<BitEntry>> positionSet = scanRowBits(dataList, rowBytesNum, i);
                    List<BitEntry> singlePoint = positionSet.get(0);
                    List<Byte> dataGram = buildRowInstruction(i, 1, positionSet, singlePoint);
                    pageRows.add(dataGram);

                    pages.add(pageRows);
                    pageRows = new ArrayList<>();
                    countNum = 0;
                }
            }
            lastRowData = rowData;
        }
        // Returns an empty list when rowsNum is 0, because no page is ever closed.
        return pages;
    }

    /**
     * 获取一行图片数据中的0-255分布情况和需要打印的点(0xff 0x00)
     *
     * @param dataList 只有0和255两种数据的byte
     * @param rowBytesNum 图片一行所需byte数
     * @param rowIndex 图片横向排序下标
     * @return 端点端点位置和取值信息
     */
    public static List<List<BitEntry>> scanRowBits(byte[] dataList, int rowBytesNum, int rowIndex) {
        List<BitEntry> singlePoint = new ArrayList<>();
        List<BitEntry> allValue = new ArrayList<>();
        List<BitEntry> leftValue = new ArrayList<>();
        List<BitEntry> centerValue = new ArrayList<>();
        List<BitEntry> rightValue = new ArrayList<>();
        List<List<BitEntry>> setBig = new ArrayList<>();
        byte[] rowData = new byte[rowBytesNum];
        // Only the row's first position entry is scanned. Callers pass the run's first row, which
        // stands for every row in the run.
        System.arraycopy(dataList, rowIndex * rowBytesNum, rowData, 0, rowBytesNum);
        String hexStr = ByteUtil.toBinaryString(rowData);
        char[] charArray = hexStr.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            BitEntry entry;
            // A '1' bit is recorded with value 0 and anything else with value 255. Only '1' bits
            // count as points to print.
            if (charArray[i] == '1') {
                entry = new BitEntry(i, 0);
                singlePoint.add(entry);
                // Set bits are banded by position: 0 to 127 go to leftValue, 128 to 255 to
                // centerValue, and the rest to rightValue.
                if (i < 128) {
                    leftValue.add(entry);
                } else if (i < 256) {
                    centerValue.add(entry);
                } else {
                    rightValue.add(entry);
                }
            } else {
                entry = new BitEntry(i, 255);
            }
            allValue.add(entry);
        }

        // The result order is fixed and is read by index downstream: 0 set points, 1 all
        // positions, 2 to 4 the three bands.
        setBig.add(singlePoint);
        setBig.add(allValue);
        setBig.add(leftValue);
        setBig.add(centerValue);
        setBig.add(rightValue);
        return setBig;
    }

    /**
     * 根据图片或打印端点的情况选择指令范式
     */
    public static List<Byte> buildRowInstruction(int row, int count, List<List<BitEntry>> entries, List<BitEntry> singlePoint) {
        List<BitEntry> leastData = entries.get(2);
        List<BitEntry> centerData = entries.get(3);
        List<BitEntry> mostData = entries.get(4);
        // The row index is split into two bytes. For example, row 300 gives high 1 and low 44.
        byte rowHigh = (byte) (row / 256);
        byte rowLow = (byte) (row % 256);

        // A row with no set bits needs no pixel data. Under 24 set points it is RLE-encoded,
        // otherwise it is index-encoded from all positions.
        if (singlePoint.size() == 0) {
            return buildSimpleInstruction(count, rowHigh, rowLow);
        } else if (singlePoint.size() < 24) {
            return buildRleInstruction(singlePoint, count, leastData.size(), centerData.size(), mostData.size(), rowHigh, rowLow);
        } else {
            return buildIndexInstruction(entries, count, leastData.size(), centerData.size(), mostData.size(), rowHigh, rowLow);
        }
    }

    /**
     * 生成空白的指令
     */
    public static List<Byte> buildSimpleInstruction(int count, byte rowHigh, byte rowLow) {
        // The frame is header, header tail, ip byte, command, length, row high, row low, count,
        // checksum, end, end tail.
        List<Byte> dataGram = new ArrayList<>();
        // head
        dataGram.add(InstructionSetWiFi.FRAME_HEADER);
        dataGram.add(InstructionSetWiFi.FRAME_HEADER_TAIL);
        dataGram.add(InstructionSetWiFi.getInstance().getIpByte());
        dataGram.add(CommandConstants.ROW_BLANK);
        // 0 len
        dataGram.add((byte) 0b00000011);
        // row and count
        dataGram.add(rowHigh);
        dataGram.add(rowLow);
        dataGram.add((byte) count);
        // footer
        dataGram.add((byte) (0b10000111 ^ rowHigh ^ rowLow ^ count ^ InstructionSetWiFi.getInstance().getIpByte()));
        dataGram.add(InstructionSetWiFi.FRAME_END);
        dataGram.add(InstructionSetWiFi.FRAME_END_TAIL);
        return dataGram;
    }

    /**
     * 生成通过rle解析的线段的索引的指令
     */
    public static List<Byte> buildRleInstruction(List<BitEntry> singlePoint, int count, int lowerCount, int middleCount, int upperCount, byte rowHigh, byte rowLow) {
        byte[] rleBytes = PageDataCodec.encodeRle(singlePoint);
        // The length covers the six fixed bytes (row high, row low, three band counts, repeat
        // count) plus the RLE data. It is cast to a byte, so totals above 255 wrap.
        int length = rleBytes.length + 6;
        byte lengthByte = (byte) length;
        byte countByte = (byte) count;
        byte upperCountByte = (byte) upperCount;
        byte middleCountByte = (byte) middleCount;
        byte lowerCountByte = (byte) lowerCount;
        List<Byte> dataGram = new ArrayList<>();
        // head
        dataGram.add(InstructionSetWiFi.FRAME_HEADER);
        dataGram.add(InstructionSetWiFi.FRAME_HEADER_TAIL);
        dataGram.add(InstructionSetWiFi.getInstance().getIpByte());
        dataGram.add(CommandConstants.ROW_RLE);
        // length count
        dataGram.add(lengthByte);
        dataGram.add(rowHigh);
        dataGram.add(rowLow);
        dataGram.add(lowerCountByte);
        dataGram.add(middleCountByte);
        dataGram.add(upperCountByte);
        dataGram.add(countByte);
        // The checksum XORs the command, the length, every payload byte and the ip byte. The frame
        // header and end bytes are left out.
        int sum = (CommandConstants.ROW_RLE ^ lengthByte ^ rowHigh ^ rowLow ^ lowerCountByte ^ middleCountByte ^ upperCountByte ^ countByte ^ InstructionSetWiFi.getInstance().getIpByte());
        // data
        for (byte b : rleBytes) {
            dataGram.add(b);
            sum = sum ^ b;
        }
        //footer
        dataGram.add((byte) sum);
        dataGram.add(InstructionSetWiFi.FRAME_END);
        dataGram.add(InstructionSetWiFi.FRAME_END_TAIL);
        return dataGram;
    }

    /**
     * 生成通过压缩端点成线段的索引的指令
     */
    public static List<Byte> buildIndexInstruction(List<List<BitEntry>> entries, int count, int lowerCount, int middleCount, int upperCount, byte rowHigh, byte rowLow) {
        List<BitEntry> setAll = entries.get(1);
        // Unlike RLE, this encoding is built from every bit position with its 0/255 value, not
        // just the set points.
        byte[] indexBytes = PageDataCodec.encodeIndex(setAll);
        List<Integer> IList = ByteUtil.toUnsignedInts(indexBytes);
        // As in the RLE frame, six fixed bytes plus the data bytes make up the length.
        int length = IList.size() + 6;

        byte lengthByte = (byte) length;
        byte countByte = (byte) count;
        byte upperCountByte = (byte) upperCount;
        byte middleCountByte = (byte) middleCount;
        byte lowerCountByte = (byte) lowerCount;

        int sum = (lengthByte ^ CommandConstants.ROW_INDEX ^ rowHigh ^ rowLow ^ lowerCountByte ^ middleCountByte ^ upperCountByte ^ countByte ^ InstructionSetWiFi.getInstance().getIpByte());

        List<Byte> dataGram = new ArrayList<>();
        // head
        dataGram.add(InstructionSetWiFi.FRAME_HEADER);
        dataGram.add(InstructionSetWiFi.FRAME_HEADER_TAIL);
        dataGram.add(InstructionSetWiFi.getInstance().getIpByte());
        dataGram.add(CommandConstants.ROW_INDEX);
        // length count
        dataGram.add(lengthByte);
        dataGram.add(rowHigh);
        dataGram.add(rowLow);
        dataGram.add(lowerCountByte);
        dataGram.add(middleCountByte);
        dataGram.add(upperCountByte);
        dataGram.add(countByte);
        // data
        for (int i = 0; i < IList.size(); i++) {
            // The byte at index 3 of ByteUtil.int2ByteArray's result is sent and folded into the
            // checksum.
            dataGram.add(ByteUtil.int2ByteArray(IList.get(i))[3]);
            sum = sum ^ (ByteUtil.int2ByteArray(IList.get(i))[3]);
        }
        //footer
        dataGram.add((byte) sum);
        dataGram.add(InstructionSetWiFi.FRAME_END);
        dataGram.add(InstructionSetWiFi.FRAME_END_TAIL);
        return dataGram;
    }


    /**
     * 是否相同行
     *
     * @param rowBytesNum 图片一行所需byte数
     * @param lastRowData 一竖行byte数据
     * @param thisRowData 一竖行byte数据
     */
    public static boolean isSameRow(int rowBytesNum, byte[] lastRowData, byte[] thisRowData) {
        // Only the first rowBytesNum bytes of each array are compared, and the loop stops at the
        // first difference.
        boolean isSame = true;
        for (int i = 0; i < rowBytesNum; i++) {
            if (lastRowData[i] != thisRowData[i]) {
                isSame = false;
                break;
            }
        }
        return isSame;
    }

    /**
     * One bit position of a scanned row, with value 0 for a set bit or 255 for a clear one.
     */
    public static class BitEntry {
        public int position;
        public int value;

        public BitEntry(int i, int v) {
            this.position = i;
            this.value = v;
        }

        public int getValue() {
            return value;
        }

        public int getPosition() {
            return position;
        }

        @Override
        public boolean equals(Object o) {
            // Entries with the same position and value are equal. Any other pair falls back to
            // Object.equals, which is identity.
            if (o instanceof BitEntry) {
                BitEntry t = (BitEntry) o;
                if (t.position == this.position && t.value == this.value) {
                    return true;
                } else {
                    return super.equals(o);
                }
            } else {
                return super.equals(o);
            }
        }

        @Override
        public int hashCode() {
            // The hash mixes position and value with 17 and 31, so entries that are equal get the
            // same hash. For example, position 5, value 0 gives 31 * (31 * 17 + 5) = 16492.
            int RESULT = 17;
            RESULT = 31 * RESULT + this.position;
            RESULT = 31 * RESULT + this.value;
            return RESULT;
        }
    }
}
