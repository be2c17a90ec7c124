/*
 * Parses a firmware image stored as text, where each line holds one byte as two hex characters,
 * and rewrites parameter frames inside it. The constructor scans the file once. The first two
 * lines give a big-endian line offset to the Normal part. That part opens with an "aa55" flag, a
 * little-endian code length and that many code lines. A list of frames follows, each holding a
 * flag, a two-byte length, a two-byte memory address and the data bytes. The frame list and line
 * bounds found by that scan drive the address lookup, the Normal-part checksum and the parameter
 * rewrite, which writes a new temporary file per parameter and re-parses it before the next one.
 * getFlashDataByBuckSize reads any line range straight from a path and groups it into packages.
 * The listener and the Normal offset are static, so each new instance replaces the values every
 * other instance sees.
 */
package cn.quaterix.plugin;

import android.util.Log;

import cn.quaterix.plugin.model._2GenOtaFileParamUnit;
import cn.quaterix.plugin.model._2GenOtaFlashBTDataUnit;
import cn.quaterix.plugin.model._2GenOtaFlashCheckSumInfo;
import cn.quaterix.plugin.model._2GenOtaFlashInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * @Description 2代Flash固件文件解析工具类
 */
public class _2GenOtaFlashFileUtil {

    private static final String TAG = "wk";

    /*
     * RIGHT_NORMAL_START_OFFSET：Normal部分偏移量，由固件前两行（大端）解析得到，
     * Normal部分子Bt结构从该行的下一行开始
     */
    private static long RIGHT_NORMAL_START_OFFSET;

    /**
     * Two consecutive lines, "aa" then "55", form this flag at the head of the Normal part and of
     * each data frame; the buffer is compared only after both lines are appended.
     */
    private static final String SECTION_START_FLAG = "aa55";
    /**
     * Serves as two counts: the number of leading lines that hold the Normal offset, and the
     * number of lines that make up a start flag.
     */
    private static final int FLASH_READ_SKIP_LINES = 2;

    /**
     * 地址数据帧的内存起始地址
     */
    public static final int ADDRESS_START_OFFSET = 17676;

    /**
     * XIP 段长度数据帧的内存起始地址
     */
    private static final int XIP_START_OFFSET = 18555;

    /**
     * Static and overwritten by every constructor call, so all instances and the static helpers
     * report to the listener given last; changeDataFileInfo passes this same listener into each
     * temporary instance it builds.
     */
    private static _2GenOtaFlashFileUtilListener listener;

    // 固件代码数据起始、结束行数（根据flash文件格式规则解析可得）
    private ArrayList<_2GenOtaFlashBTDataUnit> mNormalPartBtDataList; //Normal部分BT数据集合，包含每个BT数据单位的字节数和16进制字符数组
    /**
     * These three are set only when a scan finishes: start is the offset plus one, and end is the
     * offset plus the count of Normal lines read, which is the file's last line.
     */
    private long mNormalPartStartLine; //Normal部分代码起始行数
    private long mNormalPartEndLine;  //Normal部分代码结束行数
    /**
     * Counts every line from the first flag line to the end of the file, including the code lines
     * passed over in one jump, so it equals mNormalPartEndLine minus the offset.
     */
    private long mNormalPartLength; //Normal部分已读取的行数（每行一个字节）

    private String mFilePath = "";//固件文件路径
    /**
     * Absolute line numbers counted from 1: the code block's header starts at offset + 1, its last
     * code line is mNormalCodeSubBtEndLine, frames begin on the next line, and
     * mNormalCodeSubBtDataEndLine is the last line of the last complete frame; zero means not yet
     * found.
     */
    private long mNormalCodeSubBtStartLine = 0; //Normal代码段子Bt结构起始行
    private long mNormalCodeSubBtEndLine = 0; //Normal代码段子Bt结构结束行
    private long mNormalCodeSubBtDataStartLine = 0; //Normal代码段子Bt数据帧结构起始行
    private long mNormalCodeSubBtDataEndLine = 0; //Normal代码段子Bt数据帧结构结束行

    /**
     * @param filePath
     * @brief 构造函数
     */
    public _2GenOtaFlashFileUtil(String filePath, _2GenOtaFlashFileUtilListener listener) {
        // Parsing runs inside the constructor, so the frame list and line bounds are ready once
        // construction returns; a missing file leaves the list null and the instance bounds at
        // zero.
        this.mFilePath = filePath;
        _2GenOtaFlashFileUtil.listener = listener;

        analyzeFlashNormalPart();
        processCallbackShowLog("Normal部分解析结果：" + showNormalPartAnalysisResult(), 0);
    }

    /**
     * Every message reaches the listener when one is set; processType 2 marks an error and is
     * logged at error level, any other value at debug level.
     */
    private static void processCallbackShowLog(String msg, int processType) {
        if (listener != null) {
            listener.onProcess(msg, processType);
        }

        if (processType == 2) {
            Log.e(TAG, msg);
        } else {
            Log.d(TAG, msg);
        }
    }

