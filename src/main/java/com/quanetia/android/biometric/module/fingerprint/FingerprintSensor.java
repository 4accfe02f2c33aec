/*
 * Drives a fingerprint sensor over a USB or serial transport by exchanging command packets. Most
 * operations fill the shared request packet mInData; controlDevice packs and sends it, and
 * readData gathers a 13-byte header plus body into mTempBuffer, which is unpacked into mOutData.
 * Reply flags become status codes: 0, STATUS_NO_DATA, STATUS_NO_REP, or -21000 minus the flag.
 * Image capture reads extended packets one at a time through readDataExt and acknowledges each
 * with responseDataExt. Public operations hold deviceLock because they all share the same buffers
 * and packet objects, and the packet helpers take no lock themselves.
 */
package com.quanetia.android.biometric.module.fingerprint;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintData;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintDataExt;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintImage;

import java.util.HashMap;
import java.util.Map;

public class FingerprintSensor extends BiometricDevice implements FingerprintInterface {
    /**
     * controlDevice returns this when the matching reply carries flag 99, 109 or 105, and
     * readCMDData returns it for 99 or 109; retrieveLastImage and acquireTemplate then return 0.
     */
    private static final int STATUS_NO_DATA = 1;
    /**
     * Returned by controlDevice and readCMDData when readData received no bytes within the
     * timeout.
     */
    private static final int STATUS_NO_REP = 2;
    private static final String gVersion = "2.0.27\t20180130";
    /**
     * Joined with the device index to form the listener map key, so device 0 uses
     * "key.capture.listener.0".
     */
    public static final String KEY_CAPTURE_LISTENER_PREFIX = "key.capture.listener.";
    /**
     * Set by open when option -86 reads 63 or 15; while it is true, open skips its two option
     * writes for other modules.
     */
    private boolean mbNIDFPModule = false;
    /**
     * Becomes true only after close has both closed and freed the transport, and false only at the
     * end of a fully successful open.
     */
    private boolean mbClose = false;
    /**
     * Starts at 100, and setCaptureInterval rejects anything lower, so the value never falls below
     * 100.
     */
    private int mCaptureInterval = 100;
    private FingerprintImage mImgInfo = null;
    /**
     * Only open and close write this field, and both set it to 0.
     */
    private int mExceptStatus = 0;
    /**
     * Only acquireTemplate writes this field, and only after a reply with data; a no-data,
     * no-reply or failed call keeps the previous length.
     */
    private int lastTempLen = 0; // 上次采集的指纹模板数据长度
    /**
     * Holds each raw transport read, and also the packed request in controlDevice; readData never
     * asks for more than its 16384 bytes in one read.
     */
    private byte[] mTransferBuffer = new byte[16384];
    /**
     * Receives every assembled reply from readData, and is also reused for packed commands, image
     * headers, upgrade chunks and discarded templates, so its contents hold only until the next
     * exchange.
     */
    private byte[] mTempBuffer = new byte[131072];
    private byte[] mInExtBuffer = new byte[131072];
    private byte[] mOutExtBuffer = new byte[131072];
    /**
     * Field initializers run top to bottom, so mInBuffer and mOutBuffer exist before the
     * FingerprintData objects below wrap them.
     */
    private byte[] mInBuffer = new byte[16384];
    private byte[] mOutBuffer = new byte[16384];
    /**
     * Request packet reused by every command; each operation calls init() first so that a flag,
     * param or buffer from the previous command is not sent again.
     */
    private FingerprintData mInData = new FingerprintData(this.mInBuffer);
    /**
     * Reply packet; callers read the flag, param and buffer from it after controlDevice or
     * readCMDData returns.
     */
    private FingerprintData mOutData = new FingerprintData(this.mOutBuffer);
    /** readData parses each reply header here, leaving the request and response packets alone. */
    private FingerprintData mHeadData = new FingerprintData(new byte[0]);
    /**
     * Acknowledgement packet that readDataExt sends back after each extended read.
     */
    private FingerprintDataExt mInExtData = new FingerprintDataExt(this.mInExtBuffer);
    /**
     * Receives extended packets during image retrieval, where the first packet is an image header
     * and the later ones are pixel chunks.
     */
    private FingerprintDataExt mOutExtData = new FingerprintDataExt(this.mOutExtBuffer);
    /**
     * Start, stop and mode changes check only that the map holds at least one entry, not that this
     * device index has a listener.
     */
    private Map<String, FingerprintCaptureListener> fingerprintCaptureListenerList = new HashMap<String, FingerprintCaptureListener>();
    /**
     * enrollByScan calls this with a 1-based count for each intermediate capture reply.
     */
    private NIDFPModuleListener mNIDModuleListener = null;

    /**
     * transportDevice and deviceLock, which every method here uses, are inherited rather than
     * declared in this class.
     */
    public FingerprintSensor(Context context, TransportType type, Map<String, Object> configurationMap) {
        super(context, type, configurationMap);
    }

    /**
     * Returns the map object itself, so any change the caller makes affects which listeners this
     * sensor sees.
     */
    public Map<String, FingerprintCaptureListener> getFingerprintCaptureListenerList() {
        return this.fingerprintCaptureListenerList;
    }

    /**
     * Reads option 110, the same value open logs as the firmware version. It returns -1 if the
     * query throws, -2 if the value is 0 and 1 otherwise, so a reply of 0 gives -2.
     */
    public int getDeviceStatus(int nDevIndex) {
        synchronized (deviceLock) {
            int[] nFirmwareVer = new int[1];
            try {
                getSysOption_imp(nDevIndex, (byte) 110, nFirmwareVer);
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
                return -1;
            }
            if (0 == nFirmwareVer[0]) {
                return -2;
            }
            return 1;
        }
    }

    public int getExceptStatus() {
        return this.mExceptStatus;
    }

    /**
     * Values below 100 are ignored, so a call with 50 keeps the current interval.
     */
    public void setCaptureInterval(int nInterval) {
        if (nInterval < 100) {
            return;
        }
        this.mCaptureInterval = nInterval;
    }

    public int getCaptureInterval() {
        return this.mCaptureInterval;
    }

