/*
 * Drives a Bluetooth firmware update as a uni-app module in which the JavaScript side does the
 * actual radio I/O. The plugin builds request packets and hands them out through the stored
 * callback. The script feeds device notifications back through receiveMsg, and reports MTU changes
 * and finished writes through setMTUSuccess and sendSuccess. initOtaFile starts a fixed chain:
 * protocol version, then bucket size and packet length, an optional MTU change, splitting the .bin
 * file into packets, the start request, the data packets, and an end request checked against the
 * local length and checksum. The status field records which reply is awaited, and a 10 second
 * timer covers replies that never come. Each result reaches the script as JSON whose resultCode is
 * 100 (send and wait), 104 (send without reply), 101 (set MTU), 105 (progress), 102 (success), 103
 * (failure or denied permission) or 404 (error text).
 */
package cn.quaterix.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.quaterix.plugin.model._2GenOtaFileParamUnit;
import cn.quaterix.plugin.model._2GenOtaFlashCheckSumInfo;

import com.alibaba.fastjson.JSONObject;
import com.phy.otalib.PhyCore;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holds the state of one update at a time; calling initOtaFile again overwrites the shared fields
 * below.
 */
public class OTA3121ProPlugin extends UniModule {

    /**
     * Requested as one batch under REQUEST_CODE; onRequestPermissionsResult reports each one that
     * is denied.
     */
    private static String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.BLUETOOTH","android.permission.BLUETOOTH_ADMIN",
            "android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.WAKE_LOCK"};

    private PhyCore phyCore;

    /**
     * Latest callback from initOtaFile or requestPermission; every message goes through it with
     * invokeAndKeepAlive, so it can fire many times.
     */
    private UniJSCallback callback;
    /**
     * Used only on the deviceType 1 path to read checksum info; built with a listener that drops
     * its messages.
     */
    private _2GenOtaFlashFileUtil flashFileUtil;
    /**
     * Set in step 262 for deviceType 1 and read again in step 261 for the end request's length and
     * checksum.
     */
    private _2GenOtaFlashCheckSumInfo flashCheckSumInfo;
    /**
     * Path of the chosen .bin file, kept from initOtaFile for the packet split in step 262.
     */
    private String modifyPath = "";

    /**
     * Selects the parser: 1 uses the line-based flash data map, 2 the binary data source; with its
     * initial value 2, the binary path runs.
     */
    private int deviceType = 2;

    private int packetMaxLen;
    /**
     * Both come from the device's bucket size reply in step 514; step 260 uses buckSize and
     * packetMaxLen - 5 to count packets per bucket.
     */
    private int buckSize;

    /**
     * Packets and totals for deviceType 2, built in step 262 and read for each packet and for the
     * end request.
     */
    private BinFlashDataSource binFlashDataSource;

    private Map<Integer, String> dataMap;
    /**
     * Index of the packet being sent, from 0; reset when the start reply is accepted and advanced
     * by steps 263 and 521.
     */
    private int curPacketId;
    /**
     * Packet count: the loop ends when curPacketId reaches it, and progress is curPacketId * 100 /
     * dataMapSize.
     */
    private int dataMapSize = 0;

    /**
     * Local total and checksum, sent in the end request and compared with the device's echo in
     * step 528.
     */
    private long dataTotalLength = 0;
    private long dataCheckSum = 0;

    /**
     * Mode sent in the start request, which the start reply must echo; step 259 sets it to "00".
     */
    private String startUpdateFlashMode;
    private String endUpdateFlashMode;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * module; used only for the reply timeout.
     */
    private Handler mHandler = new Handler();

    /**
     * Step marker: 255 is idle; 16, 32, 48, 80 and 96 wait for replies "10", "11", "15", "17" and
     * "18". Each value is raised by one when its reply arrives, so a repeated reply falls through.
     * 64 marks a packet sent without a reply.
     */
    private int status;

    final int REQUEST_CODE = 11111;

    /**
     * Posted 10 seconds after each send that expects a reply, and removed in receiveMsg when the
     * matching reply comes. While a data packet waits, it resends that packet once with
     * isResendCmd true, which arms no new timer; in any other state it reports an error.
     */
    private Runnable replyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(status == 80){       //  等待数据写请求回复超时，重发当前包一次
                String packetStr = getDataStrFromDataMap();
                if(null == packetStr){
                    returnMessage("DATA_WRITE_REQUEST回复超时，重新 取数据 失败！");
                } else {
                    byte[] curSendReqDataPack =
                            _2GenOtaDataInteraction.reqOtaDataWrite(curPacketId, packetStr);
                    sendMsgToDevice(curSendReqDataPack, true);
                }
            } else {
                returnMessage("数据通讯异常-等待回复超时!");
            }
        }
    };

    @UniJSMethod(uiThread = false)
    public void initOtaFile(JSONObject options,UniJSCallback callback) {
        Log.e("wk",options.toString());
        // Stored before any check, so the rejection message below reaches this caller.
        this.callback= callback;
        String filePath = options.getString("filePath");
        if(!filePath.endsWith(".bin")){
            returnMessage("请选择正确的OTA升级文件");
            return;
        }
        String numStr = getRandomAddress();
        FileUtil.createOrExistsDir(_2GenOtaFileCons_Chip.getBaseCacheDir());
        FileUtil.createOrExistsDir(_2GenOtaFileCons_Chip.CACHE_SAVE_FILE);
        FileUtil.createOrExistsDir(_2GenOtaFileCons_Chip.CACHE_SAVE_TEMP_FILE);
        ArrayList<_2GenOtaFileParamUnit> list = new ArrayList<>();
        if(!TextUtils.isEmpty(numStr)) {
            _2GenOtaFileParamUnit param = new _2GenOtaFileParamUnit();
            param.setStartOffset(_2GenOtaFlashFileUtil.ADDRESS_START_OFFSET);
            byte[] value = TypeConversion.hexString2Bytes(numStr);
            // Reverses byte order, for example "a1b2c3" becomes bytes c3 b2 a1.
            byte[] revertToFile = new byte[value.length];
            for (int i = 0; i < value.length; i++) {
                revertToFile[i] = value[value.length - 1 - i];
            }
            param.setValue(revertToFile);
            list.add(param);
        }
        modifyPath = filePath;
        status = 255;
        flashFileUtil = null;
        // Replaced on every call, so each file gets a fresh parser.
        flashFileUtil = new _2GenOtaFlashFileUtil(filePath, (msg, processType) -> {

        });
        // Step 257 sends the protocol version request and arms the reply timer.
        sendHandlerMessage(257);
    }

    /**
     * 设置MTU成功
     */
    @UniJSMethod(uiThread = false)
    public void setMTUSuccess() {
        // Called by the script once the MTU asked for with resultCode 101 is set; goes on to the
        // packet split and start request.
        sendHandlerMessage(262);
    }

    /**
     * 发送成功
     */
    @UniJSMethod(uiThread = false)
    public void sendSuccess() {
        // Called by the script after writing a resultCode 104 packet; such packets get no device
        // reply, so step 263 advances to the next packet.
        sendHandlerMessage(263);

    }

    @UniJSMethod(uiThread = false)
    public void receiveMsg(JSONObject options,UniJSCallback callback) {
        String data = options.getString("data");
        String[] charArr = data.split(",");
        byte[] resData = new byte[charArr.length];
        for(int i = 0 ;i < charArr.length;i++){
            // Values are parsed as decimal, and those above 127 wrap when cast to byte: "171,0,16"
            // becomes ab 00 10, giving head "ab" and command "10".
            resData[i] = (byte) Integer.parseInt(charArr[i]);
        }
        //收到的字节数组转换成16进制的字符串
        String resString = TypeConversion.bytes2HexString(resData).toLowerCase();
        // Head is the first byte and the command the third, as hex; data needs at least three
        // bytes or substring throws.
        String head = resString.substring(0, 2);
        String cmd = resString.substring(4, 6);
        Log.e("wk",data+"=="+cmd);
        // Notifications whose head is not 0xab are ignored without any message.
        if(TextUtils.equals(head, "ab")) {
            // Each case acts only when status shows its reply is awaited. It then raises status,
            // cancels the timer and passes the parsed result to its handler step, so a late or
            // repeated reply changes nothing.
            switch (cmd) {
                case "10":// 响应协议版本号
                    if(status == 16){
                        status = 17;
                        mHandler.removeCallbacks(replyTimeoutRunnable);
                        ResResult resResult = _2GenOtaDataInteraction.judgeResProtocolVersion(resData);
                        if(null != resResult) {
                            sendHandlerMessage(513, resResult);
                        } else {
                            returnMessage("获取协议版本号失败");
                        }
                    }
                    break;
                case "11":// 响应存储空间大小 BuckSize
                    if(status == 32){
                        status = 33;
                        mHandler.removeCallbacks(replyTimeoutRunnable);
                        ResResult resResult = _2GenOtaDataInteraction.judgeResBuckSize(resData);
                        if(null != resResult) {
                            sendHandlerMessage(514, resResult);
                        } else {
                            returnMessage("获取BuckSize、packetMaxLen失败");
                        }
                    }
                    break;
                case "15":// 响应开始升级请求
                    if(status == 48){
                        status = 49;
                        mHandler.removeCallbacks(replyTimeoutRunnable);
                        ResResult resResult = _2GenOtaDataInteraction.judgeResOtaStart(resData);
                        if(null != resResult) {
                            sendHandlerMessage(520, resResult);
                        } else {
                            returnMessage("开始升级请求失败");
                        }
                    }
                    break;
                case "17":// 响应数据写请求
                    if(status == 80){
                        status = 81;
                        mHandler.removeCallbacks(replyTimeoutRunnable);
                        ResResult resResult = _2GenOtaDataInteraction.judgeResOtaDataWrite(resData);
                        if(null != resResult) {
                            sendHandlerMessage(521, resResult);
                        }else {
                            returnMessage("升级数据确认失败");
                        }
                    }
                    break;
                case "18":// 响应结束升级请求
                    if(status == 96){
                        status = 97;
                        mHandler.removeCallbacks(replyTimeoutRunnable);
                        ResResult resResult = _2GenOtaDataInteraction.judgeResOtaEnd(resData);
                        if(null != resResult) {
                            sendHandlerMessage(528, resResult);
                        }else {
                            returnMessage("结束升级请求失败");
                        }
                    }
                    break;
                // Any other command with an 0xab head is reported as an error; status and the
                // timer are left as they are.
                default://非协议数据
                    returnMessage("数据通讯异常-接收到非协议数据包!");
                    break;
            }
        }
    }
    @UniJSMethod(uiThread = true)
    public void requestPermission(JSONObject options,UniJSCallback callback) {
        this.callback = callback;
        if(mUniSDKInstance.getContext() != null) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionControler.requestPermissions(activity, permissions, REQUEST_CODE);
        }
    }


    private void sendHandlerMessage(int what){
        sendHandlerMessage(what,null);
    }

    /**
     * Runs one step named by what: 0 and 257 to 263 prepare or send requests, and 513 to 528
     * handle parsed replies. Steps call each other directly on the current thread rather than
     * posting to mHandler, so a chain such as MTU done through to the start request runs inside
     * one call.
     */
    private void sendHandlerMessage(int what, ResResult result){
        switch (what) {
            // Resets to idle and restarts from the protocol version request.
            case 0:
                status = 255;
                sendHandlerMessage(257);
                break;
            case 257:
                // 请求协议版本号
                status = 16;
                byte[] protocolVersion = _2GenOtaDataInteraction.reqProtocolVersion();
                sendMsgToDevice(protocolVersion, false);
                break;
            case 258:
                // 请求存储空间大小 buckSize
                status = 32;
                byte[] buckSizeReq = _2GenOtaDataInteraction.reqBuckSize();
                sendMsgToDevice(buckSizeReq, false);
                break;
            case 259:
                // 发送开始升级请求
                status = 48;
                startUpdateFlashMode = "00";
                byte[] curStartOtaPack = _2GenOtaDataInteraction.reqOtaStart(startUpdateFlashMode);
                sendMsgToDevice(curStartOtaPack, false);
                break;
            case 262: {
                // MTU设置完毕之后解析升级固件并分包
                if (deviceType == 1) {
                    flashCheckSumInfo = flashFileUtil.getFlashNormalCheckSumInfo();
                    if (null == flashCheckSumInfo) {
                        returnMessage("升级固件解析失败！");
                        return;
                    }
                    dataMap = _2GenOtaFlashFileUtil.getFlashDataByBuckSize(modifyPath,
                            flashCheckSumInfo.getStartLine(), flashCheckSumInfo.getEndLine(),
                            buckSize, packetMaxLen);
                    if (null == dataMap || dataMap.size() == 0) {
                        returnMessage("获取升级数据为空==OTA_TYPE_ROPE_SKIPPING");
                        return;
                    }
                    dataMapSize = dataMap.size();
                } else if (deviceType == 2) {
                    // Splits the .bin file into packets by buckSize and packetMaxLen, and reports
                    // the path and both sizes when no source comes back.
                    binFlashDataSource = _2GenOtaBinFlashFileUtil.getDataByBuckSize(modifyPath,
                            buckSize, packetMaxLen);
                    if (null == binFlashDataSource) {
                        returnMessage("获取升级数据为空=="
                                + modifyPath + "==" + buckSize + "=="
                                + packetMaxLen);
                        return;
                    }
                    dataMapSize = binFlashDataSource.getPacketDataMap().size();
                }
                Log.e("wk", "升级开始请求===" + dataMapSize);
                sendHandlerMessage(259);
                break;
            }
            case 263:
                //数据上一包发送成功
                // index+1，准备发送下一次数据
                curPacketId = curPacketId + 1;
                int successProgress = (curPacketId * 100 / dataMapSize);
                callback.invokeAndKeepAlive(new JSONObject(){{
                    put("resultCode",105);
                    put("resultMsg","");
                    put("resultData", successProgress);
                }});
                // 继续发送下一包数据
                sendHandlerMessage(260);
                break;
            case 520:
                //升级开始请求回复
                if(result.isSuccessful()
                        && TextUtils.equals(result.getUpdateFlashMode(), startUpdateFlashMode)){
                    curPacketId = 0;
                    sendHandlerMessage(260);
                } else {
                    returnMessage("升级开始请求失败："
                            + result.showStartResult());
                }
                break;
            case 521://升级包数据确认
                if(result.isSuccessful()){
                    // Gives the same value step 263 would give after its increment: with 200
                    // packets and index 16 acknowledged, 17 * 100 / 200 = 8.
                    int progress = ((curPacketId + 1) * 100 / dataMapSize);
                    callback.invokeAndKeepAlive(new JSONObject(){{
                        put("resultCode",105);
                        put("resultMsg","");
                        put("resultData", progress);
                    }});
                    curPacketId = curPacketId + 1;
                    // After the last packet the end request follows; otherwise the next packet is
                    // sent without waiting for sendSuccess.
                    if (curPacketId >= dataMapSize) {
                        sendHandlerMessage(261);
                    } else {
                        sendHandlerMessage(260);
                    }
                } else {
                    returnMessage("发送升级数据REQ 失败："
                            + result.toString());
                }
                break;
            case 261:
                    //数据所有包组发送完成，发送结束升级请求
                status = 96;

                endUpdateFlashMode = startUpdateFlashMode;
                // Takes the total length and checksum from whichever parser ran, so step 528 can
                // compare them with the device's reply.
                if (deviceType == 1){
                    if (null != flashCheckSumInfo) {
                        dataTotalLength = flashCheckSumInfo.getDataLength();
                        dataCheckSum = flashCheckSumInfo.getCheckSum();

                    } else {
                        returnMessage("升级异常--END " +
                                "本地固件 checkSum获取失败");
                        return ;
                    }
                } else if(deviceType == 2){
                    if (null != binFlashDataSource){
                        dataTotalLength = binFlashDataSource.getDataTotalLength();
                        dataCheckSum = binFlashDataSource.getDataCheckSum();
                    }  else {
                        returnMessage("升级异常--END " +
                                "本地固件 binFlashDataSource获取失败");
                        return ;
                    }
                }
                String lengthStr = TypeConversion.longToHexString(dataTotalLength, 4);
                String checkSumStr = TypeConversion.longToHexString(dataCheckSum, 4);
                byte[] curEndOtaPack = _2GenOtaDataInteraction.reqOtaEnd(endUpdateFlashMode,lengthStr , checkSumStr);
                sendMsgToDevice(curEndOtaPack, false);
                break;
            case 528:
                //结束升级请求回复
                if(result.isSuccessful()){
                    String otaMode = result.getUpdateFlashMode();
                    // Success needs all four: the mode is echoed, the mode is "00", and the
                    // device's length and checksum equal the local ones; any mismatch reports 103.
                    if(TextUtils.equals(endUpdateFlashMode, otaMode) &&
                            TextUtils.equals(endUpdateFlashMode, "00") &&
                            dataTotalLength ==  result.getUpgradeFlashLength() &&
                            dataCheckSum ==  result.getUpgradeFlashCheckSum()) {
                        // 此处之前转换的结果与设备返回的结果进行校验
                        //更新成功
                        callback.invokeAndKeepAlive(new JSONObject() {{
                            put("resultCode",102);
                            put("resultMsg","升级成功");
                            put("resultData","");
                        }});
                    } else {
                        callback.invokeAndKeepAlive(new JSONObject() {{
                            put("resultCode",103);
                            put("resultMsg","升级失败");
                            put("resultData","");
                        }});
                    }
                } else {
                    callback.invokeAndKeepAlive(new JSONObject() {{
                        put("resultCode",103);
                        put("resultMsg","升级失败");
                        put("resultData","");
                    }});
                }
                // Back to idle whatever the outcome, so later replies are ignored until a new
                // update starts.
                status = 255;
                break;
            case 513:
                if(result.isSuccessful()){
                    result.getProtocolVerCode();
                    // A successful version reply moves on to the bucket size request.
                    sendHandlerMessage(258);
                } else {
                    returnMessage("获取协议版本号失败："
                            + result.showProtocolVersionResult());
                }
                break;
            case 514:
                if(result.isSuccessful()){
                    // Stores the sizes used for packet splitting and for the acknowledgement
                    // cadence. Above 20, the script is asked to set the MTU and must call
                    // setMTUSuccess to continue; otherwise the split runs at once.
                    buckSize = result.getBuckSize();
                    packetMaxLen = result.getPacketMaxLen();
                    if(packetMaxLen > 20) {
                        //修改手机MTU
                        setMTU(packetMaxLen);
                    } else {
                        sendHandlerMessage(262);
                    }
                } else {
                    returnMessage("获取buckSize、packetMaxLen失败: "
                            + result.showBuckSizeResult());
                }
                break;
            case 260:
                //每个buck的最后一包及整个文件的最后一包需要设备回复，其余包无回复
                if(((curPacketId + 1) % (buckSize / (packetMaxLen - 5)
                        + (buckSize % (packetMaxLen - 5) > 0 ? 1 : 0))) == 0
                        || (curPacketId + 1) == dataMapSize) {
                    // The timer armed by sendMsgToDevice is cancelled when the "17" reply arrives.
                    // If it fires first, replyTimeoutRunnable resends this packet.
                    status = 80;
                    //开启定时器
                    String packetStr = getDataStrFromDataMap();
                    if(null == packetStr){
                        returnMessage("DATA_WRITE_REQUEST 取数据 失败！");
                        return;
                    }
                    Log.e("wk", "有回复的curPacketId==" + curPacketId);
                    byte[] curSendReqDataPack =
                            _2GenOtaDataInteraction.reqOtaDataWrite(curPacketId, packetStr);
                    sendMsgToDevice(curSendReqDataPack, false);
                } else {
                    // Packets without an acknowledgement use the cmd form, go out as resultCode
                    // 104 with no timer, and wait for sendSuccess.
                    status = 64;
                    String packetStr = getDataStrFromDataMap();
                    if(null == packetStr){
                        returnMessage("DATA_WRITE_REQUEST 取数据 失败！");
                        return;
                    }
                    Log.e("wk", "无回复的curPacketId==" + curPacketId);
                    byte[] curSendReqDataPack =
                            _2GenOtaDataInteraction.cmdOtaDataWrite(curPacketId, packetStr);
                    callback.invokeAndKeepAlive(new JSONObject(){{
                        put("resultCode",104);
                        put("resultMsg","");
                        put("resultData", curSendReqDataPack);
                    }});
                }
                break;
        }
    }

    private void setMTU(int mtu) {
        // Asks the script to set the MTU to packetMaxLen; the flow resumes only when setMTUSuccess
        // is called.
        callback.invokeAndKeepAlive(new JSONObject() {{
            put("resultCode",101);
            put("resultMsg","");
            put("resultData", mtu);
        }});
    }

    private void sendMsgToDevice(byte[] data, boolean isResendCmd){
        // Emits the packet as resultCode 100 for the script to write. First sends arm the 10
        // second reply timer; resends from the timeout do not.
        callback.invokeAndKeepAlive(new JSONObject() {{
            put("resultCode",100);
            put("resultMsg","");
            put("resultData", data);
        }});
        if(!isResendCmd){       //  reSend不开启定时器
            mHandler.postDelayed(replyTimeoutRunnable, 10000);
        }
    }

    /**
     * Returns the current packet as a hex string from the source the device type uses, or null
     * when that source has not been built.
     */
    private String getDataStrFromDataMap() {
        String str = null;
        if (deviceType == 1){
            if(null != dataMap){
                str = dataMap.get(curPacketId);     //获取需要发送的数据
            }
        } else if (deviceType == 2){
            if(null != binFlashDataSource){
                str = TypeConversion.bytes2HexString(binFlashDataSource.getPacketDataMap().get(curPacketId));     //获取需要发送的数据
            }
        }
        return str;
    }

    private String getRandomAddress() {
        // Joins the hex strings from GenerateRandomUtil into one string for initOtaFile.
        String[] randomHexArr = GenerateRandomUtil.getRandomHexArrByInput( 6);
        StringBuilder randomAddressSB = new StringBuilder();
        for(int i = 0; i < randomHexArr.length; i++){
            randomAddressSB.append(randomHexArr[i]);
        }
        return randomAddressSB.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Sends one 103 message for each denied permission, through the callback stored by
        // requestPermission.
        if (requestCode == REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    callback.invokeAndKeepAlive(new JSONObject() {{
                        put("resultCode",103);
                        put("resultMsg","权限被拒绝，请授权");
                        put("resultData","");
                    }});
                }
            }
        }
        // Passes the result on to UniModule after reporting.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void returnMessage(String msg) {
        // Reports an error as resultCode 404 with the text; it does not change status or cancel a
        // pending timer.
        callback.invokeAndKeepAlive(new JSONObject() {{
            put("resultCode",404);
            put("resultMsg",msg);
            put("resultData","");
        }});
    }

}
