/*
 * Finds attached USB devices whose vendor and product ID match configured values, opens one
 * through the Android USB host API, and carries bulk reads, writes and control transfers to it.
 * init builds the list of candidates. open picks an interface and its bulk endpoints, claims the
 * interface, wraps the connection in a USBHandler kept in usbHandlerList, and reads an ASCII
 * serial number from a string descriptor. The transfer methods then act on that handler, while
 * each open also copies the connection details into mZKUSBHOSTAPIService for getConnectionService
 * and reset. Teardown is close to release a handler, free to drop it from the list, or destroy to
 * release everything, and a private group of vendor control requests sets up a serial line for
 * SetConfigUsb.
 */
package com.quanetia.android.biometric.core.device.usb;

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
import com.quanetia.android.biometric.core.device.usb.exception.USBTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class USBTransportDevice extends TransportDevice {

	private List<USBHandler> usbHandlerList = new ArrayList<USBHandler>();
	
	/**
	 * Devices whose vendor and product ID both equal the configured filter; init rebuilds it and
	 * open(int) indexes into it.
	 */
	private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();
	
	private static final int INTERFACE_SUBCLASS = 6;
	private static final int INTERFACE_PROTOCOL = 80;
	private boolean mbConnectExcept = false;//是否出现异常
	/**
	 * While false, which is the default, control and controlEx make a single attempt;
	 * setCtlRetryFlag turns on retrying until the timeout passes.
	 */
	private boolean mbCtlRetry = false;
	private Context mContext = null;
	/**
	 * Holds the vendor and product ID, file descriptor, bus and device numbers, endpoints and
	 * connection of the most recently opened device; reset reads them back and destroy replaces it
	 * with a fresh instance.
	 */
	private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
	/**
	 * Never reassigned in this class, so the transfer, serial number and teardown methods always
	 * use the handler at position 0, and their index arguments only show up in log messages.
	 */
	private int mCurIndex = 0;
	
	/**
	 * Interface chosen by the latest startUSBHandler; it keeps its earlier value when a scan finds
	 * no match.
	 */
	private UsbInterface mUsbInterface = null;
	
	/**
	 * Filled from parameters by filterUSBDevice and -1 until then; startUSBHandler passes them to
	 * ToolUtils.isNIDFPSensor.
	 */
	private int mFilterVendorID = -1;
	private int mFilterProductID = -1;
	
	private String mDeviceName = "";

	/**
	 * Issues a standard GET_DESCRIPTOR request: 0x300 puts descriptor type 3 (string) in the high
	 * byte of wValue and desc_index in the low byte, so index 3 gives 0x0303; langid goes in
	 * wIndex and the transfer waits up to 1000 ms.
	 */
	int getString_descriptor(USBHandler usbHandler, byte desc_index, short langid, byte[] data, int length)
	{
		int descType = 0x300;
		return usbHandler.control(
							USB_ENDPOINT_DIR_IN, 
							USB_REQ_GET_DESCRIPTOR,
							(descType | desc_index),
							langid,
							data, length, 
							1000);
	}

	/**
	 * Makes two requests and returns "" on any failure. String index 0 comes first because its
	 * reply lists the supported language IDs after a 2-byte header, so at least 4 bytes are needed
	 * to take the first one; the second request asks for the wanted string in that language.
	 */
	private String getUsbdescriptor_ascii(USBHandler usbHandler, byte desc_index)
	{
		String descriptor = "";
		final int nRemaining = 128;
		byte[] pData = new byte[256];
		final int ret = getString_descriptor(usbHandler, (byte)0, (short)0, pData, pData.length);
		if( ret < 4 )
		{
			LogHelper.e("getUsbdescriptor_ascii failed, ret:"+ret);
		}
		else
		{
			// The LANGID is little-endian. pData[2] is masked so that a low byte of 0x80 or above
			// does not sign-extend into the high byte; the short cast keeps only 16 bits.
			final short langid = (short)((pData[2] & 0xFF) | (pData[3] << 8));
			int ret2 = getString_descriptor(usbHandler, desc_index, langid, pData, pData.length);
			if( ret2 < 0 )
			{
				LogHelper.e("getUsbdescriptor_ascii2 failed, ret:"+ret2);
			}
			else
			{
				byte data[] = new byte[nRemaining];
                // The reply must be a string descriptor (type byte 3) whose declared length
                // pData[0] does not exceed the number of bytes actually received.
                if (pData[1] != USB_DT_STRING) {
                	LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
                } else if( pData[0] > ret2 ){
                	LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
                } else {
                    int dataIndex = 0;
                    // The body is UTF-16LE, two bytes per character from offset 2, and a unit with
                    // a nonzero high byte becomes '?'. Example: bytes 8,3,'A',0,'B',0,0x30,0x4E
                    // give "AB?". At most 127 characters are kept.
                    for (int i = 2; i < pData[0] && dataIndex < nRemaining-1; i += 2) {
                        if (pData[i + 1] != 0) {//not ascii string
                            data[dataIndex++] = 0x3f;
                        } else {
                            data[dataIndex++] = pData[i];
                        }
                    }
					LogHelper.i("getUsbdescriptor_ascii2 data length:"+dataIndex);
                    descriptor =  new String(data, 0, dataIndex);
                }
            }
        }
        return descriptor;
    }
	
	public USBTransportDevice(Context context){
		super(context);
	}
	
	@Override
	public int init() throws USBTransportException {
		// Falls back to the application context when none was given; with neither available the
		// device cannot be set up.
		if(null == context && null == (context = ToolUtils.getApplicationContext())){
			throw USBTransportException.initUSBDeviceFailed();
		}
		// Handlers from an earlier init are closed and both lists emptied before scanning again,
		// so the returned count covers only the devices attached now.
		for (USBHandler usbHandler : usbHandlerList) {
			usbHandler.close();
		}
		usbHandlerList.clear();
		filterUSBDeviceList.clear();
		
		filterUSBDevice();
		int usbCount = countValidDevice();
		if(usbCount > 0){
			LogHelper.i("found "+usbCount+" devices");
		}else{
			// Finding no matching device is an error rather than a count of zero.
			throw USBTransportException.initUSBDeviceFailed();
		}
		return usbCount;
	}

	@Override
	public void open(Object object) throws BiometricTransportException {
		// Opens a device supplied by the caller, bypassing the filtered list; -1 makes
		// startUSBHandler use that device and appears only in log messages.
		UsbDevice usbDevice = (UsbDevice)object;
		if(null == usbDevice){
			throw USBTransportException.openInvalidUSBDevice();
		}
		if(!startUSBHandler(-1 ,usbDevice)){
			throw USBTransportException.openUSBDeviceFailed();
		}
	}
	
	private void filterUSBDevice(){
        Map<String, UsbDevice> usbDeviceList = USBHandler.getUSBDeviceList(context);
		
		// Both keys must be set in parameters before init; if a lookup yields null, unboxing it
		// throws NullPointerException. A device is kept only when both IDs match exactly.
		mFilterVendorID = (Integer)parameters.get("param.key.vid");
		mFilterProductID = (Integer)parameters.get("param.key.pid");
		for(UsbDevice device : usbDeviceList.values()){
			int vid = device.getVendorId();
			int pid = device.getProductId();
			if (vid == mFilterVendorID && pid == mFilterProductID) {
                filterUSBDeviceList.add(device);
				LogHelper.w("This usb device confirms with specific [VID=" + mFilterVendorID + ", PID=" + mFilterProductID + "]\nDevice info: " + device.toString());
            } else {
            	LogHelper.w("Those usb device don't confirm with specific [VID=" + mFilterVendorID + ", PID=" + mFilterProductID + "]\nDevice info: " + device.toString());
            }
		}
	}
	
	public int countValidDevice() {
		return filterUSBDeviceList.size();
	}

	@Override
	public void open(int index) throws USBTransportException {
		// Indexes refer to filterUSBDeviceList as built by the last init.
		if(index >= countValidDevice()){
			LogHelper.e("Invalid usb device " + index + " !");
			throw USBTransportException.openInvalidUSBDevice();
		}
		if(!startUSBHandler(index,null)){
			throw USBTransportException.openUSBDeviceFailed();
		}
	}
	
	/**
	 * Runs in a fixed order: open the connection, select an interface and its bulk endpoints,
	 * claim the interface, then record the connection details and read the serial number. Each
	 * early failure closes the connection it opened and returns false, and the handler joins
	 * usbHandlerList only after every check has passed.
	 */
	private boolean startUSBHandler(int index,UsbDevice device){
		UsbDevice usbDevice = null;
		if(device != null){
			usbDevice = device;
		}else{
			usbDevice = filterUSBDeviceList.get(index);
		}
		if (null == usbDevice) {
			LogHelper.e("invalid device!");
			return false;
		}
		
		mDeviceName = "";
		
		UsbDeviceConnection usbDeviceConnection = USBHandler.getUsbManager(context).openDevice(usbDevice);
		if (usbDeviceConnection == null) {
			LogHelper.e("Open usb device " + index + " failed because of USBDeviceConnection is null!");
			return false;
		}
		USBHandler usbHandler = new USBHandler(context);

        if (0 >= usbDevice.getInterfaceCount()) {
			LogHelper.e("Opening device " + index + " failed because of getInterfaceCount <= 0!");
			usbDeviceConnection.close();
            return false;
        }
		// The branch follows the configured filter IDs, not the IDs of the device being opened,
		// which matters when open(Object) is given another device. Every interface is scanned for
		// the class, subclass and protocol triple; when several match, the last one's interface
		// and endpoints win.
		if (ToolUtils.isNIDFPSensor(mFilterVendorID, mFilterProductID)) {
			int interfaceCount = usbDevice.getInterfaceCount();
			for (int i = 0; i < interfaceCount; ++i) {
				UsbInterface usbInterface = usbDevice.getInterface(i);
				LogHelper.i("found usb interface: " + usbInterface);
				if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
						&& usbInterface.getInterfaceSubclass() == INTERFACE_SUBCLASS
						&& usbInterface.getInterfaceProtocol() == INTERFACE_PROTOCOL) {
					int endpointCount = usbInterface.getEndpointCount();
					if (2 != endpointCount) {
						LogHelper.w("inteface endpoint count != 2");
					}
					for (int j = 0; j < endpointCount; ++j) {
						UsbEndpoint endpoint = usbInterface.getEndpoint(j);
						if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
								usbHandler.setOutEndpoint(endpoint);
							} else {
								usbHandler.setInEndpoint(endpoint);
							}
						}
					}
					mUsbInterface = usbInterface;
				} else {
					LogHelper.w("device interface not suitable!");
				}
			}
		} else {
			// Other devices always use interface 0; endpoints are matched by comparing the whole
			// attributes value with the bulk type, and a later endpoint of the same direction
			// replaces an earlier one.
			UsbInterface usbInterface = usbDevice.getInterface(0);
			
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
	            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
	            
	            if (endpoint.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
	            	if(endpoint.getDirection() == UsbConstants.USB_DIR_IN){
	            		usbHandler.setInEndpoint(endpoint);
	            	}else if(endpoint.getDirection() == UsbConstants.USB_DIR_OUT){
	            		usbHandler.setOutEndpoint(endpoint);
	            	}
	            }
	        }
	        
	        mUsbInterface = usbInterface;
		}
		
        LogHelper.i("inEndpoint="+usbHandler.getInEndpoint());
 		LogHelper.i("outEndpoint="+usbHandler.getOutEndpoint());
		// Only the IN endpoint is required; a missing OUT endpoint is recorded as address 0 below.
		if(usbHandler.getInEndpoint() == null){
			LogHelper.e("Opening device " + index + " failed because of start USBHandler failed!");
			usbDeviceConnection.close();
			return false;
		}
        
        
		// force=true lets Android detach a kernel driver bound to the interface so this connection
		// can use it.
		usbDeviceConnection.claimInterface(mUsbInterface, true);
		
		usbHandler.setUsbDeviceConnection(usbDeviceConnection);
		usbHandler.setUsbInterface(mUsbInterface);
		USBHandler.setCurrentDeviceIndex(mCurIndex);
		
		usbHandler.setUsbConnectionConfig(usbDevice.getVendorId(), usbDevice.getProductId(), usbDeviceConnection.getFileDescriptor(), usbHandler.getInEndpoint() == null ? 0 : usbHandler.getInEndpoint().getAddress(), usbHandler.getOutEndpoint() == null ? 0 : usbHandler.getOutEndpoint().getAddress());
		
		String name = usbDevice.getDeviceName();
		mDeviceName = name;
		mZKUSBHOSTAPIService.setDeviceName(mDeviceName);
		String[] parts = null;
		// Android names devices by path, so the last two segments are taken as bus and device
		// numbers: a name ending in /001/002 gives busnum 1 and devnum 2. Fewer than two segments
		// leave both at 0, and a non-numeric segment makes parseInt throw NumberFormatException.
		if(!TextUtils.isEmpty(name)){
			parts = name.split("/");
		}
		int busnum = 0;
		int devnum = 0;
		if(parts != null && parts.length >= 2){
			busnum = Integer.parseInt(parts[parts.length - 2]);
			devnum = Integer.parseInt(parts[parts.length - 1]);
		}
		
		mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(), usbDevice.getProductId(), usbDeviceConnection.getFileDescriptor(), busnum, devnum);
		LogHelper.i("Open usb device " + index + " OK");
		mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
		mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());
		mZKUSBHOSTAPIService.setUSBDevConn(usbDeviceConnection);
		// Inserting at mCurIndex (0) puts the newest handler first and shifts any handler still
		// held to the right, so later calls act on the device opened last.
		usbHandlerList.add(mCurIndex, usbHandler);
		String strSerialNumber = "";
		//读串号 非五代
		if((usbDevice.getVendorId() == IDRVID) && (usbDevice.getProductId() == IDRPID))
		{
			//五代不读也行
		}
		else
		{
			// String index 3 is read for every device except the IDRVID/IDRPID one, which keeps an
			// empty serial number; an unreadable descriptor also yields "".
			strSerialNumber = getUsbdescriptor_ascii(usbHandler, (byte) 3);
		}
		usbHandler.setStrSerialNumber(strSerialNumber);
		return true;
	}

	@Override
	public void control(int index, byte[] buffer, int length, int timeout)
			throws USBTransportException {

		
		LogHelper.d("Start control USB device " + index);
		// Fails at once when nothing has been opened or the slot holds null.
		if(0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)){
			throw USBTransportException.operateInvalidUSBDevice();
		}
		
		if (!isValidBufferLength(buffer, length)) {
			throw USBTransportException.invalidBufferLength();
		}
		
		if(null != buffer && buffer.length > 0){
			// Only the first length bytes are dumped, because the buffer may be larger than the
			// transfer.
			ToolUtils.outputHexString(buffer, 0, length);
		}
		
		// Retries happen only while mbCtlRetry is set and the elapsed time is under timeout.
		// Math.abs keeps a clock step backwards from ending the loop early. If timeout is 0 or
		// less, the transfer is still sent once.
		long nTickStart = System.currentTimeMillis();
		int ret = 0;
		do
		{
			ret = usbHandlerList.get(mCurIndex).control(buffer, length, timeout);
			if(ret >= 0 || !mbCtlRetry)
			{
				
				break;
			}
			LogHelper.e("device name:"+mDeviceName+",control fail, ret: " + ret);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while((Math.abs(System.currentTimeMillis()-nTickStart)<timeout));
		// Without retry, or once the timeout has passed, a negative result becomes an exception
		// that carries the value the platform returned.
		if (ret < 0) {
			LogHelper.e("Control USB device " + index
					+ " failed!\nAndroid UsbDeviceConnection return ret is"
					+ ret);
			throw USBTransportException.controlUSBDeviceFailed(ret);
		}
		
	}
	
	public void control(byte[] buffer, int length, int timeout)
			throws USBTransportException {
		// These shortcut overloads use USBHandler's static current index, which startUSBHandler
		// sets to mCurIndex.
		control(USBHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	@Override
	public void controlEx(int index, int requestType, int request, int value, int addr, byte[] buffer, int length, int timeout)
			throws USBTransportException {

		
		LogHelper.d("Start control USB device Extension" + index);
		if(0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)){
			throw USBTransportException.operateInvalidUSBDevice();
		}
		
		if (!isValidBufferLength(buffer, length)) {
			throw USBTransportException.invalidBufferLength();
		}
		
		if(null != buffer && buffer.length > 0){
			// Unlike control, the whole buffer is dumped here, not just the first length bytes.
			ToolUtils.outputHexString(buffer);
		}
		
		int ret = 0;
		long nTickStart = System.currentTimeMillis();
		do {
			ret = usbHandlerList.get(mCurIndex).control(requestType, request, value,addr,buffer, length, timeout);
			// As in control(), a result of 0 (a request without data) counts as success.
			if(ret >= 0 || !mbCtlRetry)
			{
				break;
			}
			LogHelper.e("device name:"+mDeviceName+",control fail, ret: " + ret);
			try {
				// Retries here wait 50 ms between attempts, against 5 ms in control.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while(Math.abs(System.currentTimeMillis()-nTickStart)<timeout);
		if(ret<0){
			LogHelper.e("Control USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
			throw USBTransportException.controlUSBDeviceFailed(ret);
		}
			
	}
	
	public void controlEx(int requestType, int request, int value, int addr,
			byte[] buffer, int length, int timeout)
			throws USBTransportException {
		controlEx(USBHandler.getCurrentDeviceIndex(), requestType, request, value, addr,buffer, length, timeout);
	}
	
	
	/**
	 * A null buffer passes, so transfers without data are allowed; a non-null buffer must hold at
	 * least length bytes, so a 4-byte buffer with length 8 fails.
	 */
	private boolean isValidBufferLength(byte[] buffer,int length)throws USBTransportException{
		boolean b = true;
		if(null != buffer && buffer.length < length){
			b = false;
			LogHelper.e("Buffer length is less than specified length!");
		}
		return b;
	}

	@Override
	public int read(int index, byte[] buffer, int length, int timeout)
			throws USBTransportException {
		LogHelper.d("Start read USB device " + index+",length="+length);
		if(0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)){
			throw USBTransportException.operateInvalidUSBDevice();
		}
		int ret = 0;
		if(!isValidBufferLength(buffer, length)){
			throw USBTransportException.invalidBufferLength();
		}

		long tickStart = System.currentTimeMillis();
		// Polls every 10 ms until it gets a positive byte count or the timeout elapses; a result
		// of 0 is retried as well as errors. With a timeout of 0 or less the read is tried once.
		while((ret = usbHandlerList.get(mCurIndex).read(buffer, length, timeout)) <= 0
				&& Math.abs(System.currentTimeMillis()-tickStart) < timeout){
			ToolUtils.sleep(10);
		}
		
		// Failures do not throw here: -1 is logged as a timeout, any other non-positive result as
		// an error, and both return 0, so callers must read 0 as no data.
		if(ret == -1){
			LogHelper.w("Read USB device " + index + " timout!");
			return 0;
		}
		
		if(ret <= 0){
			LogHelper.e("Read USB device " + index + " failed!Android UsbDeviceConnection return ret is "+ret);
			return 0;
		}

		ToolUtils.outputHexString(buffer, 0, ret);
		return ret;
	}

	public int read(byte[] buffer, int length, int timeout)
			throws USBTransportException {
		return read(USBHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	@Override
	public void write(int index, byte[] buffer, int length, int timeout)
			throws USBTransportException {
		
		LogHelper.d("Start write USB device " + index);
		if(0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)){
			throw USBTransportException.operateInvalidUSBDevice();
		}
		
		if (!isValidBufferLength(buffer, length)) {
			throw USBTransportException.invalidBufferLength();
		}

		ToolUtils.outputHexString(buffer, 0, length);
		// A write is tried once with no retry, and a result of 0 counts as failure just like a
		// negative one.
		int ret = usbHandlerList.get(mCurIndex).write(buffer, length, timeout);
		if (ret <= 0) {
			LogHelper.e("DeviceName:"+mDeviceName+",Write USB device " + index
					+ " failed!\nAndroid UsbDeviceConnection return ret is "
					+ ret);
			throw USBTransportException.writeUSBDeviceFailed(ret);
		}
	}

	public void write(byte[] buffer, int length, int timeout)
			throws USBTransportException {
		write(USBHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	@Override
	public void close(int index) throws USBTransportException {
		if (usbHandlerList.size() > 0) {
			try {
				// Closes the handler but leaves it in usbHandlerList; free removes it, so a full
				// release is close followed by free.
				usbHandlerList.get(mCurIndex).close();
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to close! Your invalid index is "
						+ index);
				throw USBTransportException
						.closeUSBTransportException(-9);
			}
		} else {
			LogHelper.w("No any working USB device, don't need to close");
		}
	}
	
	@Override
	public void free(int index) throws USBTransportException {
		if (usbHandlerList.size() > 0) {
			try {
				// Removes the entry without closing it, so close must come first for the
				// connection to be released.
				usbHandlerList.remove(mCurIndex);
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to free! Your invalid index is "
						+ index);
				throw USBTransportException
						.freeUSBDeviceFailed(-10);
			}
		} else {
			LogHelper.w("No any working USB device, don't need to free");
		}
	}

	@Override
	public void destroy() {
		// Releases every handler and clears the shared static USBHandler state. parameters and
		// context are dropped, so parameters must be set again before init, while init can recover
		// a context through ToolUtils; the fresh service object discards the last device's
		// details.
		if(usbHandlerList.size() > 0){
			Iterator<USBHandler> iterator = usbHandlerList.iterator();
			while (iterator.hasNext()) {
				USBHandler usbHandler = iterator.next();
				if(null != usbHandler){
					usbHandler.close();
				}
			}
			usbHandlerList.clear();
		}
		
		USBHandler.reset();
		filterUSBDeviceList.clear();
		parameters = null;
		context = null;
		mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
	}

	@Override
	public TransportType getType() {
		return TransportType.USB;
	}

	@Override
	public boolean isConnectExcepted() {
		return mbConnectExcept;
	}

	@Override
	public Object getConnectionService() {
		// Callers get the shared service object, so they see the details of whichever device was
		// opened last.
		return mZKUSBHOSTAPIService;
	}

	@Override
	public void setCtlRetryFlag(boolean bFlag) {
		mbCtlRetry = bFlag;
	}

	@Override
	public String getSerialNumber(int index) {
		if (usbHandlerList.size() > 0) {
			// Returns the serial number read when the latest device was opened, or "" when nothing
			// is open.
			return usbHandlerList.get(mCurIndex).getStrSerialNumber();
		}
		return "";
		
	}

	@Override
	public void reset2(int index) throws BiometricTransportException {
	}
	
	//set com
	private int DEFAULT_TIMEOUT = 500;
	/**
	 * Vendor request with no data stage; request type 0x40 means host-to-device, vendor, device
	 * recipient. Each UART helper waits up to DEFAULT_TIMEOUT, 500 ms.
	 */
	private int Uart_Control_Out(UsbDeviceConnection connection, int request, int value, int index) {
		return connection.controlTransfer(0x40, request, value, index,
				null, 0, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Vendor request that reads length bytes into buffer; 0xc0 is the device-to-host form of the
	 * same request type.
	 */
	private int Uart_Control_In(UsbDeviceConnection connection, int request, int value, int index, byte[] buffer, int length) {
		return connection.controlTransfer(0xc0, request, value, index,
				buffer, length, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Sends the complement of the control bits as wValue: control 0x60 becomes ~0x60, whose low 16
	 * bits are 0xFF9F.
	 */
	private int Uart_Set_Handshake(UsbDeviceConnection connection, int control) {
		return Uart_Control_Out(connection, 0xA4, ~control, 0);
	}
	
	/**
	 * Maps bit 0x004 to 0x40 and bit 0x002 to 0x20. The clear tests run after the set tests, so a
	 * bit named in both ends up cleared; since control starts at 0, clear can only undo bits from
	 * the same call. set=6 gives 0x60.
	 */
	private int Uart_Tiocmset(UsbDeviceConnection connection, int set, int clear) {
		int control = 0;
		if ((set & 0x004) != 0)
			control |= 0x0040;
		if ((set & 0x002) != 0)
			control |= 0x0020;
		if ((clear & 0x004) != 0)
			control &= ~0x0040;
		if ((clear & 0x002) != 0)
			control &= ~0x0020;
		return Uart_Set_Handshake(connection, control);
	}
	
	/**
	 * Packs the line settings into wValue and the baud rate into wIndex of one 0xA1 request, and
	 * returns false only if that request fails; the result of the flow-control step is ignored.
	 */
	private boolean SetConfig(UsbDeviceConnection connection, int baudRate,byte dataBit, byte stopBit, byte parity, byte flowControl)
	{
		int value = 0;
		int index = 0;
		char valueHigh = 0;
		char valueLow = 0;
		char indexHigh = 0;
		char indexLow = 0;
		// Unknown parity codes fall back to none, and unknown data bit counts below fall back to
		// 8.
		switch (parity) {
		case 0: //NONE
			valueHigh = 0;
			break;
		case 1: //ODD
			valueHigh |= 0x08;
			break;
		case 2: //Even
			valueHigh |= 0x18;
			break;
		case 3: //HIGH
			valueHigh |= 0x28;
			break;
		case 4: //LOW
			valueHigh |= 0x38;
			break;
		default:
			valueHigh = 0;
			break;
		}
		
		// Any stop bit value other than 2 is sent as one stop bit.
		if(stopBit == 2)
		{
			valueHigh |= 0x04;
		}
		
		switch (dataBit) {
        case 5:
        	valueHigh |= 0;
            break;
        case 6:
        	valueHigh |= 1;
            break;
        case 7:
        	valueHigh |= 2;
            break;
        case 8:
        	valueHigh |= 3;
            break;
        default:
        	valueHigh |= 3;
            break;
		}
		valueHigh |= 0xc0;//C0
		valueLow = 0x9c;
		// Worked case for 8 data bits, 1 stop bit and no parity: the high byte is 3 | 0xC0 = 0xC3,
		// so value = 0xC39C.
		value |= valueLow;
		value |= (valueHigh << 8);
		
		
		// Each supported rate maps to a fixed pair of bytes; any other rate gets the same pair as
		// 9600.
		switch (baudRate) {
        case 50:
            indexLow = 0;
            indexHigh = 22;
            break;
        case 75:
            indexLow = 0;
            indexHigh = 100;
            break;
        case 110:
            indexLow = 0;
            indexHigh = 150;
            break;
        case 135:
            indexLow = 0;
            indexHigh = 169;
            break;
        case 150:
            indexLow = 0;
            indexHigh = 178;
            break;
        case 300:
            indexLow = 0;
            indexHigh = 217;
            break;
        case 600:
            indexLow = 1;
            indexHigh = 100;
            break;
        case 1200:
            indexLow = 1;
            indexHigh = 178;
            break;
        case 1800:
            indexLow = 1;
            indexHigh = 204;
            break;
        case 2400:
            indexLow = 1;
            indexHigh = 217;
            break;
        case 4800:
            indexLow = 2;
            indexHigh = 100;
            break;
        case 9600:
            indexLow = 2;
            indexHigh = 178;
            break;
        case 19200:
            indexLow = 2;
            indexHigh = 217;
            break;
        case 38400:
            indexLow = 3;
            indexHigh = 100;
            break;
        case 57600:
            indexLow = 3;
            indexHigh = 152;
            break;
        case 115200:
            indexLow = 3;		
            indexHigh = 204;
            break;
        case 230400:
            indexLow = 3;		
            indexHigh = 230;
            break;
        case 460800:
            indexLow = 3;		
            indexHigh = 243;
            break;
        case 921600:
            indexLow = 7;		
            indexHigh = 243;
            break;
        case 500000:
            indexLow = 3;		
            indexHigh = 244;		
            break;
        case 1000000:
            indexLow = 3;		
            indexHigh = 250;		
            break;
        case 2000000:
            indexLow = 3;		
            indexHigh = 253;		
            break;
        case 3000000:
            indexLow = 3;		
            indexHigh = 254;		
            break;
        default:
            indexLow = 2;		
            indexHigh = 178;	
            break;
        }
		// 0x88 is ORed into the low byte. For 9600, low 2 | 0x88 = 0x8A and high 178 = 0xB2, so
		// index = 0xB28A; 115200 gives 0xCC8B.
		indexLow = (char)(indexLow | 0x88);
		indexLow &= 0xFF;
		index |= indexLow;
		index |= (indexHigh << 8);

		if (Uart_Control_Out(connection, 0xA1, value, index) < 0)
			return false;
		// Only flowControl 1 sends the handshake request, through Uart_Tiocmset with set=6 and
		// clear=0.
		if (flowControl == 1)
			Uart_Tiocmset(connection, 6, 0);

		return true;
	}

	@Override
	public boolean SetConfigUsb(int index, int baudRate) {
		// Only index 0 is accepted, and the connection comes from the handler at mCurIndex, so a
		// device must be open or get throws IndexOutOfBoundsException.
		if(index != 0)
		{
			return false;
		}
		UsbDeviceConnection connection = usbHandlerList.get(mCurIndex).getUsbDeviceConnection();
		byte[] buff = new byte[8];
		// This is a fixed sequence of vendor requests sent in order. Only the two IN reads and the
		// final line configuration are checked for errors; a failed OUT step before them goes
		// unnoticed. The line is always set to 8 data bits, 1 stop bit, no parity and no flow
		// control.
		Uart_Control_Out(connection, 0xA1, 0, 0);	
		int status = Uart_Control_In(connection, 0x5f, 0x0000, 0x0000, buff, 2);
		if(status < 0)
		{
			return false;
		}		
		Uart_Control_Out(connection, 0x9A, 0x1312, 0xD982);
		Uart_Control_Out(connection, 0x9A, 0x0F2C, 0x0004);
		status = Uart_Control_In(connection, 0x95, 0x2518, 0x0000, buff, 2);
		if(status < 0)
		{
			return false;
		}
		Uart_Control_Out(connection, 0x9A, 0x2727, 0x0000);
		Uart_Control_Out(connection, 0xA4, 0x00FF, 0x0000);
		
		if(SetConfig(connection, baudRate, (byte) 8 ,(byte) 1, (byte)0,(byte) 0) == false)
		{
			return false;
		}
		return true;
	}

	@Override
	public void getUsbConnectionConfig(int index, int[] vid, int[] pid, int[] fd,
			int[] inPoint, int[] outPoint) {
		if(usbHandlerList.size() > 0){
			try {
				// The handler was given vid, pid, file descriptor and endpoint addresses in
				// startUSBHandler; with nothing open the arrays are left untouched.
				usbHandlerList.get(mCurIndex).getUsbConnectionConfig(vid,pid,fd,inPoint,outPoint);
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to close! Your invalid index is "+ index);
			}
		}else{
			LogHelper.w("No any working USB device, don't need to close");
		}
	}
	
	@Override
	public void reset(int index) throws USBTransportException 
	{
		// Uses the details stored by the last open rather than the index argument; after destroy
		// they come from a fresh ZKUSBHOSTAPIService.
		ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(), mZKUSBHOSTAPIService.getProductID(), mZKUSBHOSTAPIService.getFD(), mZKUSBHOSTAPIService.getBusNum(), 
				mZKUSBHOSTAPIService.getDevAddr(), mZKUSBHOSTAPIService.getInEndPointAddr(), mZKUSBHOSTAPIService.getOutEndPointAddr());
	}
	/**
	 * Standard USB values for the descriptor reader: the IN direction bit, the GET_DESCRIPTOR
	 * request and the string descriptor type.
	 */
	private static final int USB_ENDPOINT_DIR_IN = 0x80;
	private static final int USB_REQ_GET_DESCRIPTOR = 0x06;
	private static final int USB_DT_STRING = 0x03;
	/**
	 * Device IDs for which no serial number is read when the device is opened.
	 */
	private static final int IDRVID = 0x400;
	private static final int IDRPID = 0xC35A;
}
