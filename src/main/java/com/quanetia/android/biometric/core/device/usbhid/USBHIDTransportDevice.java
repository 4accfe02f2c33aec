package com.quanetia.android.biometric.core.device.usbhid;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;

import com.quanetia.android.biometric.ZKUSBDeviceCtl;
import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.device.usbhid.exception.USBHIDTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class USBHIDTransportDevice extends TransportDevice {

    private List<USBHIDHandler> usbHandlerList = new ArrayList<>();
    private List<UsbDevice> filterUSBDeviceList = new ArrayList<>();
    private boolean mbConnectExcept = false;
    private UsbInterface mUsbInterface = null;
    private static final int INTERFACE_SUBCLASS = 6;
    private static final int INTERFACE_PROTOCOL = 80;
    private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
    private Context mContext = null;
    private byte[] bufSend = new byte[64];
    private byte[] bufRecv = new byte[64];
    private int mCurIndex = 0;
    private int mFilterVendorID = -1;
    private int mFilterProductID = -1;
    private String mDeviceName = "";

    int getString_descriptor(USBHIDHandler usbHandler,byte desc_index, short langid, byte[] data, int length)
    {
        // Standard GET_DESCRIPTOR request. 0x80 is device-to-host, request 0x06 is GET_DESCRIPTOR,
        // and the high byte 0x03 of wValue selects the string type, with desc_index in the low
        // byte. It waits 1000 ms and returns the byte count or a negative value.
        return usbHandler.control(0x80,0x06,0x0300 | desc_index, langid, data, length,1000);
    }



    /**
     * Reads a string descriptor and converts its UTF-16LE content to ASCII, replacing non-ASCII chars with '?'.
     */
    private String getUsbdescriptor_ascii( USBHIDHandler usbHandler,byte desc_index)
    {
        byte[] buffer = new byte[256];
        // Language list first: index 0 with langid 0. At least 4 bytes are needed to hold the
        // length, the type and one language ID.
        int r=getString_descriptor(usbHandler, (byte) 0x00, (short) 0x0000, buffer, 256);
        if (r < 4)
        {
            LogHelper.e("getUsbdescriptor_ascii failed, ret:"+r);
            return "";
        }


        // String descriptor 0 lists language IDs, and its first one sits little-endian in bytes 2
        // and 3. For example, bytes 0x09 and 0x04 give 0x0409, which is then passed as wIndex for
        // the real string.
        int langid=(buffer[2] & 0xFF) | (buffer[3] << 8);
        r=getString_descriptor(usbHandler, desc_index, (short) langid, buffer, 256);
        if (r<0)
        {
            LogHelper.e("getUsbdescriptor_ascii2 failed, ret:"+r);
            return "";
        }

        // Byte 1 is bDescriptorType, and it must be 0x03 (string) before bytes 2 onward are read
        // as text.
        if (buffer[1] != 0x03)
        {
            LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
            return "";
        }

        // bLength is byte 0. If it claims more than was received, the loop below would read bytes
        // the device never sent, so the reply is rejected.
        if (buffer[0] > r)
        {
            LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
            return "";
        }


        int di = 0;
        byte[] data=new byte[128];
        // Walks the UTF-16LE code units from offset 2 up to bLength, keeping only the low byte.
        // Any unit with a non-zero high byte becomes '?'. Output is capped at 127 chars. For
        // example, bLength 10 gives (10-2)/2 = 4 chars.
        for (int si = 2; si < buffer[0] && di < 127; si+=2)
        {
            if (buffer[si + 1] != 0)
                data[di++]='?';
            else
                data[di++] = buffer[si];
        }

        LogHelper.i("getUsbdescriptor_ascii2 data length:"+di);

        return new String(data,0 ,di);
    }

    public USBHIDTransportDevice(Context context) {
        super(context);
    }

    /**
     * data from passing parameters.
     * Initialize related usb devices with connection type of USBHID
     *
     * @return the number of available devices.
     *
     * @throws USBHIDTransportException
     */
    @Override
    public int init() throws USBHIDTransportException {

        // Falls back to the application context. destroy sets context to null, so a later init
        // depends on this path.
        if (null == this.context) {//if application context is empty.
            this.context = ToolUtils.getApplicationContext();//get the context.
            if (null == this.context) {
                throw USBHIDTransportException.initUSBDeviceFailed();
            }
        }

        // Both lists are rebuilt on every init, so handlers opened earlier are closed and dropped.
        for (USBHIDHandler usbHandler : this.usbHandlerList) {
            usbHandler.close();
        }
        this.usbHandlerList.clear();
        this.filterUSBDeviceList.clear();
        this.filterUSBDevice();//Filter available devices.
        int usbCount = this.countValidDevice();//The number of initialized devices.
        if (usbCount > 0) {
            LogHelper.i("found " + usbCount + " devices");
            return usbCount;
        } else {
            throw USBHIDTransportException.initUSBDeviceFailed();
        }
    }
    /**
     * Not supported, always throws; please call open(int index) instead.
     *
     * @param object
     *
     * @throws BiometricTransportException
     */
    @Override
    public void open(Object object) throws BiometricTransportException {
        // Devices are chosen by index into the filtered list, so an Object argument is never
        // accepted.
        throw USBHIDTransportException.openInvalidUSBDevice();
    }

    /**
     * Filter devices which in line with customs parameters from parameter list in usbDeviceList.
     */
    private void filterUSBDevice() {
        Map<String, UsbDevice> usbDeviceList = USBHIDHandler.getUSBDeviceList(context);//Get all devices
        // The parameters map must hold Integer values under these keys. A missing key fails when
        // unboxed into int.
        this.mFilterVendorID = (Integer) this.parameters.get("param.key.vid");//VendorID
        this.mFilterProductID = (Integer) this.parameters.get("param.key.pid");//ProductID
        int vid, pid;//The definition variance which ues to store the attribute value of the current device.
        // Only devices matching both VID and PID are kept, in map iteration order. That order
        // decides which device each index in open(int) refers to.
        for(UsbDevice device : usbDeviceList.values()) {

            vid = device.getVendorId();
            pid = device.getProductId();
            //get device which meet the requirements and add them successively to filterUSBDeviceList
            if ((vid == this.mFilterVendorID) && (pid == this.mFilterProductID)) {
                this.filterUSBDeviceList.add(device);
                LogHelper.w("This usb device confirms with specific [VID=" + this.mFilterVendorID + ", PID=" + this.mFilterProductID + "]\n" + "Device info: " + device.toString());
            } else {
                LogHelper.w("Those usb device don't confirm with specific [VID=" + this.mFilterVendorID + ", PID=" + this.mFilterProductID + "]\n" + "Device info: " + device.toString());
            }
        }
    }

    /**
     * Returns the filterUSBDeviceList size.
     *
     * @return
     */
    public int countValidDevice() {
        return this.filterUSBDeviceList.size();
    }

    /**
     * according to the index from the filterUSBDeviceList start device with a specified index.
     *
     * @param index
     *
     * @throws USBHIDTransportException
     */
    @Override
    public void open(int index) throws USBHIDTransportException {
        if (index >= countValidDevice()) {//throw exception if index >= filterUSBDeviceList size.
            LogHelper.e("Invalid usb device " + index + " !");
            throw USBHIDTransportException.openInvalidUSBDevice();
        }

        // startUSBHandler returns false without throwing; the exception here is the only signal to
        // the caller.
        if (!this.startUSBHandler(index)) {//open failure with the index.if startUSBHandler false.
            throw USBHIDTransportException.openUSBDeviceFailed();
        }
    }

    /**
     * according to the specified index open the device and look for a HID interface with an interrupt
     * in endpoint and an interrupt out endpoint, then set up the handler and the connection service.
     * otherwise return false.
     *
     * @param index
     *
     * @return
     */
    private boolean startUSBHandler(int index) {
        UsbDevice usbDevice = filterUSBDeviceList.get(index);//get UsbDevice from the index
        if (null == usbDevice) {//if device is null
            LogHelper.e("invalid device!");
            return false;
        }

        this.mDeviceName = "";
        UsbDeviceConnection usbDeviceConnection = USBHIDHandler.getUsbManager(this.context).openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            LogHelper.e("Open usb device " + index + " failed because of USBDeviceConnection is null!");
            return false;
        }

        USBHIDHandler usbHandler = new USBHIDHandler(this.context);
        // A device with no interfaces cannot provide the endpoints, so it is refused before
        // scanning.
        if (0 >= usbDevice.getInterfaceCount()) {
            LogHelper.e("Opening device " + index + " failed because of getInterfaceCount <= 0!");
            usbDeviceConnection.close();
            return false;
        }

        UsbInterface usbInterface = null;//define the null UsbInterface,UsbInterface it is an interface of usb device.
        int interfaceCount=usbDevice.getInterfaceCount();
        // There is no break, so when several HID interfaces each have both interrupt endpoints,
        // the last one found wins. Its endpoints and mUsbInterface are what get used.
        for (int i = 0; i< interfaceCount;++i)
        {


            usbInterface = usbDevice.getInterface(i);
            LogHelper.i("found usb interface: "+usbInterface);

            //only HID interfaces are accepted
            if ((UsbConstants.USB_CLASS_HID!=usbInterface.getInterfaceClass()))
            {
                LogHelper.w("device interface not suitable!");
                continue;
            }

            UsbEndpoint inEndpoint = null;
            UsbEndpoint outEndpoint = null;
            int tempCount = usbInterface.getEndpointCount();//endpoint count of the interface
            //define the inEndpoint and outEndpoint:
            // inEndpoint with UsbConstants.USB_DIR_IN and UsbConstants.USB_ENDPOINT_XFER_INT
            // outEndpoint with UsbConstants.USB_DIR_OUT and UsbConstants.USB_ENDPOINT_XFER_INT
            if (tempCount != 2){
                LogHelper.w("inteface endpoint count != 2");
            }

            // Only interrupt endpoints count. If an interface has more than one per direction, the
            // later one overwrites the earlier.
            for(int j = 0; j < tempCount; ++j) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);

                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                    continue;
                }

                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }

            LogHelper.w("inteface inEndpoint:"+inEndpoint+",outEndpoint:"+outEndpoint);

            //if check failure continue check the next interface.
            if (outEndpoint != null && inEndpoint != null) {

                this.mDeviceName = usbDevice.getDeviceName();
                // Android device names look like /dev/bus/usb/001/002. The last two path parts
                // give the bus number (1) and device number (2). If there are fewer parts, both
                // stay 0.
                String[] parts = (!TextUtils.isEmpty(this.mDeviceName)) ? this.mDeviceName.split("/") : null;
                int busnum = 0;
                int devnum = 0;

                if ((parts != null) && (parts.length >= 2)) {
                    busnum = Integer.parseInt(parts[parts.length - 2]);
                    devnum = Integer.parseInt(parts[parts.length - 1]);
                }

                //Original data is obtained from usb and stored in the ZKUSBHOSTAPIService object.
                // API calls ZKUSBHOSTAPIService methods.
                this.mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(), usbDevice.getProductId(),
                        usbDeviceConnection.getFileDescriptor(), busnum, devnum);

                usbHandler.setInEndpoint(inEndpoint);
                usbHandler.setOutEndpoint(outEndpoint);
                usbHandler.setUsbInterface(usbInterface);

                this.mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
                this.mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());
                this.mZKUSBHOSTAPIService.setUSBDevConn(usbDeviceConnection);
                this.mUsbInterface = usbInterface;


            }

        }


        //check the completion of the endpoint, otherwise return false.
        if (usbHandler.getInEndpoint() == null || usbHandler.getOutEndpoint() == null) {
            LogHelper.e("Opening device " + index + " failed because of start USBHandler failed!");
            usbDeviceConnection.close();
            return false;
        }

        // With force set to true, Android detaches any kernel driver bound to the interface before
        // claiming it. This must happen before any transfer on the handler.
        usbDeviceConnection.claimInterface(this.mUsbInterface, true);
        //set the deviceConnection for handler.
        usbHandler.setUsbDeviceConnection(usbDeviceConnection);
        // mCurIndex is never changed in this class, so it is always 0. The handler list is read
        // and modified only at position 0, and the index arguments of the methods below are used
        // only in log text.
        USBHIDHandler.setCurrentDeviceIndex(this.mCurIndex);

        // Inserts at position 0. Any handler already at that position shifts up and is no longer
        // the one used.
        usbHandlerList.add(this.mCurIndex, usbHandler);
        String strSerialNumber="";
        // Index 3 is passed as the string descriptor to read. An empty string is stored when any
        // descriptor step fails, so open still succeeds without a serial number.
        strSerialNumber = getUsbdescriptor_ascii(usbHandler, (byte) 3);
        usbHandler.setStrSerialNumber(strSerialNumber);

        LogHelper.i("Open usb device " + index + " OK");
        return true;
    }

    /**
     * send command to the usb device with the index specified.
     *
     * @param index
     * @param buffer
     * @param length
     * @param timeout
     *
     * @throws USBHIDTransportException
     */
    @Override
    public void control(int index, byte[] buffer, int length, int timeout) throws USBHIDTransportException {
        LogHelper.d("Start control USB device " + index);
        // Every transfer first checks that a handler exists. This throws if open(int) never
        // succeeded or free removed it.
        if (0 >= this.usbHandlerList.size() || null == this.usbHandlerList.get(this.mCurIndex)) {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        if (!isValidBufferLength(buffer, length)) {
            throw USBHIDTransportException.invalidBufferLength();
        }

        // The buffer is logged only when non-null and non-empty, because control requests may
        // carry no data.
        if (null != buffer && buffer.length > 0) {
            ToolUtils.outputHexString(buffer);
        }

        int ret = this.usbHandlerList.get(this.mCurIndex).control(buffer, length, timeout);
        // For control transfers, 0 bytes transferred is success and only negative values fail.
        // write treats 0 as failure.
        if (ret < 0) {
            LogHelper.e("DeviceName:" + this.mDeviceName + "," + "Control USB device " + index +
                    " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
            throw USBHIDTransportException.controlUSBDeviceFailed(ret);
        }
    }

    /**
     * send command to the current device.
     *
     * @param buffer
     * @param length
     * @param timeout
     *
     * @throws USBHIDTransportException
     */
    public void control(byte[] buffer, int length, int timeout) throws USBHIDTransportException {
        this.control(USBHIDHandler.getCurrentDeviceIndex(), buffer, length, timeout);
    }


    /**
     * send a control transfer to the usb device, for USB Extension
     *
     * @param index
     * @param requestType
     * @param request
     * @param value
     * @param addr
     * @param buffer
     * @param length
     * @param timeout
     *
     * @throws USBHIDTransportException
     */
    @Override
    public void controlEx(int index, int requestType, int request, int value, int addr, byte[] buffer, int length, int timeout) throws USBHIDTransportException {
        LogHelper.d("Start control USB device Extension" + index);
        if (0 >= this.usbHandlerList.size() || null == this.usbHandlerList.get(this.mCurIndex)) {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        if (!isValidBufferLength(buffer, length)) {
            throw USBHIDTransportException.invalidBufferLength();
        }

        if (null != buffer && buffer.length > 0) {
            ToolUtils.outputHexString(buffer);
        }

        int ret = this.usbHandlerList.get(this.mCurIndex).control(requestType, request, value, addr, buffer, length, timeout);
        if (ret < 0) {
            LogHelper.e("DeviceName:" + this.mDeviceName + "," + "Control USB device " + index +
                    " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
            throw USBHIDTransportException.controlUSBDeviceFailed(ret);
        }
    }

    /**
     *
     * @param requestType
     * @param request
     * @param value
     * @param addr
     * @param buffer
     * @param length
     * @param timeout
     *
     * @throws USBHIDTransportException
     */
    public void controlEx( int requestType, int request, int value, int addr, byte[] buffer, int length, int timeout) throws USBHIDTransportException {
        this.controlEx(USBHIDHandler.getCurrentDeviceIndex(), requestType, request, value, addr, buffer, length, timeout);
    }

    /**
     * Check the buffer length is less than the specified length
     *
     * @param buffer
     * @param length
     *
     * @return
     *
     * @throws USBHIDTransportException
     */
    private boolean isValidBufferLength(byte[] buffer, int length) throws USBHIDTransportException {
        // A null buffer passes this check. Only a non-null buffer shorter than length is rejected.
        if (null != buffer && buffer.length < length) {
            LogHelper.e("Buffer length is less than specified length!");
            return false;
        }

        return true;
    }

    /**
     * @param index
     * @param buffer
     * @param length
     * @param timeout
     *
     * @return
     *
     * @throws USBHIDTransportException
     */
    @Override
    public int read(int index, byte[] buffer, int length, int timeout) throws USBHIDTransportException {

        LogHelper.d("Start read USB device " + index+",length="+length);
        if (0 >= this.usbHandlerList.size() || null == this.usbHandlerList.get(this.mCurIndex)) {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        int ret = 0;
        if (!this.isValidBufferLength(buffer, length)) {
            throw USBHIDTransportException.invalidBufferLength();
        }

        long tickStart = System.currentTimeMillis();
        // Always reads a full 64-byte report into bufRecv, whatever length is. It retries every 10
        // ms while the read returns 0 or less, and stops once timeout ms have passed since the
        // first attempt.
        while ((ret = this.usbHandlerList.get(this.mCurIndex).read(this.bufRecv, this.bufRecv.length, timeout)) <= 0) {//Retry mechanisms if read fails
            if (Math.abs(System.currentTimeMillis() - tickStart) >= timeout) break;

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // -1 is logged as a timeout and any other non-positive result as a failure. Both return 0
        // instead of throwing, so callers must treat 0 as "no data".
        if (ret == -1) {
            LogHelper.w("Read USB device " + index + " timout!");
            return 0;
        } else if (ret <= 0) {
            LogHelper.e("Read USB device " + index + " failed!" + "Android UsbDeviceConnection return ret is " + ret);
            return 0;
        }

        // Copies ret bytes, up to 64, into the caller's buffer whatever length was passed, as
        // readData's header read relies on; a buffer shorter than the report gets what fits.
        ret = Math.min(ret, buffer.length);
        System.arraycopy(this.bufRecv, 0, buffer, 0, ret);
        ToolUtils.outputHexString(buffer, 0, ret);

        return ret;
    }

    /**
     * @param buffer
     * @param length
     * @param timeout
     *
     * @return
     *
     * @throws USBHIDTransportException
     */
    public int read(byte[] buffer, int length, int timeout) throws USBHIDTransportException {
        return this.read(USBHIDHandler.getCurrentDeviceIndex(), buffer, length, timeout);
    }

    /**
     * Send data to the terminal with specified index.
     *
     * @param index
     * @param buffer
     * @param length
     * @param timeout
     *
     * @throws USBHIDTransportException
     */
    @Override
    public void write(int index, byte[] buffer, int length, int timeout) throws USBHIDTransportException {
        LogHelper.d("Start write USB device " + index);
        if (0 >= this.usbHandlerList.size() || null == this.usbHandlerList.get(this.mCurIndex)) {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        if (!this.isValidBufferLength(buffer, length)) {
            throw USBHIDTransportException.invalidBufferLength();
        }

        ToolUtils.outputHexString(buffer, 0, length);
        int ret = this.usbHandlerList.get(this.mCurIndex).write(buffer, length, timeout);
        // A write that sends 0 bytes is treated as a failure, along with negative results.
        if (ret <= 0) {
            LogHelper.e("DeviceName:" + this.mDeviceName + "," + "Write USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is " + ret);
            throw USBHIDTransportException.writeUSBDeviceFailed(ret);
        }
    }

    /**
     * Send data to the terminal.
     *
     * @param buffer
     * @param length
     * @param timeout
     *
     * @throws USBHIDTransportException
     */
    public void write(byte[] buffer, int length, int timeout) throws USBHIDTransportException {
        this.write(USBHIDHandler.getCurrentDeviceIndex(), buffer, length, timeout);
    }

    /**
     * Close the opened device and interrupt communication with the device.
     *
     * @param index
     *
     * @throws USBHIDTransportException
     */
    @Override
    public void close(int index) throws USBHIDTransportException {
        if (this.usbHandlerList.size() > 0) {
            try {
                // Closes the handler but leaves it in the list. free must be called to remove it.
                this.usbHandlerList.get(this.mCurIndex).close();//close current
            } catch (IndexOutOfBoundsException e) {//Out of bounds
                LogHelper.e("Invalid index to close! Your invalid index is " + index);
                throw USBHIDTransportException.closeUSBTransportException(-9);
            }

        } else {
            LogHelper.w("No any working USB device, don't need to close");
        }

    }

    /**
     * Reclaim resources occupied by devices.
     *
     * @param index
     *
     * @throws USBHIDTransportException
     */
    @Override
    public void free(int index) throws USBHIDTransportException {
        if (this.usbHandlerList.size() > 0) {
            try {
                // Removes the handler without closing it, so close should come first.
                this.usbHandlerList.remove(this.mCurIndex);
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to free! Your invalid index is " + index);
                throw USBHIDTransportException.freeUSBDeviceFailed(-10);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to free");
        }
    }

    /**
     * Empty added devices
     */
    @Override
    public void destroy() {
        // Closes every handler before clearing the list. It then clears the static handler state
        // and drops parameters and context, so init needs new parameters afterwards.
        if (this.usbHandlerList.size() > 0) {
            for(USBHIDHandler itemUSBHIDHandler : this.usbHandlerList) {
                itemUSBHIDHandler.close();
            }

            this.usbHandlerList.clear();
        }

        USBHIDHandler.reset();
        this.filterUSBDeviceList.clear();
        this.parameters = null;
        this.context = null;
    }

    /**
     * Get the device access type.
     *
     * @return
     */
    @Override
    public TransportType getType() {
        return TransportType.USBHID;
    }

    @Override
    public Object getConnectionService() {
        // This is the same service object filled in by startUSBHandler. Before an open succeeds,
        // it holds no connection.
        return mZKUSBHOSTAPIService;
    }

    /**
     * @param bFlag
     */
    @Override
    public void setCtlRetryFlag(boolean bFlag) {

    }

    /**
     * @param index
     *
     * @return
     */
    @Override
    public String getSerialNumber(int index) {
        if (this.usbHandlerList.size() > 0) {
            // Returns the string read during open, or "" if reading it failed or no device is
            // open.
            return this.usbHandlerList.get(this.mCurIndex).getStrSerialNumber();
        }
        return "";
    }

    @Override
    public boolean isConnectExcepted() {
        return mbConnectExcept;
    }

    @Override
    public void reset(int index) throws USBHIDTransportException {
         // Uses the IDs, file descriptor, bus and device numbers and endpoint addresses stored by
         // startUSBHandler. The index argument is not used.
         ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(),mZKUSBHOSTAPIService.getProductID(),
                 mZKUSBHOSTAPIService.getFD(),mZKUSBHOSTAPIService.getBusNum(),
                 mZKUSBHOSTAPIService.getDevAddr(),mZKUSBHOSTAPIService.getInEndPointAddr(),
                 mZKUSBHOSTAPIService.getOutEndPointAddr());
    }

    @Override
    public void reset2(int index) throws BiometricTransportException {
        if ((0 >= this.usbHandlerList.size()) || (null == this.usbHandlerList.get(this.mCurIndex))) {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }
        // Vendor request type 0x40 (host-to-device, vendor, device recipient), request 0xF0, value
        // 0, index 0x30, with no data stage and a 1000 ms timeout.
        controlEx(index, 0x40 ,0xf0, 0x0000, 0x30, null, 0, 1000);
    }
}