    /**
     * Looks for a frame loaded at ADDRESS_START_OFFSET that carries exactly 6 bytes, and returns
     * its bytes in reverse order as lowercase hex; with several such frames the last one in file
     * order wins, and with none the info comes back without an address.
     */
    public _2GenOtaFlashInfo getCurFlashInfo() {
        _2GenOtaFlashInfo flashinfo = new _2GenOtaFlashInfo();
        // mNormalPartBtDataList stays null when the file did not exist at construction; no
        // address is set then.
        if (this.mNormalPartBtDataList == null) {
            return flashinfo;
        }
        for (_2GenOtaFlashBTDataUnit dataUnit : this.mNormalPartBtDataList) {
            if (dataUnit.getMemoryStartAddr() == ADDRESS_START_OFFSET && dataUnit.getDataLength() == 6) {
                // Frame data is kept in file order, so bytes 01 02 03 04 05 06 become the string
                // "060504030201"; reverse works in place on the array that getData returns.
                String address = TypeConversion.bytes2HexString(reverse(dataUnit.getData())).toLowerCase(); //先高低位对调
                flashinfo.setAddress(address);
                Log.d(TAG, "所选固件的地址字节长度 = " + dataUnit.getDataLength() + ",地址 = " + address);
            }
        }

        return flashinfo;
    }