    public boolean isClosed() {
        return this.mbClose;
    }

    @Override
    public void setNIDFPModuleListener(NIDFPModuleListener mListener) {
        this.mNIDModuleListener = mListener;
    }

    @Override
    public int getLastTempLen() {
        return this.lastTempLen;
    }

    /**
     * Sets option 165 to 49, then sends command -104 with a 2000 ms reply timeout. Failures are
     * only printed, and the status code from controlDevice is not checked.
     */
    @Override
    public void sleep(int nDevIndex) {
        synchronized (deviceLock) {
            try {
                setSysOption_imp(nDevIndex, (byte) 165, 49);
                this.mInData.init();
                this.mOutData.init();
                this.mInData.setCommand((byte) -104);
                controlDevice(nDevIndex, this.mInData, this.mOutData, 2000);
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends command -103 with a 2000 ms timeout; like sleep, it prints exceptions and does not
     * check the status.
     */
    @Override
    public void wakeUp(int nDevIndex) {
        synchronized (deviceLock) {
            try {
                this.mInData.init();
                this.mOutData.init();
                this.mInData.setCommand((byte) -103);
                controlDevice(nDevIndex, this.mInData, this.mOutData, 2000);
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the format to option 81; a failure is printed and not passed to the caller.
     */
    public void setTemplateFmt(int nDevIndex, int nFmt) {
        synchronized (deviceLock) {
            try {
                setSysOption_imp(nDevIndex, (byte) 81, nFmt);
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mode 1 makes option -89 equal 49 and mode 2 makes it 50. Each mode writes and calls
     * saveSysOption only when the option currently holds the other value, and other modes do
     * nothing. The read, write and save each take deviceLock separately, so another thread can run
     * commands between them.
     */
    public void setUSBMode(int nDevIndex, int nMode) {
        try {
            int[] param;
            if (1 == nMode) {
                param = new int[1];
                getSysOption(nDevIndex, (byte) -89, param);
                if (param[0] == 50) {
                    setSysOption(nDevIndex, (byte) -89, 49);
                    saveSysOption(nDevIndex);
                }
            } else if (2 == nMode) {
                param = new int[1];
                getSysOption(nDevIndex, (byte) -89, param);
                if (param[0] == 49) {
                    setSysOption(nDevIndex, (byte) -89, 50);
                    saveSysOption(nDevIndex);
                }
            }
        } catch (FingerprintSensorException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes and opens the transport, waits 100 ms and turns on control retries. It then
     * queries options -86 and 110, and for modules that are not nidfp it writes options -126 and
     * 80. A transport failure closes and frees the device before throwing
     * openFingerprintSensorFailed. A FingerprintSensorException from an option write is not caught
     * here and reaches the caller directly.
     */
    @Override
    public void open(int nDevIndex) throws FingerprintSensorException {
        synchronized (deviceLock) {
            try {
                mExceptStatus = 0;
                this.transportDevice.init();
                this.transportDevice.open(nDevIndex);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Turned on before the first command, so every option exchange below runs with
                // control retries enabled.
                this.transportDevice.setCtlRetryFlag(true);
                int[] nVer;
                try {
                    nVer = new int[1];
                    getSysOption_imp(nDevIndex, (byte) -86, nVer);
                    LogHelper.d("alg version:" + nVer[0]);
                    // A value of 63 or 15 marks a nidfp module; any other value leaves the flag as
                    // it was.
                    if (nVer[0] == 63 || nVer[0] == 15) {
                        LogHelper.i("It's nidfp module firmware");
                        mbNIDFPModule = true;
                    }
                    nVer = new int[1];
                    getSysOption_imp(nDevIndex, (byte) 110, nVer);
                    LogHelper.d("firmware version:" + nVer[0]);
                } catch (FingerprintSensorException e) {
                    // Runs when either query throws. If this write also fails, its exception
                    // leaves open without the transport being closed.
                    setSysOption_imp(nDevIndex, (byte) 98, 58);
                }
                // For modules that are not nidfp, option -126 is set to 48; enrollByScan later
                // sets the same option to 49.
                if (!this.mbNIDFPModule) {
                    setSysOption_imp(nDevIndex, (byte) -126, 48);
                    setSysOption_imp(nDevIndex, (byte) 80, 50);
                }
                this.mbClose = false;
            } catch (BiometricTransportException e) {
                try {
                    this.transportDevice.close(nDevIndex);
                    this.transportDevice.free(nDevIndex);
                } catch (BiometricTransportException e1) {
                    e1.printStackTrace();
                }
                LogHelper.e("Open fingerprint sensor "
                        + nDevIndex + " failed!"
                        + "Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());
                throw FingerprintSensorException.openFingerprintSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    /**
     * mbClose and mExceptStatus change only when both close and free succeed; a transport error is
     * rethrown as closeFingerprintSensorFailed.
     */
    @Override
    public void close(int nDevIndex) throws FingerprintSensorException {
        synchronized (deviceLock) {
            try {
                this.transportDevice.close(nDevIndex);
                this.transportDevice.free(nDevIndex);
                this.mbClose = true;
                this.mExceptStatus = 0;
            } catch (BiometricTransportException e) {
                LogHelper.e("Close fingerprint sensor "
                        + nDevIndex + " failed!"
                        + "Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());

                throw FingerprintSensorException.closeFingerprintSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    /**
     * Reads one reply in two phases and returns the total number of bytes stored in outReadBuf.
     * Phase one collects the 13-byte header, and phase two reads the body plus a 4-byte trailer.
     * It returns 0 when nothing arrived, and the count can fall short of the expected size if the
     * body stalls for readTimeout.
     */
    private int readData(int nDevIndex, byte[] outReadBuf, int readlength, int readTimeout) throws FingerprintSensorException {
        int nBufferSize = 0;
        int nReadLen = 0;
        int nTotalReadLen = 0;
        int nReadAllLen = 0;
        try {
            mHeadData.init();
            long nPrevTick = System.currentTimeMillis();
            // Read the 13-byte packet header first
            while (Math.abs(System.currentTimeMillis() - nPrevTick) <= readTimeout) {
                // Over USB a single read can deliver header and body together, and any extra bytes
                // are already counted in nTotalReadLen. Over serial only the missing header bytes
                // are requested.
                if (transportDevice.getType() == TransportType.USB) {
                    nReadLen = transportDevice.read(nDevIndex, mTransferBuffer, 16384, readTimeout);
                } else {
                    nReadLen = transportDevice.read(nDevIndex, mTransferBuffer, 13 - nTotalReadLen, readTimeout);
                }
                if (nReadLen > 0) {
                    System.arraycopy(mTransferBuffer, 0, outReadBuf, nTotalReadLen, nReadLen);
                    nTotalReadLen += nReadLen;
                }
                if (nTotalReadLen >= 13) {
                    LogHelper.i("read head succ!");
                    break;
                }
            }
            // An empty result is returned as 0, which controlDevice and readCMDData turn into
            // STATUS_NO_REP.
            if (nTotalReadLen == 0) {
                return 0;
            }
            mHeadData.unpacketHeadData(outReadBuf);
            if (!mHeadData.isValidHeadData()) {
                throw FingerprintSensorException.invalidFingerprintData();
            }
            nReadAllLen += nTotalReadLen;
            // A header with buffer size 512 gives 512 + 13 + 4 = 529 bytes in total. Command 114
            // replies and empty bodies are treated as header-only, 13 bytes.
            if (mHeadData.getBufferSize() > 0 && mHeadData.getCommand() != 114) {
                nBufferSize = (mHeadData.getBufferSize() + 13) + 4;
            } else {
                nBufferSize = 13;
            }
            // This stops the copy from running past outReadBuf. With readlength 16384, the largest
            // accepted body is 16384 - 17 = 16367 bytes.
            if (nBufferSize > readlength) {
                throw FingerprintSensorException.bufferNotEnoughWhenReadData();
            }
            // From here the timeout measures idle time and restarts after every read that returns
            // data, so a slow but steady transfer is not cut off.
            nPrevTick = System.currentTimeMillis();
            while (nReadAllLen < nBufferSize) {
                if (Math.abs(System.currentTimeMillis() - nPrevTick) >= readTimeout) {
                    break;
                }
                // Each read is capped at the 16384-byte staging buffer and at the bytes still
                // missing.
                int nRequireSize = 16384;
                if (nRequireSize > nBufferSize - nReadAllLen) {
                    nRequireSize = nBufferSize - nReadAllLen;
                }
                nReadLen = transportDevice.read(nDevIndex, mTransferBuffer, nRequireSize, 2000);
                System.arraycopy(mTransferBuffer, 0, outReadBuf, nReadAllLen, nReadLen);
                nReadAllLen += nReadLen;
                if (nReadLen > 0) {
                    nPrevTick = System.currentTimeMillis();
                }
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("Read fingerprint data "
                    + nDevIndex + " failed!"
                    + "Reason: " + e.getMessage()
                    + "Internal error code: " + e.getErrorCode());
            throw FingerprintSensorException.readFingerprintDataFailed(e.getInternalErrorCode());
        }
        return nReadAllLen;
    }

    /**
     * Packs the acknowledgement into a new array sized to the packet. It writes it over serial, or
     * sends it as a control transfer on other transports, with a 500 ms timeout.
     */
    private void responseDataExt(int nDevIndex, FingerprintDataExt outData) throws FingerprintSensorException {
        int nSendLen = 0;
        byte[] outSendBuf = null;
        try {
            nSendLen = outData.getPacketLength();
            outSendBuf = new byte[nSendLen];
            outData.packet(outSendBuf);
            if (transportDevice.getType() == TransportType.SERIALPORT) {//如果是串口
                transportDevice.write(nDevIndex, outSendBuf, nSendLen, 500);
            } else {
                transportDevice.control(nDevIndex, outSendBuf, nSendLen, 500);
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("responseDataExt "
                    + nDevIndex + " failed!"
                    + "Reason: " + e.getMessage()
                    + "Internal error code: " + e.getErrorCode());
            throw FingerprintSensorException.responseDataFailed(e.getInternalErrorCode());
        }
    }

    /**
     * Reads one extended packet into outExData and always sends mInExtData back. The
     * acknowledgement carries flag -126 on rejection and -125 on acceptance. A reply with a
     * different command is logged and another read is made, for up to three reads. Error flags
     * throw -21000 minus the flag, so flag 5 gives -21005. Invalid data throws
     * captureFingerprintImageFailed(-20008).
     */
    private void readDataExt(int nDevIndex, byte cmd, short nChunkCount, short nChunkIndex, FingerprintDataExt outExData, int timeout) throws FingerprintSensorException {
        try {
            this.mInExtData.init();
            this.mInExtData.setFlag((byte) -126);
            this.mInExtData.setCommand(cmd);
            int nTry = 0;
            while (nTry++ < 3) {
                LogHelper.i("readDataExt read data, try=" + nTry);
                readData(nDevIndex, this.mTempBuffer, 131072, timeout);
                outExData.unpacket(this.mTempBuffer);
                if (outExData.isDataValid()) {
                    if (outExData.getCommand() != cmd) {
                        LogHelper.w("readDataExt sendcommand = " + cmd + "but recive command=" + outExData.getCommand());
                    } else {
                        byte nRetFlag = outExData.getFlag();
                        outExData.setPacketIndex(outExData.getPacketIndex());
                        outExData.setPacketNumber(outExData.getPacketNumber());
                        // Flags 0, -125 and 97 count as success, the same set controlDevice
                        // accepts.
                        if (!(nRetFlag == 0 || nRetFlag == -125 || nRetFlag == 97)) {
                            responseDataExt(nDevIndex, this.mInExtData);
                            LogHelper.e("controlDevice operate fail,flag = " + nRetFlag);
                            throw FingerprintSensorException.closeFingerprintSensorFailed(-21000 - nRetFlag);
                        } else if (nTry >= 3) {
                            responseDataExt(nDevIndex, this.mInExtData);
                            LogHelper.e("readDataExt read data timeout");
                            throw FingerprintSensorException.operationTimeout();
                        } else {
                            // The flag changes to -125 only on this path, so the device sees -125
                            // only for a packet that was accepted.
                            this.mInExtData.setFlag((byte) -125);
                            responseDataExt(nDevIndex, this.mInExtData);
                            return;
                        }
                    }
                } else {
                    responseDataExt(nDevIndex, this.mInExtData);
                    LogHelper.e("readDataExt invalid Data");
                    throw FingerprintSensorException.captureFingerprintImageFailed(-20008);
                }
            }
        } catch (FingerprintSensorException e) {
            LogHelper.e("readDataExt "
                    + nDevIndex + " failed!"
                    + "Reason: " + e.getMessage()
                    + "Error code: " + e.getErrorCode()
                    + "Internal error code: " + e.getInternalErrorCode());
            throw e;
        }
    }

    /**
     * Sends the packed request once, using a serial write (500 ms) or a control transfer (100 ms),
     * then reads up to three replies. Replies for other commands are skipped. It returns 0 on
     * success, STATUS_NO_REP, STATUS_NO_DATA, or -21000 minus the flag. Three mismatched replies
     * leave nTry at 4 and throw operationTimeout. Invalid data throws at once without another
     * read.
     */
    private int controlDevice(int nDevIndex, FingerprintData inData, FingerprintData outData, int timeout) throws FingerprintSensorException {
        int ret = 0;
        try {
            int nSendLen = inData.getPacketLength();
            // Packing into mTransferBuffer is possible because the request is sent before readData
            // reuses that buffer for staging.
            inData.packetData(this.mTransferBuffer);
            int nTry = 0;
            if (transportDevice.getType() == TransportType.SERIALPORT) {
                transportDevice.write(nDevIndex, mTransferBuffer, nSendLen, 500);
            } else {
                transportDevice.control(nDevIndex, this.mTransferBuffer, nSendLen, 100);
            }
            while (nTry++ < 3) {
                int nReadLen = readData(nDevIndex, this.mTempBuffer, 16384, timeout);
                if (nReadLen == 0) {
                    ret = STATUS_NO_REP;
                    break;
                }
                outData.unpacketData(this.mTempBuffer);
                byte nRetFlag;
                if (outData.isDataValid()) {
                    if (outData.getCommand() != inData.getCommand()) {
						LogHelper.w("controlDevice sendcommand = " 
						+ inData.getCommand() + "but recive command=" + outData.getCommand());
                    } else {
                        nRetFlag = outData.getFlag();
                        // Flags 99, 109 and 105 end the loop with STATUS_NO_DATA. For any other
                        // flag, command 120 skips the error check, and a flag such as 3 otherwise
                        // gives -21003.
                        if (99 != nRetFlag && 109 != nRetFlag && 105 != nRetFlag) {
                            if (120 != inData.getCommand()) {
                                if (!(nRetFlag == 0 || nRetFlag == -125 || nRetFlag == 97)) {
                                    LogHelper.e("controlDevice operate fail,flag = " + nRetFlag);
                                    ret = -21000 - nRetFlag;
                                }
                            }
                            break;
                        }
                        ret = STATUS_NO_DATA;
                        break;
                    }
                } else {
                    LogHelper.e("controlDevice invalid Data");
                    throw FingerprintSensorException.controlFingerprintDeviceFailed(-20008);
                }
            }
            if (nTry > 3) {
                LogHelper.e("controlDevice read data timeout");
                throw FingerprintSensorException.operationTimeout();
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("controlDevice "
                    + nDevIndex + " failed!"
                    + "Reason: " + e.getMessage()
                    + "Internal error code: " + e.getErrorCode());
            throw FingerprintSensorException.controlFingerprintDeviceFailed(e.getInternalErrorCode());
        }
        return ret;
    }

    /**
     * Sends command 120 with a 10000 ms reply timeout; exceptions from controlDevice are logged
     * and rethrown.
     */
    private void cancelOperate(int nDevIndex) throws FingerprintSensorException {
        try {
            this.mInData.init();
            this.mOutData.init();
            this.mInData.setCommand((byte) 120);
            int nRet = controlDevice(nDevIndex, this.mInData, this.mOutData, 10000);
            if (nRet < 0) {
                throw FingerprintSensorException.cancelOperationFailed(nRet);
            }
        } catch (FingerprintSensorException e) {
            LogHelper.e("cancelOperate "
                    + nDevIndex + " failed!"
                    + "Reason: " + e.getMessage()
                    + "Error code: " + e.getErrorCode()
                    + "Internal error code: " + e.getInternalErrorCode());
            throw e;
        }
    }

    /**
     * Writes one device option: command 17 carries the option id as the flag and the value as the
     * param, with a 500 ms timeout. A missing reply counts as failure, while STATUS_NO_DATA is
     * accepted.
     */
    private void setSysOption_imp(int nDevIndex, byte nFlag, int nParam) throws FingerprintSensorException {
        try {
            this.mInData.init();
            this.mOutData.init();
            this.mInData.setCommand((byte) 17);
            this.mInData.setFlag(nFlag);
            this.mInData.setParam(nParam);
            int nRet = controlDevice(nDevIndex, this.mInData, this.mOutData, 500);
            if (nRet < 0 || STATUS_NO_REP == nRet) {
                throw FingerprintSensorException.cancelOperationFailed(nRet);
            }
        } catch (FingerprintSensorException e) {
            LogHelper.e("setSysOption "
                    + nDevIndex + " failed!"
                    + "Reason: " + e.getMessage()
                    + "Error code: " + e.getErrorCode()
                    + "Internal error code: " + e.getInternalErrorCode());
            throw e;
        }
    }

    /**
     * Public entry point that holds deviceLock around setSysOption_imp.
     */
    public void setSysOption(int nDevIndex, byte nFlag, int nParam) throws FingerprintSensorException {
        synchronized (deviceLock) {
            setSysOption_imp(nDevIndex, nFlag, nParam);
        }
    }

    /**
     * Reads one option with command 19, allowing 200 ms on USB and 2000 ms on serial, and stores
     * the reply param in nParam[0]. A missing reply is not an error, so the stored value is then
     * whatever getParam returns from mOutData after init().
     */
    private void getSysOption_imp(int nDevIndex, byte nFlag, int[] nParam) throws FingerprintSensorException {
        try {
            this.mInData.init();
            this.mOutData.init();
            this.mInData.setCommand((byte) 19);
            this.mInData.setFlag(nFlag);
            int nTimeOut = 200;
            if (transportDevice.getType() == TransportType.SERIALPORT) {
                nTimeOut = 2000;
            }
            int nRet = controlDevice(nDevIndex, this.mInData, this.mOutData, nTimeOut);
            if (nRet < 0) {
                throw FingerprintSensorException.cancelOperationFailed(nRet);
            }
            nParam[0] = this.mOutData.getParam();
        } catch (FingerprintSensorException e) {
            LogHelper.e("cancelOperate "
                    + nDevIndex + " failed!"
                    + "Reason: " + e.getMessage()
                    + "Error code: " + e.getErrorCode()
                    + "Internal error code: " + e.getInternalErrorCode());
            throw e;
        }
    }

    /**
     * Public entry point that holds deviceLock around getSysOption_imp; nParam needs at least one
     * element.
     */
    public void getSysOption(int nDevIndex, byte nFlag, int[] nParam) throws FingerprintSensorException {
        synchronized (deviceLock) {
            getSysOption_imp(nDevIndex, nFlag, nParam);
        }
    }

    /**
     * Sends command 18 and throws only on a negative status; STATUS_NO_REP and STATUS_NO_DATA
     * pass.
     */
    public void saveSysOption(int nDevIndex) throws FingerprintSensorException {
        synchronized (deviceLock) {
            try {
                this.mInData.init();
                this.mOutData.init();
                this.mInData.setCommand((byte) 18);
                int nTimeOut = 200;
                if (transportDevice.getType() == TransportType.SERIALPORT) {
                    nTimeOut = 2000;
                }
                int nRet = controlDevice(nDevIndex, this.mInData, this.mOutData, nTimeOut);
                if (nRet < 0) {
                    throw FingerprintSensorException.cancelOperationFailed(nRet);
                }
            } catch (FingerprintSensorException e) {
                LogHelper.e("cancelOperate "
                        + nDevIndex + " failed!"
                        + "Reason: " + e.getMessage()
                        + "Error code: " + e.getErrorCode()
                        + "Internal error code: " + e.getInternalErrorCode());
                throw e;
            }
        }
    }

    /**
     * A reset failure is printed and not thrown. deviceLock is taken again inside reset, which
     * Java's reentrant monitors allow.
     */
    public void rebootDevice(int nDevIndex) throws FingerprintSensorException {
        synchronized (deviceLock) {
            try {
                reset(nDevIndex);
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens and initializes the transport itself, resets the device, then closes and frees it.
     * When any step throws, the remaining steps are skipped and the error is only printed.
     */
    public void rebootDeviceEx(int nDevIndex) throws FingerprintSensorException {
        synchronized (deviceLock) {
            try {
                this.transportDevice.init();
                this.transportDevice.open(nDevIndex);
                reset(nDevIndex);
                this.transportDevice.close(nDevIndex);
                this.transportDevice.free(nDevIndex);
            } catch (BiometricTransportException e) {
                e.printStackTrace();
            } catch (FingerprintSensorException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Sends command -48, allowing 200 ms on USB and 2000 ms on serial, and throws only on a
     * negative status.
     */
    public void reset(int nDevIndex) throws FingerprintSensorException {
        synchronized (deviceLock) {
            try {
                this.mInData.init();
                this.mOutData.init();
                this.mInData.setCommand((byte) -48);
                int nTimeOut = 200;
                if (transportDevice.getType() == TransportType.SERIALPORT) {
                    nTimeOut = 2000;
                }
                int nRet = controlDevice(nDevIndex, this.mInData, this.mOutData, nTimeOut);
                if (nRet < 0) {
                    throw FingerprintSensorException.cancelOperationFailed(nRet);
                }
            } catch (FingerprintSensorException e) {
                LogHelper.e("cancelOperate "
                        + nDevIndex + " failed!"
                        + "Reason: " + e.getMessage()
                        + "Error code: " + e.getErrorCode()
                        + "Internal error code: " + e.getInternalErrorCode());
                throw e;
            }
        }
    }

    /**
     * Requests the last image with command -125 and returns 0 when there is no reply or no image.
     * The first extended packet holds the header; its width and height go to imageAttributes[0]
     * and [1], so that array needs two slots. Packets 1 to n-1 are appended to outBuffer. With a
     * packet count of 4 and 16000 bytes each, it returns 48000. Any failure is rethrown as
     * captureFingerprintImageFailed.
     */
    @Override
    public int retrieveLastImage(int nDevIndex, byte[] outBuffer, int[] imageAttributes) throws FingerprintSensorException {
        int ret = 0;
        int nImgLen = 0;
        synchronized (deviceLock) {
            try {
                this.mInData.init();
                this.mOutData.init();
                this.mInData.setCommand((byte) -125);
                int nTimeOut = 1000;
                if (transportDevice.getType() == TransportType.SERIALPORT) {
                    nTimeOut = 2000;
                }
                ret = controlDevice(nDevIndex, this.mInData, this.mOutData, nTimeOut);
                if (ret == STATUS_NO_REP || ret == STATUS_NO_DATA) {
                    return 0;
                }
                if (ret < 0) {
                    throw FingerprintSensorException.captureFingerprintImageFailed(ret);
                }

                // The first extended packet carries the image header, the following ones the pixel data
                this.mOutExtData.init();
                readDataExt(nDevIndex, (byte) -125, (short) 0, (short) 0, this.mOutExtData, 2000);
                if (!this.mOutExtData.isDataValid()) {
                    LogHelper.e("captureImage invalid Data");
                    throw FingerprintSensorException.invalidFingerprintData();
                }
                this.mOutExtData.getBuffer(this.mTempBuffer);
                // Created on first use and reused after that, so each call overwrites the previous
                // image header.
                if (null == this.mImgInfo) {
                    this.mImgInfo = new FingerprintImage();
                }
                this.mImgInfo.unpacket(this.mTempBuffer);
                if (!this.mImgInfo.isDataValid()) {
                    LogHelper.e("captureImage invalid image");
                    throw FingerprintSensorException.invalidFingerprintImage();
                }
                imageAttributes[0] = this.mImgInfo.getWidth();
                imageAttributes[1] = this.mImgInfo.getHeight();
                int nPacketNum = this.mOutExtData.getPacketNumber();
                // The loop starts at 1 because packet 0 was the header; nImgLen is both the write
                // offset and the result.
                for (int i = 1; i < nPacketNum; i++) {
                    this.mOutExtData.init();
                    readDataExt(nDevIndex, (byte) -125, (short) nPacketNum, (short) i, this.mOutExtData, 2000);
                    if (!this.mOutExtData.isDataValid() || this.mOutExtData.getBufferSize() <= 0) {
                        ret = 0;
                        throw FingerprintSensorException.invalidFingerprintData();
                    }
                    this.mOutExtData.getBufferExt(outBuffer, nImgLen);
                    nImgLen += this.mOutExtData.getBufferSize();
                }
            } catch (FingerprintSensorException e) {
                ret = 0;
                LogHelper.e("Fingerprint sensor " + nDevIndex
                        + " capture FP image failed!"
                        + "Reason: " + e.getMessage()
                        + "Error code: " + e.getErrorCode()
                        + "Internal error code: " + e.getInternalErrorCode());
                throw FingerprintSensorException.captureFingerprintImageFailed(e.getInternalErrorCode());
            }
        }
        return nImgLen;
    }

    /**
     * Sends command -4 and returns the template length, or 0 for no reply or no data. A non-empty
     * body is copied into outTemBuffer, which must hold it. readData caps the body at 16367 bytes
     * here, because controlDevice passes 16384 as the read limit.
     */
    @Override
    public int acquireTemplate(int nDevIndex, byte[] outTemBuffer) throws FingerprintSensorException {
        int ret = 0;
        synchronized (deviceLock) {
            try {
                this.mInData.init();
                this.mOutData.init();
                this.mInData.setCommand((byte) -4);
                int nTimeOut = 1000;
                if (transportDevice.getType() == TransportType.SERIALPORT) {
                    nTimeOut = 2000;
                }
                ret = controlDevice(nDevIndex, this.mInData, this.mOutData, nTimeOut);
                if (ret == STATUS_NO_DATA || ret == STATUS_NO_REP) {
                    return 0;
                } else if (ret < 0) {
                    throw FingerprintSensorException.retrieveFingerprintTemplateFailed(ret);
                } else {
                    ret = this.mOutData.getBufferSize();
                    if (ret > 0) {
                        this.mOutData.getBuffer(outTemBuffer);
                    }
                    this.lastTempLen = ret;
                }
            } catch (FingerprintSensorException e) {
                ret = 0;
                LogHelper.e("retrieveLastTemplate "
                        + nDevIndex + " failed!"
                        + "Reason: " + e.getMessage()
                        + "Error code: " + e.getErrorCode()
                        + "Internal error code: " + e.getInternalErrorCode());
                throw FingerprintSensorException.retrieveFingerprintTemplateFailed(e.getInternalErrorCode());
            }
        }
        LogHelper.d("Retrieve fingerprint template ret is " + ret);
        return ret;
    }

    @Override
    public void destroy() {
        synchronized (deviceLock) {
            // The capture thread pool is shut down before the transport, under deviceLock.
            FingerprintCaptureThreadPool.destroy();
            this.transportDevice.destroy();
        }
    }
	/**
	 * Delegates directly to the transport.
	 */
	public boolean isConnectExcepted(){
		return transportDevice.isConnectExcepted();
	}

    /**
     * Stored under the prefix plus the index, so a second call for the same index replaces the
     * first listener.
     */
    @Override
    public void setFingerprintCaptureListener(int nDevIndex, FingerprintCaptureListener listener) {
        this.fingerprintCaptureListenerList.put(KEY_CAPTURE_LISTENER_PREFIX + nDevIndex, listener);
    }

    /**
     * Ignored for a negative index or when no listener is registered at all; otherwise the mode
     * goes to the thread pool.
     */
    @Override
    public void setFingerprintCaptureMode(int nDevIndex, int captureMode) {
		if (nDevIndex < 0) {
            return;
        } else if (this.fingerprintCaptureListenerList.size() <= 0) {
            return;
        }
		FingerprintCaptureThreadPool.setCaptureMode(this, nDevIndex, captureMode);
        LogHelper.d("setFingerprintCaptureMode " + nDevIndex + " OK");
    }
	
    /**
     * clearLastBuffer runs first, outside deviceLock and before the index and listener checks. It
     * reads any pending template from the device and discards it. If clearing fails,
     * clearLastFPBuffer is thrown and no thread starts.
     */
    @Override
    public void startCapture(int nDevIndex) throws FingerprintSensorException {
		clearLastBuffer(nDevIndex);
        synchronized (deviceLock) {
            if (nDevIndex < 0) {
                LogHelper.e("Start fingerprint capture thread failed!");
                throw FingerprintSensorException.startCaptureThreadFailed();
            } else if (this.fingerprintCaptureListenerList.size() <= 0) {
                LogHelper.e("Start fingerprint capture thread failed!");
                throw FingerprintSensorException.startCaptureThreadFailed();
            } else {
				FingerprintCaptureThreadPool.start(this, nDevIndex);
                LogHelper.d("Start fingerprint capture thread " + nDevIndex + " OK");
            }
        }
    }
	
	/**
	 * Reads any pending template into mTempBuffer and ignores the length. Whatever exception
	 * acquireTemplate throws, it is replaced with clearLastFPBuffer.
	 */
	private void clearLastBuffer(int nDevIndex) throws FingerprintSensorException {
        try {
            acquireTemplate(nDevIndex, mTempBuffer);
        } catch (FingerprintSensorException e) {
            LogHelper.e("Clear last fingerprint buffer failed");
            throw FingerprintSensorException.clearLastFPBuffer();
        }
	}

    /**
     * Does not take deviceLock and makes the same checks as startCapture before asking the pool to
     * cancel.
     */
    @Override
    public void stopCapture(int nDevIndex) throws FingerprintSensorException {
        if (nDevIndex < 0) {
            LogHelper.e("Stop fingerprint capture thread failed!");
            throw FingerprintSensorException.stopCaptureThreadFailed();
        } else if (this.fingerprintCaptureListenerList.size() <= 0) {
            LogHelper.e("Stop fingerprint capture thread failed!");
            throw FingerprintSensorException.stopCaptureThreadFailed();
        } else {
            FingerprintCaptureThreadPool.cancel(this, nDevIndex);
            LogHelper.d("Stop fingerprint capture thread " + nDevIndex + " OK");
        }
    }

    /**
     * Packs and sends a request without reading a reply; enrollByScan and upgrade pair it with
     * readCMDData to collect several replies to one request.
     */
    private void sendCMDData(int nDevIndex, FingerprintData inData) throws FingerprintSensorException {
        try {
            int nSendLen = inData.getPacketLength();
            inData.packetData(this.mTempBuffer);
            if (transportDevice.getType() == TransportType.SERIALPORT) {
                transportDevice.write(nDevIndex, this.mTempBuffer, nSendLen, 500);
            } else {
                transportDevice.control(nDevIndex, this.mTempBuffer, nSendLen, 500);
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("responseDataExt "
                    + nDevIndex + " failed!"
                    + "Reason: " + e.getMessage()
                    + "Internal error code: " + e.getErrorCode());
            throw FingerprintSensorException.responseDataFailed(e.getInternalErrorCode());
        }
    }

    /**
     * Works like the reply part of controlDevice, with two differences. Only flags 99 and 109 give
     * STATUS_NO_DATA, and the error-flag check is skipped when the reply command is 120. Every
     * exception, including timeout and invalid data, is rethrown as
     * controlFingerprintDeviceFailed. The callers in this class ignore the return value and read
     * the flag from outData.
     */
    private int readCMDData(int nDevIndex, int command, FingerprintData outData, int timeout) throws FingerprintSensorException {
        int ret = 0;
        int nTry = 0;
        byte nRetFlag;
        try {
            while (nTry++ < 3) {
                int nReadLen = readData(nDevIndex, this.mTempBuffer, 16384, timeout);
                if (nReadLen == 0) {
                    ret = STATUS_NO_REP;
                    break;
                }
                outData.unpacketData(this.mTempBuffer);
                if (outData.isDataValid()) {
                    if (outData.getCommand() != command) {
                        LogHelper.w("controlDevice sendcommand = " + command + "but recive command=" + outData.getCommand());
                    } else {
                        nRetFlag = outData.getFlag();
                        if (99 == nRetFlag || 109 == nRetFlag) {
                            ret = STATUS_NO_DATA;
                            break;
                        } else if (120 != outData.getCommand()) {
                            if (!(nRetFlag == 0 || nRetFlag == -125 || nRetFlag == 97)) {
                                LogHelper.e("controlDevice operate fail,flag = " + nRetFlag);
                                ret = -21000 - nRetFlag;
                                break;
                            }
                        }
                        ret = 0;
                        break;
                    }
                } else {
                    LogHelper.e("controlDevice invalid Data");
                    throw FingerprintSensorException.controlFingerprintDeviceFailed(-20008);
                }
            }
            if (nTry > 3) {
                LogHelper.e("controlDevice read data timeout");
                throw FingerprintSensorException.operationTimeout();
            }
        } catch (FingerprintSensorException e) {
            LogHelper.e("controlDevice "
                    + nDevIndex + " failed!"
                    + "Reason: " + e.getMessage()
                    + "Internal error code: " + e.getErrorCode());
            throw FingerprintSensorException.controlFingerprintDeviceFailed(e.getInternalErrorCode());
        }
        return ret;
    }

    /**
     * Sends command -109 with nCount as the param and the first nSize bytes of inFeatures. It
     * returns 1 when the reply flag is 97, the negated flag otherwise (flag 3 gives -3), and -1 on
     * exception. The controlDevice status is not checked, only the flag.
     */
    public int uploadFeature(int nDevIndex, byte[] inFeatures, int nSize, int nCount) {
        synchronized (this.deviceLock) {
            int nRet = 0;
            this.mInData.init();
            this.mOutData.init();
            this.mInData.setCommand((byte) -109);
            this.mInData.setParam(nCount);
            this.mInData.setBuffer(inFeatures, nSize);
            try {
                int nTimeOut = 500;
                if (transportDevice.getType() == TransportType.SERIALPORT) {
                    nTimeOut = 3000;
                }
                controlDevice(nDevIndex, this.mInData, this.mOutData, nTimeOut);
                if (this.mOutData.getFlag() == 97) {
                    nRet = 1;
                } else {
                    nRet = -this.mOutData.getFlag();
                }
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
                nRet = -1;
            }
            return nRet;
        }
    }

    /**
     * Arrays of 1024 bytes or more send their first 1024 bytes with param 2, and arrays of 512 to
     * 1023 bytes send 512 bytes with param 1. Shorter arrays send no buffer or param. An 800-byte
     * array therefore sends 512 bytes with param 1. The result is mapped as in the other overload.
     */
    public int uploadFeature(int nDevIndex, byte[] inFeatures) {
        synchronized (this.deviceLock) {
            int nRet = 0;
            this.mInData.init();
            this.mOutData.init();
            this.mInData.setCommand((byte) -109);
			if (inFeatures.length >= 1024) {
				this.mInData.setParam(2);
            	this.mInData.setBuffer(inFeatures, 1024);
			} else if (inFeatures.length >= 512) {
				this.mInData.setParam(1);
            	this.mInData.setBuffer(inFeatures, 512);
			}
            try {
                int nTimeOut = 500;
                if (transportDevice.getType() == TransportType.SERIALPORT) {
                    nTimeOut = 3000;
                }
                controlDevice(nDevIndex, this.mInData, this.mOutData, nTimeOut);
                if (this.mOutData.getFlag() == 97) {
                    nRet = 1;
                } else {
                    nRet = -this.mOutData.getFlag();
                }
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
                nRet = -1;
            }
            return nRet;
        }
    }

    /**
     * Sends command -112 and maps the reply flag as uploadFeature does: 97 gives 1, another flag
     * its negation, and an exception -1.
     */
    public int getVerifyResult(int nDevIndex) {
        synchronized (this.deviceLock) {
            int nRet = 0;
            this.mInData.init();
            this.mOutData.init();
            this.mInData.setCommand((byte) -112);
            try {
                int nTimeOut = 500;
                if (transportDevice.getType() == TransportType.SERIALPORT) {
                    nTimeOut = 3000;
                }
                controlDevice(nDevIndex, this.mInData, this.mOutData, nTimeOut);
                if (this.mOutData.getFlag() == 97) {
                    nRet = 1;
                } else {
                    nRet = -this.mOutData.getFlag();
                }
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
                nRet = -1;
            }
            return nRet;
        }
    }

    /**
     * Uploads the features. On success it polls getVerifyResult with no delay until a poll returns
     * 1 or timeout milliseconds have passed, then returns the last result. Each poll holds
     * deviceLock only for its own exchange.
     */
    public int verifyByFeature(int nDevIndex, byte[] inFeatures, int timeout) throws FingerprintSensorException {
        int nRet = uploadFeature(nDevIndex, inFeatures);
        if (nRet != 1) {
            return nRet;
        }
        long nTickStart = System.currentTimeMillis();
        while (true) {

            if (Math.abs(System.currentTimeMillis() - nTickStart) < timeout) {
                nRet = getVerifyResult(nDevIndex);
                if (1 == nRet) {
                    break;
                }
            } else {
                break;
            }
        }
        return nRet;
    }

    /**
     * Uses a 10000 ms polling window.
     */
    public int verifyByFeature(int nDevIndex, byte[] inFeatures) throws FingerprintSensorException {
        return verifyByFeature(nDevIndex, inFeatures, 10000);
    }

    /**
     * Sets option -126 to 49, which open sets to 48 for other modules, then sends command -120
     * once. Each reply with flag 98 is one capture step and calls the listener with 1, 2, 3 and so
     * on, each read allowing 10000 ms. The first reply with another flag ends the loop. Flag 97
     * copies the features into outFeatures, stores their length in outFeatureSize[0] and returns
     * true. Any exception returns false.
     */
    public boolean enrollByScan(int nDevIndex, byte[] outFeatures, int[] outFeatureSize) throws FingerprintSensorException {
        synchronized (this.deviceLock) {
            try {
                setSysOption_imp(nDevIndex, (byte) -126, 49);
                this.mInData.init();
                this.mInData.setCommand((byte) -120);
                sendCMDData(nDevIndex, this.mInData);
                int i = 1;
                while (true) {
                    // mOutData is reset before each read so that the flag tested below comes from
                    // this reply.
                    this.mOutData.init();
                    readCMDData(nDevIndex, -120, this.mOutData, 10000);
                    if (this.mOutData.getFlag() != 98) {
                        break;
                    }
                    if (null != this.mNIDModuleListener) {
                        this.mNIDModuleListener.OnCapture(i);
                    }
                    i++;
                }
                if (this.mOutData.getFlag() == 97) {
                    outFeatureSize[0] = this.mOutData.getBuffer(outFeatures);
                    return true;
                }
                return false;
            } catch (FingerprintSensorException e) {
                return false;
            }
        }
    }

    /**
     * Announces an image of nLen bytes with command 114. If the reply flag is 97, it sends the
     * image in 2048-byte chunks, so 5000 bytes go as 2048, 2048 and 904. Each chunk must be
     * answered with -125, and a final reply within 100000 ms must carry 97. Failures throw -21000
     * minus the flag.
     */
    public void upgrade(int nDevIndex, byte[] buf, int nLen) throws FingerprintSensorException {
        synchronized (this.deviceLock) {
            this.mInData.init();
            this.mOutData.init();
            this.mInData.setCommand((byte) 114);
            this.mInData.setParam(nLen);
            controlDevice(nDevIndex, this.mInData, this.mOutData, 3000);
            if (this.mOutData.getFlag() == 97) {
                int i;
                int nSendLen;
                int nPacketLen = 2048;
                int nPacketNum = nLen / nPacketLen;
                int nRemindLen = nLen;
                if (nLen % nPacketLen != 0) {
                    nPacketNum++;
                }
                // mInData keeps command 114 from the announcement; only the buffer and param
                // change for each chunk, and a 5 ms pause comes before each send.
                for (i = 0; i < nPacketNum; i++) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    nSendLen = nPacketLen;
                    if (nRemindLen < nPacketLen) {
                        nSendLen = nRemindLen;
                    }
                    System.arraycopy(buf, nLen - nRemindLen, this.mTempBuffer, 0, nSendLen);
                    this.mInData.setBuffer(this.mTempBuffer, nSendLen);
                    // Low 16 bits: packet count, high 16 bits: packet index
                    int nParam = nPacketNum & 0xFFFF;
                    nParam += (i << 16) & 0xFFFF0000;
                    this.mInData.setParam(nParam);
                    sendCMDData(nDevIndex, this.mInData);
                    // Presetting the flag to -1 means a chunk that gets no reply fails, with code
                    // -21000 - (-1) = -20999, instead of passing on the -125 left by the previous
                    // chunk.
                    this.mOutData.setFlag((byte) -1);
                    readCMDData(nDevIndex, 114, this.mOutData, 3000);
                    if (!(this.mOutData.getFlag() == -125)) {
                        throw FingerprintSensorException.responseDataFailed(-21000 - this.mOutData.getFlag());
                    }
                    nRemindLen -= nSendLen;
                }
                this.mOutData.setFlag((byte) -1);
                readCMDData(nDevIndex, 114, this.mOutData, 100000);
                if (this.mOutData.getFlag() != 97) {
                    throw FingerprintSensorException.responseDataFailed(-21000 - this.mOutData.getFlag());
                }
                return;
            }
            throw FingerprintSensorException.responseDataFailed(-21000 - this.mOutData.getFlag());
        }
    }

    /**
     * Returns the fixed gVersion constant; nothing is queried from the device.
     */
    public String version() {
        return gVersion;
    }
}