    /**
     * @brief 解析Flash固件Normal部分子Bt数据
     */
    private void analyzeFlashNormalPart() {
        // One pass with a line counter and a text buffer: each line read by the loop is appended,
        // the buffer is parsed and cleared whenever a field is complete, and whole runs of code
        // lines are read past without being buffered.
        File flashFile = new File(mFilePath);
        if (!flashFile.exists()) {
            processCallbackShowLog("analyzeFlashNormalPart()-->文件不存在!", 2);
            return;
        }

        processCallbackShowLog("analyzeFlashNormalPart()-->解析Normal部分...", 0);

        // Normal部分代码（含有效内容）起始结束行数初始化
        mNormalPartBtDataList = new ArrayList<>();
        // Reset before the scan so that the zero checks in the loop mean "not found yet".
        this.mNormalCodeSubBtStartLine = 0;
        this.mNormalCodeSubBtEndLine = 0;
        this.mNormalCodeSubBtDataStartLine = 0;
        this.mNormalCodeSubBtDataEndLine = 0;

        FileInputStream fStream = null;
        BufferedReader bfReader = null;

        try {
            fStream = new FileInputStream(flashFile);
            bfReader = new BufferedReader(new InputStreamReader(fStream));

            StringBuilder strSubBtCodeData = new StringBuilder(); // 固件16进制字符串
            long normalPartReadLines = 0;//Normal部分已读取行数
            long readLine = 0;//行号
            long tmpReadNormalCodeSubBtDataLines = 0;//代码结构子Bt数据帧结构 读取行数
            long normalCodeSubBtDataLen = 0;//代码结构子Bt结构数据帧Byte长度
            long normalCodeSubBtDataMemoryStartAddr = 0;//代码结构子Bt数据帧内存起始地址

            String temp;
            while ((temp = bfReader.readLine()) != null) {
                readLine++;
                strSubBtCodeData.append(temp);

                // 前两行：Normal部分偏移量（大端）
                if (readLine == FLASH_READ_SKIP_LINES) {
                    byte[] offsetBytes = TypeConversion.hexString2Bytes(strSubBtCodeData.toString());
                    processCallbackShowLog("analyzeFlashNormalPart()-->固件前2行 = " + strSubBtCodeData.toString(), 0);
                    long normalStartOffset = TypeConversion.bytesToUnSignValueBigEndian(offsetBytes);
                    // Kept in a static field, so it is shared with every other instance and
                    // replaced by each parse.
                    RIGHT_NORMAL_START_OFFSET = normalStartOffset;
                    this.mNormalCodeSubBtStartLine = normalStartOffset + 1;
                    // 跳过不读的行数
                    long skipLines = normalStartOffset - readLine;
                    for (int i = 0; i < skipLines; i++) {
                        bfReader.readLine();
                    }
                    readLine += skipLines;
                    strSubBtCodeData.setLength(0); // 清空缓存
                    normalPartReadLines = 0;
                }

                // 跳过Normal部分之前的行
                if (this.mNormalCodeSubBtStartLine <= 0 || readLine < this.mNormalCodeSubBtStartLine) {
                    continue;
                }

                // 文件结束行
                if (this.mNormalPartEndLine == 0 || readLine < this.mNormalPartEndLine) {
                    normalPartReadLines++;
                    if (normalPartReadLines == FLASH_READ_SKIP_LINES) {
                        // After two Normal lines the buffer must read exactly "aa55"; otherwise
                        // the thrown Exception is caught below, the scan stops with an empty frame
                        // list, and the Normal part bounds are not set.
                        if (!strSubBtCodeData.toString().equals(SECTION_START_FLAG)) {
                            processCallbackShowLog("analyzeFlashNormalPart()-->Normal部分BT代码段：文件开始Flag异常！", 2);
                            throw new Exception("Normal部分BT代码段：文件开始Flag异常");
                        }
                        strSubBtCodeData.setLength(0); // 清空缓存
                    }
                    if (normalPartReadLines > 2) {
                        if (normalPartReadLines == 4) { // 子Bt结构数据Byte长度
                            long normalCodeSubBtLen = TypeConversion.bytesToUnSignValueLittleEndian(TypeConversion.hexString2Bytes(strSubBtCodeData.toString()));
                            // 跳过固件数据行数
                            for (int i = 0; i < normalCodeSubBtLen; i++) {
                                bfReader.readLine();
                            }
                            readLine += normalCodeSubBtLen;
                            // The lines passed over count toward the Normal part as well, which
                            // keeps mNormalPartEndLine equal to the last line of the file.
                            normalPartReadLines += normalCodeSubBtLen;
                            strSubBtCodeData.setLength(0); // 清空缓存
                            this.mNormalCodeSubBtEndLine = readLine;
                            this.mNormalCodeSubBtDataStartLine = readLine + 1;
                            tmpReadNormalCodeSubBtDataLines = 0;
                        }
                        if (normalPartReadLines > 4) {
                            // Frames are parsed only from the first line after the code block, and
                            // only until a header without the flag has set the frame list's end
                            // line.
                            if (readLine >= this.mNormalCodeSubBtDataStartLine && this.mNormalCodeSubBtDataEndLine == 0) {
                                // 行计数+1
                                tmpReadNormalCodeSubBtDataLines++;

                                // 前2行应为开始标识，不匹配则记录数据帧结束行
                                if (tmpReadNormalCodeSubBtDataLines <= FLASH_READ_SKIP_LINES) {
                                    // The buffer is compared with the same-length prefix of the
                                    // flag: "aa" after the first line, "aa55" after the second. A
                                    // header that does not start with the flag ends the frame
                                    // list, and no later line is parsed as a frame. The line
                                    // before that header is kept as
                                    // mNormalCodeSubBtDataEndLine, where
                                    // changeDataParamToFlashFile appends new parameters.
                                    if (!strSubBtCodeData.toString().equals(SECTION_START_FLAG.substring(0, strSubBtCodeData.length()))) {
                                        this.mNormalCodeSubBtDataEndLine = readLine - tmpReadNormalCodeSubBtDataLines;
                                        strSubBtCodeData.setLength(0); // 清空缓存
                                    }
                                    if (tmpReadNormalCodeSubBtDataLines == FLASH_READ_SKIP_LINES) {
                                        strSubBtCodeData.setLength(0); // 清空缓存
                                    }
                                }
                                // 帧长度
                                if (tmpReadNormalCodeSubBtDataLines == 4) {
                                    normalCodeSubBtDataLen = TypeConversion.bytesToUnSignValueLittleEndian(TypeConversion.hexString2Bytes(strSubBtCodeData.toString()));
                                    strSubBtCodeData.setLength(0); // 清空缓存
                                }
                                // 数据帧内存起始地址
                                if (tmpReadNormalCodeSubBtDataLines == 6) {
                                    normalCodeSubBtDataMemoryStartAddr = TypeConversion.bytesToUnSignValueLittleEndian(TypeConversion.hexString2Bytes(strSubBtCodeData.toString()));
                                    strSubBtCodeData.setLength(0); // 清空缓存
                                }
                                // 数据结束
                                if (tmpReadNormalCodeSubBtDataLines == 6 + normalCodeSubBtDataLen) {
                                    byte[] dataUnit = TypeConversion.hexString2Bytes(strSubBtCodeData.toString());
                                    _2GenOtaFlashBTDataUnit flashBTDataUnit = new _2GenOtaFlashBTDataUnit();
                                    flashBTDataUnit.setData(dataUnit);
                                    flashBTDataUnit.setDataLength(normalCodeSubBtDataLen);
                                    flashBTDataUnit.setMemoryStartAddr(normalCodeSubBtDataMemoryStartAddr);
                                    flashBTDataUnit.setEndLine(readLine);
                                    flashBTDataUnit.setStartLine(flashBTDataUnit.getEndLine() - tmpReadNormalCodeSubBtDataLines + 1);
                                    mNormalPartBtDataList.add(flashBTDataUnit);

                                    strSubBtCodeData.setLength(0); // 清空缓存
                                    tmpReadNormalCodeSubBtDataLines = 0;
                                }
                            }
                        }
                    }
                }
            }
            // A frame list that runs to the end of the file ends with its last complete frame.
            if (this.mNormalCodeSubBtDataEndLine == 0) {
                this.mNormalCodeSubBtDataEndLine = readLine - tmpReadNormalCodeSubBtDataLines;
            }
            // Normal lines run from the offset plus one through the last line read, which is the
            // file's last line when the scan ends normally.
            this.mNormalPartLength = normalPartReadLines;
            this.mNormalPartStartLine = RIGHT_NORMAL_START_OFFSET + 1;
            this.mNormalPartEndLine = RIGHT_NORMAL_START_OFFSET + normalPartReadLines;
            fStream.close();
            bfReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // The flag check throws a plain Exception that lands here; bounds set before the throw
            // keep their values and the rest stay zero.
            e.printStackTrace();
        } finally {
            try {
                if (fStream != null) {
                    fStream.close();
                }
                if (bfReader != null) {
                    bfReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @brief 获取Flash固件Normal部分Checksum信息
     */
    public _2GenOtaFlashCheckSumInfo getFlashNormalCheckSumInfo() {
        _2GenOtaFlashCheckSumInfo normalPartInfo = getCheckSumByStartEndLine(this.mNormalPartStartLine - 2, this.mNormalPartEndLine);

        if (normalPartInfo != null) {
            Log.d(TAG, normalPartInfo.toString());
        }
        return normalPartInfo;
    }

    /**
     * @param codeStartLine：代码起始行数
     * @param codeEndLine      ：代码结束行数
     * @brief 根据开始结束行求出的总和
     */
    private _2GenOtaFlashCheckSumInfo getCheckSumByStartEndLine(long codeStartLine, long codeEndLine) {
        // Lines are numbered from 1, and a start after the end gives null.
        if (codeStartLine > codeEndLine) {
            processCallbackShowLog("getCheckSumByStartEndLine()-->codeStartLine > codeEndLine !", 2);
            return null;
        }
        File file = new File(mFilePath);
        if (!file.exists()) {
            processCallbackShowLog("getCheckSumByStartEndLine()-->文件不存在 !", 2);
            return null;
        }

        FileInputStream fStream = null;
        BufferedReader bfReader = null;
        _2GenOtaFlashCheckSumInfo rlt = null;

        // Lines in range are stored under keys 0, 1, 2 and so on in read order, so the sum loop
        // below can visit them by index.
        Map<Integer, String> curNormalDataLines = new HashMap<Integer, String>(); // 需要计算的数据行：起始行—结束行

        long checkSum = 0;
        try {
            int counter = 0; // 需要计算checkSum的key
            fStream = new FileInputStream(file);
            bfReader = new BufferedReader(new InputStreamReader(fStream));
            long readLine = 0;
            StringBuilder readData = new StringBuilder();

            String temp;
            while ((temp = bfReader.readLine()) != null) {
                readLine++;
                readData.append(temp);

                // 跳过不读的行数
                if (readLine == 1) {
                    if (codeStartLine > (readLine + 1)) { //代码起始行数大于分析的行数
                        long skipLines = codeStartLine - (readLine + 1);
                        for (int i = 0; i < skipLines; i++) {
                            bfReader.readLine();
                        }
                        readLine += skipLines;
                    } // codeStartLine < (readLine + 1)无效，则默认在readLine==1的位置读取
                }

                if (readLine >= codeStartLine && readLine <= codeEndLine) { // 计算checkSum：起始行—结束行数据
                    curNormalDataLines.put(counter++, temp);
                }

                // The loop reads one line past the range before stopping, and ends sooner if the
                // file runs out.
                if (readLine > codeEndLine) {
                    break;
                }
            }

            // The total is the sum of DataUtil.makeChecksum over each line in range, accumulated
            // in a long.
            for (int i = 0; i < curNormalDataLines.size(); i++) {
                checkSum += DataUtil.makeChecksum(curNormalDataLines.get(i));
            }

            processCallbackShowLog("getCheckSumByStartEndLine()--> checkSum = " + checkSum, 0);
            // The line count is taken from the arguments, not from how many lines were actually
            // read; on an IOException rlt stays null and null is returned.
            rlt = new _2GenOtaFlashCheckSumInfo(codeStartLine, codeEndLine, codeEndLine - codeStartLine + 1, checkSum);
            fStream.close();
            bfReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fStream != null) {
                    fStream.close();
                }
                if (bfReader != null) {
                    bfReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rlt;
    }

    /**
     * @brief 获取Flash固件数据HexData
     * 根据需要传输的起始行、结束行，并根据 perBuckSize——好几个包组成一个Buck传输、packageSize——一个包的实际最大长度
     * @return 数据集合：Map<包序列，包数据（16进制（2位代表1个字节））>
     */
    public static Map<Integer, String> getFlashDataByBuckSize(String filePath, long codeStartLine, long codeEndLine, int perBuckSize, int packageSize) {
        // Static and independent of any parse: it reads the given path directly and uses none of
        // an instance's frame list or bounds.
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        // Each line is one byte, so a package carries packageSize - 5 lines of data. packageSize
        // must be greater than 5; at exactly 5 the division below throws ArithmeticException,
        // which is not caught here.
        int pack_value_len = packageSize - 5; // 一个包中，除开 TLV 长度
        // When perBuckSize is smaller than one package, for example 100 with packageSize 245, the
        // remainder is 100, each buck has one package, and every package holds 100 bytes.
        int restPackage = perBuckSize % pack_value_len; // 余数
        int restPackageFlag = restPackage > 0 ? 1 : 0; // 是否需要多余一个包
        // A buck is split into full packages plus one shorter package for the remainder.
        // perBuckSize 1000 with packageSize 245 gives 240-byte packages, a remainder of 40, and 5
        // packages per buck: 4 × 240 + 40 = 1000.
        int perBuckPackNum = perBuckSize / pack_value_len + restPackageFlag;
        Log.d(TAG, "perBuckPackNum = " + perBuckPackNum + ",tackSurplus:" + restPackage);

        Map<Integer, String> codeDatas = new HashMap<Integer, String>(); // 数据集合：Map<包序列，包数据（16进制（2位代表1个字节））>
        FileInputStream fStream = null;
        BufferedReader bfReader = null;
        long readLine = 0;

        try {
            fStream = new FileInputStream(file);
            bfReader = new BufferedReader(new InputStreamReader(fStream));

            StringBuilder packData = new StringBuilder(); // 包数据
            int key = 0; // 包序列
            int add2Package = 0;

            String temp;
            while ((temp = bfReader.readLine()) != null) {
                readLine++;

                // 跳过不读的行数
                if (readLine == 1) {
                    // Same jump as in getCheckSumByStartEndLine: after it, the next line read is
                    // codeStartLine.
                    if (codeStartLine > (readLine + 1)) { //代码起始行数大于分析的行数
                        long skipLines = codeStartLine - (readLine + 1);
                        for (int i = 0; i < skipLines; i++) {
                            bfReader.readLine();
                        }
                        readLine += skipLines;
                    } // codeStartLine < (readLine + 1)无效，则默认在readLine==1的位置读取
                }

                if (readLine >= codeStartLine && readLine <= codeEndLine) { //读实际固件数据
                    int curPackageLen;
                    // Package keys run across bucks, so keys perBuckPackNum - 1, 2 ×
                    // perBuckPackNum - 1 and so on carry the remainder; with perBuckSize 1000 and
                    // packageSize 245, keys 4, 9 and 14 are 40 bytes long.
                    if (restPackage != 0 && (key + 1) % perBuckPackNum == 0) { //最后一个包的数据长度不同
                        curPackageLen = restPackage;
                    } else {
                        curPackageLen = pack_value_len;
                    }

                    packData.append(temp);
                    add2Package++;
                    // Each line adds one byte as two hex characters, and a package closes as soon
                    // as it holds curPackageLen lines.
                    if (add2Package >= curPackageLen) {
                        codeDatas.put(key++, packData.toString());
                        packData.setLength(0); // 清空缓存
                        add2Package = 0;
                    }
                }

                if (readLine > codeEndLine) {// 读完关闭行
                    break;
                }
            }

            // 额外不满足一个包的数据则补一个包
            if (add2Package > 0) {
                // A final partial package takes the next key, so the byte total across all
                // packages equals the number of in-range lines the file contains.
                codeDatas.put(key++, packData.toString());
                packData.setLength(0); // 清空缓存
            }

            Log.d(TAG, "packetNum = " + key);
            // This pass only logs the bytes per buck and in total; the returned map is not
            // changed.
            Iterator<Integer> ite = codeDatas.keySet().iterator();
            int checkBuckNum = 0;
            int dataNum = 0;
            while (ite.hasNext()) {
                Integer tmpKey = ite.next();
                checkBuckNum += codeDatas.get(tmpKey).length() / 2;
                // A buck total is logged at each buck's last key and once more at the map's last
                // key.
                if ((tmpKey + 1) % perBuckPackNum == 0) {
                    Log.d(TAG, tmpKey + "：buck = " + checkBuckNum); //从0开始了，所以提前打印（真正是第几个buck）
                    checkBuckNum = 0;
                }
                if ((tmpKey + 1) == codeDatas.size()) {
                    Log.d(TAG, tmpKey + "：buck = " + checkBuckNum); //从0开始了，所以提前打印（真正是第几个buck）
                    checkBuckNum = 0;
                }
                dataNum += codeDatas.get(tmpKey).length() / 2;
            }
            Log.d(TAG, "dataNum = " + dataNum);
            fStream.close();
            bfReader.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fStream != null) {
                    fStream.close();
                }
                if (bfReader != null) {
                    bfReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Keys run from 0 to the package count minus 1. null is returned when the file is missing
        // or cannot be read to the end.
        return codeDatas;
    }

    /**
     * Swaps bytes from both ends toward the middle inside the given array and returns that same
     * array; {1, 2, 3} becomes {3, 2, 1}, with the middle byte left in place.
     */
    private static byte[] reverse(byte[] array) {  //反序
        for (int i = 0; i < array.length / 2; i++) {
            byte temp = array[array.length - 1 - i];
            array[array.length - 1 - i] = array[i];
            array[i] = temp;
        }
        return array;
    }

    /**
     * 更改目前固件文件中对应的固件参数值
     *
     * @param fileUtil  固件文件工具类
     * @param paramList 要更改的固件参数值集合
     * @return 存放修改后固件的文件路径，修改失败时返回null
     */
    public static String changeDataFileInfo(_2GenOtaFlashFileUtil fileUtil, ArrayList<_2GenOtaFileParamUnit> paramList) {
        // Null arguments end the call before any file is read or written.
        if (fileUtil == null || paramList == null) {
            processCallbackShowLog("changeDataFileInfo()-->fileUtil == null || paramList == null!", 2);
            return null;
        }

        processCallbackShowLog("changeDataFileInfo()-->paramList.size() = " + paramList.size(), 0);

        // The output path is CACHE_SAVE_FILE followed by a 16-character MD5 of the source path, so
        // one source path maps to the same output path on every call; with an empty list the
        // source file itself is copied there.
        String storeFilePath = getUniquePath(_2GenOtaFileCons_Chip.CACHE_SAVE_FILE, fileUtil.mFilePath);
        // 每个参数依次修改，结果写入新的临时文件
        String tempFileUtilPath = fileUtil.mFilePath;
        // Each pass starts from the instance built on the previous pass's output, because frame
        // start and end lines shift when a parameter is added or replaced.
        _2GenOtaFlashFileUtil curFileUtil = fileUtil;
        // 临时文件名：当前时间+随机数
        for (_2GenOtaFileParamUnit dataUnit : paramList) {
            // Hashing the current time together with a random double makes a fresh temporary name
            // for each pass.
            String tmpFilePath = getUniquePath(_2GenOtaFileCons_Chip.CACHE_SAVE_TEMP_FILE, new Date().toString() + new Random().nextDouble());
            // A failed pass clears the temporary folder and returns null; the source file is only
            // read, never written.
            if (!changeDataParamToFlashFile(curFileUtil, tmpFilePath, dataUnit)) {
                FileUtil.deleteDirectorySub(_2GenOtaFileCons_Chip.CACHE_SAVE_TEMP_FILE);
                return null;
            }
            // Building the instance parses the new file at once and replaces the shared listener
            // and Normal offset.
            curFileUtil = new _2GenOtaFlashFileUtil(tmpFilePath, listener);
            tempFileUtilPath = tmpFilePath;
        }
        // 将最新文件拷贝过去，删除临时文件夹
        FileUtil.CopySdcardFile(tempFileUtilPath, storeFilePath);
        // After a success, temp files are deleted only once the newest one has been copied.
        FileUtil.deleteDirectorySub(_2GenOtaFileCons_Chip.CACHE_SAVE_TEMP_FILE);

        processCallbackShowLog("changeDataFileInfo(): fileUtil.mFilePath: " + fileUtil.mFilePath + ", storeFilePath: " + storeFilePath, 0);
        return storeFilePath;
    }

    /**
     * 更改目前固件文件中对应的固件参数值
     *
     * @param fileUtil  固件文件工具类
     * @param afterPath 存放修改后的固件文件路径
     * @param dataUnit  要修改的固件参数
     * @return 修改后的文件完整写出时返回true
     */
    private static boolean changeDataParamToFlashFile(_2GenOtaFlashFileUtil fileUtil, String afterPath, _2GenOtaFileParamUnit dataUnit) {
        // One pass from the source to afterPath: a frame with the same length and address has its
        // lines replaced; otherwise the parameter is appended after the last frame, and the XIP
        // length frame is rewritten with its value grown by the parameter's unit length.
        processCallbackShowLog("changeDataParamToSingleCodeFile(): srcPath: " + fileUtil.mFilePath + ", afterPath: " + afterPath, 0);
        long startTime = System.currentTimeMillis();   //获取开始时间
        _2GenOtaFlashBTDataUnit targetDataUnit = null;
        ArrayList<_2GenOtaFlashBTDataUnit> normalPartBtDataList = fileUtil.mNormalPartBtDataList;
        // Searching from the end makes the last matching frame in the file the one that gets
        // replaced.
        for (int index = normalPartBtDataList.size() - 1; index >= 0; index--) { // 从后往前查找
            _2GenOtaFlashBTDataUnit btDataUnit = normalPartBtDataList.get(index);
            if (btDataUnit.getDataLength() == dataUnit.getSize() && btDataUnit.getMemoryStartAddr() == dataUnit.getStartOffset()) {
                targetDataUnit = btDataUnit;
                break;
            }
        }

        // 找出 XIP 段的长度偏移地址
        _2GenOtaFlashBTDataUnit xipDataUnit = null;
        for (int index = 0; index < normalPartBtDataList.size(); index++) {
            _2GenOtaFlashBTDataUnit btDataUnit = normalPartBtDataList.get(index);
            // The XIP frame must exist even when an existing frame is being replaced; without it
            // the pass returns false before the output file is opened.
            if (btDataUnit.getMemoryStartAddr() == XIP_START_OFFSET && btDataUnit.getDataLength() == 3) {
                xipDataUnit = btDataUnit;
                break;
            }
        }
        if (xipDataUnit == null) {
            processCallbackShowLog("changeDataParamToSingleCodeFile(): xipDataUnit == null ", 2);
            return false;
        }

        // 找出固件升级时需要使用的 XIP 段的长度偏移地址
        _2GenOtaFileParamUnit xipOtaVar = null;
        if (targetDataUnit == null) {
            xipOtaVar = new _2GenOtaFileParamUnit(xipDataUnit);
            // The new XIP value is the frame's current little-endian value plus the parameter's
            // unit length; bytes 00 10 00 read as 4096, and a unit length of 12 gives 4108.
            xipOtaVar.setValue(TypeConversion.bytesToUnSignValueLittleEndian(xipDataUnit.getData()) + dataUnit.getUnitLength());
        }

        FileInputStream fStream = null;
        FileOutputStream fos = null;
        BufferedReader bfReader = null;
        BufferedOutputStream bos = null;
        File file = new File(fileUtil.mFilePath);
        if (!file.exists()) {
            processCallbackShowLog("changeDataParamToSingleCodeFile(): 要修改的文件不存在!", 2);
            return false;
        }

        File afterFile = new File(afterPath); // 新创建一个要存放修改之后的数据的文件
        // An existing output file is reused, and opening it with FileOutputStream below truncates
        // it first.
        if (FileUtil.isFileExists(afterFile)) {
            processCallbackShowLog("changeDataParamToSingleCodeFile(): 参数修改后存放的文件" + afterPath + "已存在！", 0);
        } else {
            if (!FileUtil.createOrExistsFile(afterFile)) {
                processCallbackShowLog("changeDataParamToSingleCodeFile(): 参数修改后存放的文件创建失败！", 2);
                return false;
            }
            processCallbackShowLog("changeDataParamToSingleCodeFile(): 参数修改后存放的文件创建成功：" + afterPath, 0);
        }

        try {
            fStream = new FileInputStream(file);
            bfReader = new BufferedReader(new InputStreamReader(fStream));

            fos = new FileOutputStream(afterFile);
            bos = new BufferedOutputStream(fos);
            int lineCounter = 0;
            boolean writeDirectly = true;
            String writeLine;
            while ((writeLine = bfReader.readLine()) != null) {
                lineCounter++;

                // Each line defaults to a straight copy unless a branch below has replaced it or
                // already written it.
                writeDirectly = true;
                if (targetDataUnit == null) { // 文件中没有该参数：新增参数，并修改 XIP 段长度
                    // 将原来的xip数据段，修改为xip新的数据段
                    if (lineCounter == xipDataUnit.getStartLine()) {
                        // The whole old XIP frame, from its flag line to its last data line, is
                        // dropped: the first line is already in hand and the rest are read past,
                        // then the new value array is written one byte per line.
                        writeDirectly = false;
                        long linesNeedToSkip = xipDataUnit.getEndLine() - xipDataUnit.getStartLine();
                        for (int i = 0; i < linesNeedToSkip; i++) {
                            bfReader.readLine();
                        }
                        lineCounter += linesNeedToSkip;
                        // 写数据
                        byte[] array = xipOtaVar.getFileParamUnitValueArray();
                        for (byte b : array) {
                            // Output lines always use lowercase hex and end in CRLF, whatever line
                            // endings the input had.
                            bos.write((TypeConversion.byte2HexString(b).toLowerCase() + "\r\n").getBytes());
                        }
                    }
                    // 在Bt数据帧结构结束行之后写入参数
                    if (lineCounter == fileUtil.mNormalCodeSubBtDataEndLine) {
                        // If the XIP frame is the last frame, its end line is the frame list end
                        // line. That line was already replaced, so it is not written again before
                        // the new parameter.
                        if (writeDirectly) {
                            bos.write((writeLine + "\r\n").getBytes());
                        }
                        writeDirectly = false;
                        // The new parameter's bytes go right after the last complete frame, so any
                        // lines that followed the frame list are copied after them.
                        byte[] array = dataUnit.getFileParamUnitValueArray();
                        for (byte b : array) {
                            bos.write((TypeConversion.byte2HexString(b).toLowerCase() + "\r\n").getBytes());
                        }
                    }
                } else {
                    // 文件中已有该参数：替换原数据
                    if (lineCounter == targetDataUnit.getStartLine()) {
                        // The same block replacement as for the XIP frame, this time with the
                        // parameter's own value array.
                        writeDirectly = false;
                        // 跳过不读的行数
                        long linesNeedToSkip = targetDataUnit.getEndLine() - targetDataUnit.getStartLine();
                        for (int i = 0; i < linesNeedToSkip; i++) {
                            bfReader.readLine();
                        }
                        lineCounter += linesNeedToSkip;
                        // 写数据
                        byte[] array = dataUnit.getFileParamUnitValueArray();
                        for (byte b : array) {
                            bos.write((TypeConversion.byte2HexString(b).toLowerCase() + "\r\n").getBytes());
                        }
                    }
                }
                // 需要赋值原字符串
                if (writeDirectly) {
                    bos.write((writeLine + "\r\n").getBytes());
                }
            }

            // 数据被修改方式
            // 1、修改参数数据
            // 2、修改对应的 XIP 数据段的长度

            // 重新生成文件
            fStream.close();
            bfReader.close();
            bos.flush();
            bos.close();
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A failed read or write returns false, leaving afterFile partly written for the
            // caller to clean up.
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // 必须关闭文件流，否则新文件会为空
            try {
                if (fStream != null) {
                    fStream.close();
                }
                if (bfReader != null) {
                    bfReader.close();
                }
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        long writeEndTime = System.currentTimeMillis(); //获取结束时间
        processCallbackShowLog("changeDataParamToSingleCodeFile(): FileOutputStream执行耗时:" + (writeEndTime - startTime) + " 毫秒", 0);
        return true;
    }

    /**
     * 根据文件路径获取唯一路径名字
     *
     * @param srcFilePath 资源文件路径
     * @return 前缀 + 路径的MD5，解码失败时返回原路径
     */
    private static String getUniquePath(String prefix, String srcFilePath) {
        String uniquePath = "";
        String tailFileName;
        try {
            // Decoding turns percent escapes and plus signs into characters before hashing, so two
            // spellings of one path give the same name; if UTF-8 is unsupported, the undecoded
            // path comes back without the prefix.
            srcFilePath = URLDecoder.decode(srcFilePath, "utf-8");
            srcFilePath.split("/");
            tailFileName = getMD5Str(srcFilePath);
            uniquePath = prefix + tailFileName;

            Log.d(TAG, "getUniquePath(return): " + uniquePath);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            uniquePath = srcFilePath;
        }

        return uniquePath;
    }

    /**
     * 根据字符串获取MD5
     *
     * @return MD5中间16位，大写
     */
    private static String getMD5Str(String str) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();

            messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            // A missing MD5 algorithm ends the whole process instead of returning.
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is unsupported, update is skipped and the digest covers no input.
            e.printStackTrace();
        }

        byte[] byteArray = messageDigest.digest();

        StringBuffer md5StrBuff = new StringBuffer();

        // Each byte becomes two hex digits, zero-padded, giving 32 characters; characters 8 to 23
        // are kept and uppercased, so the result has 16 characters.
        for (int i = 0; i < byteArray.length; i++) {
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            } else {
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        }

        return md5StrBuff.substring(8, 24).toUpperCase();
    }


    /**
     * Text summary of the path and the Normal line bounds; both bounds read zero until a scan has
     * completed.
     */
    public String showNormalLineInfo() {
        return "FlashFileUtil{" +
                "mFilePath='" + mFilePath +
                "\nmNormalPartStartLine=" + mNormalPartStartLine +
                ", mNormalPartEndLine=" + mNormalPartEndLine +
                '}';
    }

    /**
     * Feeds the constructor's log line and prints a marker instead of the list size when the file
     * did not exist.
     */
    private String showNormalPartAnalysisResult() {
        return "FlashFileUtil{" +
                "mFilePath='" + mFilePath + '\'' +
                "\nRIGHT_NORMAL_START_OFFSET=" + RIGHT_NORMAL_START_OFFSET +
                "\nmNormalPartStartLine=" + mNormalPartStartLine +
                "\nmNormalPartEndLine=" + mNormalPartEndLine +
                "\nmNormalPartLength=" + mNormalPartLength +
                "\nmNormalCodeSubBtStartLine=" + mNormalCodeSubBtStartLine +
                "\nmNormalCodeSubBtEndLine=" + mNormalCodeSubBtEndLine +
                "\nmNormalCodeSubBtDataStartLine=" + mNormalCodeSubBtDataStartLine +
                "\nmNormalCodeSubBtDataEndLine=" + mNormalCodeSubBtDataEndLine +
                "\nmNormalPartBtDataList.size() =" + (this.mNormalPartBtDataList == null ? "mNormalPartBtDataList == null" : this.mNormalPartBtDataList.size()) +
                '}';

    }

    private void showNormalPartBtDataListDetail() {
        for (int i = 0; i < mNormalPartBtDataList.size(); i++) {
            Log.d(TAG, "dataUnit.toString() = " + mNormalPartBtDataList.get(i).toString());
        }
    }

    /**
     * 以字节为单位读取文件，只读取前10个字节。
     */
    @Deprecated
    public static byte[] readFile(String file) {
        // Fills at most 10 bytes from the start of the file; a shorter file leaves the rest as
        // zero, and an IOException gives null.
        File f = new File(file);
        byte data[] = new byte[10];
        try {
            System.out.println("以字节为单位读取文件内容，一次读一个字节：");
            // 一次读一个字节
            InputStream is = new FileInputStream(f);
            int tempbyte;
            int i = 0;
            while ((tempbyte = is.read()) != -1) {
                i++;
                // The counter runs one ahead, so reading stops once an eleventh byte has been
                // read, and that byte is not stored.
                if (i > data.length) {
                    break;
                }
                data[i - 1] = (byte) tempbyte;
            }
            is.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
