/*
 * Provides a USB transport for a device reached through bulk endpoints, chosen by vendor and
 * product IDs taken from the inherited parameters map. init() filters the attached devices into
 * filterUSBDeviceList. open(int) opens one of them, builds a USBMCUHandler, inserts it into
 * usbHandlerList and registers the connection with the connection service. control, controlEx,
 * read and write then go through the handler at mCurIndex, and close, free and destroy undo these
 * steps. The calls must come in the order init, open, transfers: until a handler exists, transfers
 * throw operateInvalidUSBDevice.
 */
package com.quanetia.android.biometric.core.device.usbmcu;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.device.usbmcu.exception.USBMCUTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class USBMCUTransportDevice extends TransportDevice {
	/**
	 * Holds the handlers of opened devices. Every transfer, close, free and getSerialNumber acts
	 * on the handler at position mCurIndex.
	 */
	private List<USBMCUHandler> usbHandlerList = new ArrayList<USBMCUHandler>(); // usb handler list
	/**
	 * Holds the devices from the last init() whose IDs matched the filter; open(int) indexes into
	 * this list.
	 */
	private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();
	private static final int INTERFACE_SUBCLASS = 0x06;
	private static final int INTERFACE_PROTOCOL = 0x50;
	private boolean mbConnectExcept  = false;
	private boolean mbCtlRetry = false;

	private Context mContext = null;
	private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
	/**
	 * Index of the handler used by all operations. It is never reassigned here, so it stays 0, and
	 * each open inserts its handler in front of any earlier ones.
	 */
	private int          mCurIndex = 0;
	/**
	 * Holds interface 0 of the most recently opened device and is shared across opens. It is
	 * claimed on the connection and handed to the handler.
	 */
	private UsbInterface mUsbInterface = null;
	
	/**
	 * Both IDs stay -1 until filterUSBDevice reads them from parameters. startUSBHandler also
	 * passes them to ToolUtils.isNIDFPSensor.
	 */
	private int mFilterVendorID = -1;
	private int mFilterProductID = -1;
	//read/write buffer
	private byte[] bufRecv = new byte[64];
	private byte[] bufSend = new byte[64];

    /**
     * Appends strLog plus CRLF to idrlog.txt in a fixed directory on external storage, creating
     * the directory and file when they are missing. The stream is closed in finally even if the
     * write fails. Any exception is only printed, so logging never interrupts a transfer. getBytes
     * uses the platform default charset.
     */
    static public void writeLogToFile(String strLog)//使用新开文件写log
    {
        try { //filePath some dir exit on sdcard,dir name:quanetia
            File file1 = new File("/sdcard/quanetia/");
            if(file1.exists() == false) {
                file1.mkdirs();
            }
            String filePath="/sdcard/quanetia/idrlog.txt";
            File file = new File(filePath);
            if(file.exists() == false) {
                File dir = new File(file.getParent());
                dir.mkdirs();
                file.createNewFile();
            }
            // The true argument opens the file in append mode, so it grows across calls and
            // sessions.
            FileOutputStream outStream = new FileOutputStream(file, true);
            strLog+="\r\n";
            try {
                outStream.write(strLog.getBytes());
            } finally {
                outStream.close();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
	 /**
	  * Sends the standard USB GET_DESCRIPTOR request: 0x80 is a device-to-host standard request,
	  * and 6 is GET_DESCRIPTOR. The high byte 0x03 of the value selects a string descriptor and
	  * the low byte holds its index, so index 2 gives 0x0302. The handler's result is returned as
	  * is, with a 1000 ms timeout.
	  */
	 int  getString_descriptor(USBMCUHandler usbHandler,byte desc_index,short langid,byte[] data,int length)
	 {
	        return usbHandler.control(0x80, 6, 0x0300 | desc_index,langid, data, length, 1000);
	 }
	/**
	 * get string desc from Usb Device descriptor
	 * @param desc_index: desc index
	 * @return desc string
	 */
	private String getUsbdescriptor_ascii(USBMCUHandler usbHandler,byte desc_index) {
		// get lang id
		byte[] buffer=new byte[256];
		// String descriptor 0 lists the supported language IDs. A result under 4 bytes means no
		// LANGID follows the 2-byte header.
		int ret=getString_descriptor(usbHandler,(byte) 0x00,(short)0x0000,buffer,256);
		if (ret < 4) {
			LogHelper.e("getUsbdescriptor_ascii failed, ret:"+ret );
			return "";
		}
		// The first LANGID is stored little-endian in bytes 2 and 3; bytes 0x09, 0x04 give 0x0409.
		int langid=(buffer[2]&0xFF)|buffer[3]<<8;
		
		//get serial string
		ret = getString_descriptor(usbHandler,desc_index,(short) langid, buffer, 256);
		if (ret < 0) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, ret:"+ret );
			return "";
		}

		// Byte 1 is the descriptor type, which must be 3 for a string descriptor.
		if (buffer[1]!=0x03) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
			return "";
		}
		
		// Byte 0 is the descriptor's own length, and it must not exceed the byte count actually
		// received.
		if(buffer[0] > ret) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
			return "";
		}
		
		// Characters follow the 2-byte header as UTF-16LE pairs. Each pair becomes one byte, and
		// '?' replaces any character whose high byte is non-zero. For bLength 8 with pairs 'A',0
		// 'B',0 0x34,0x12 the result is "AB?". At most 127 characters are kept.
		byte[] data=new byte[128];
		int dataIndex = 0;
		for (int bufIndex = 2; bufIndex < buffer[0] && dataIndex < 127; bufIndex+=2) {
			if (buffer[bufIndex+1]!=0) {
				data[dataIndex++]='?';
			}
			else {
				data[dataIndex++]=buffer[bufIndex];
			}
		}
		LogHelper.i("getUsbdescriptor_ascii2 data length:"+dataIndex );
		return new String(data,0, dataIndex);
	}
	/**
	 * Only stores the context through the superclass; no USB access happens until init().
	 */
	public USBMCUTransportDevice(Context context) {
		super(context);
	}
	
	/**
	 * 初始化Usb设备
	 * @return 找到的设备数量
	 * @throws USBMCUTransportException 
	 */
	public int init() throws USBMCUTransportException {
		// A null context falls back to the application context from ToolUtils. If that is null
		// too, init fails before touching USB.
		if (null == context) {
			context = ToolUtils.getApplicationContext();
			if (null == context) {
				throw USBMCUTransportException.initUSBDeviceFailed();
			}
		}
		
		// Re-initialising closes and discards previous handlers and the filtered list.
		for (USBMCUHandler usbHandler : usbHandlerList) {
			usbHandler.close();
		}
		usbHandlerList.clear();
		filterUSBDeviceList.clear();
		filterUSBDevice();
		
		// When no device matches, init throws instead of returning 0, so a returned count is
		// always positive.
		int usbCount = countValidDevice();		
		if (usbCount > 0){
			LogHelper.i("found " + usbCount + " devices");
			return usbCount;
		}else {
			LogHelper.e("no device found!");
			throw USBMCUTransportException.initUSBDeviceFailed();
		}
	}
	
	/**
	 * 不支持此方式open，总是抛出异常
	 * @param object usb device index
	 */
	public void open(Object object) throws BiometricTransportException {
		throw USBMCUTransportException.openUSBDeviceFailed();
	}
	/**
	 * 筛选出指定的usb设备
	 */
	private void filterUSBDevice() {
		Map<String, UsbDevice> usbDeviceList = USBMCUHandler.getUSBDeviceList(context);
		
		// Both keys must be present as Integer values; unboxing a missing entry throws
		// NullPointerException.
		mFilterVendorID = (Integer) parameters.get("param.key.vid");
		mFilterProductID = (Integer) parameters.get("param.key.pid");
		
		// Only exact VID and PID matches are kept, in the map's iteration order, and that order
		// fixes the indexes open(int) accepts.
		for (UsbDevice device : usbDeviceList.values()) {
			int vid = device.getVendorId();
			int pid = device.getProductId();
			if (vid == mFilterVendorID && pid == mFilterProductID) {
				filterUSBDeviceList.add(device);
				LogHelper.w("This usb device confirms with specific [VID=" + mFilterVendorID 
						+ ", PID=" + mFilterProductID + "]"
						+ "\nDevice info: " + device.toString());
			} else {
				LogHelper.w("Those usb device don't confirm with specific [VID=" + mFilterVendorID 
						+ ", PID=" + mFilterProductID + "]"
						+ "\nDevice info: " + device.toString());
			}
		}
	}
	
	/**
	 * 获取指定的usb设备的数量
	 * @return 设备数量
	 */
	public int countValidDevice() {
		return filterUSBDeviceList.size();
	}
	
	/**
	 * 开启index指定的usb设备
	 * @param index
	 * @throws USBMCUTransportException
	 */
	public void open(int index) throws USBMCUTransportException {		
		// Only the upper bound is checked here. A negative index reaches filterUSBDeviceList.get,
		// which throws IndexOutOfBoundsException.
		if (index >= countValidDevice()) {
			LogHelper.e("Invalid usb device " + index + " !");
			throw USBMCUTransportException.openInvalidUSBDevice();
		}
		
		if (!startUSBHandler(index)) {
			throw USBMCUTransportException.openUSBDeviceFailed();
		}
	}
	
	/**
	 * Opens the device, picks bulk endpoints on interface 0, claims the interface, then configures
	 * the handler and the connection service and stores the handler. It returns false, closing the
	 * connection, when the device has no interface or lacks an IN/OUT endpoint pair; open(int)
	 * turns that false into openUSBDeviceFailed.
	 */
	private boolean startUSBHandler(int index) {
		UsbDevice usbDevice = filterUSBDeviceList.get(index);
		
		if (null == usbDevice) {
			LogHelper.e("invalid device!");
			return false;
		}
		
		// openDevice returns null when the device cannot be opened, for example when the app has
		// no permission for it.
		UsbDeviceConnection usbDeviceConnection = USBMCUHandler.getUsbManager(context).openDevice(usbDevice);
		if (usbDeviceConnection == null) {
			LogHelper.e("Open usb device " + index + " failed because of USBDeviceConnection is null!");
			return false;
		}
		
		USBMCUHandler usbHandler = new USBMCUHandler(context);
		if (0 < usbDevice.getInterfaceCount()) {
			UsbInterface usbInterface;
			// For the sensor matching this VID/PID pair no endpoints are assigned here, so the
			// null check below decides whether opening continues.
			if(ToolUtils.isNIDFPSensor(mFilterVendorID,mFilterProductID)) {
			 LogHelper.e("is nid fpsensor!");

			}else{
				usbInterface = usbDevice.getInterface(0);

					UsbEndpoint[] inEndPoint = new UsbEndpoint[2];
					UsbEndpoint[] outEndPoint = new UsbEndpoint[2];

					int outIndex = 0;
					int inIndex = 0;

					// Keeps only bulk endpoints: OUT with endpoint number 1, and IN whose address
					// works out to 0x81, which is endpoint number 1 since 0x80|1 == 0x81. Each
					// array holds two endpoints, and only index 0 is used later.
					for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
						UsbEndpoint endpoint = usbInterface.getEndpoint(i);
						if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
							continue;
						if (UsbConstants.USB_DIR_OUT == endpoint.getDirection() && 1 == endpoint.getEndpointNumber()) {
							outEndPoint[outIndex++] = endpoint;
							LogHelper.i("out enpoint type=" + endpoint.getType() + ",num=" + endpoint.getEndpointNumber());
						} else if (UsbConstants.USB_DIR_OUT != endpoint.getDirection() && 0x81 == (0x80 | endpoint.getEndpointNumber())) {
							inEndPoint[inIndex++] = endpoint;
							LogHelper.i("in enpoint type=" + endpoint.getType() + ",num=" + endpoint.getEndpointNumber());
						}
					}

				// mUsbInterface is set only on this branch; the sensor branch leaves whatever an
				// earlier open stored.
				mUsbInterface = usbInterface;
				usbHandler.setOutEndpoint(outEndPoint);
				usbHandler.setInEndpoint(inEndPoint);
			}
			LogHelper.i("inEndpoint=" + usbHandler.getInEndpoint(0));
			LogHelper.i("outEndpoint=" + usbHandler.getOutEndpoint(0));

			// Both directions are required, so a device missing either endpoint is closed again
			// and never enters usbHandlerList.
			if (null == usbHandler.getInEndpoint(0) || null == usbHandler.getOutEndpoint(0)) {
				LogHelper.e("Opening device " + index + " failed because of start USBHandler failed!");
				usbDeviceConnection.close();
				return false;
			}

			// Passing true forces the kernel driver to detach so the interface can be claimed.
			usbDeviceConnection.claimInterface(mUsbInterface, true);
			
			usbHandler.setUsbDeviceConnection(usbDeviceConnection);
			usbHandler.setUsbInterface(mUsbInterface);
			
			// Stores the index statically; the overloads without an index read it back through
			// getCurrentDeviceIndex.
			USBMCUHandler.setCurrentDeviceIndex(mCurIndex);
			// The handler gets the VID, PID, file descriptor and the addresses of the first IN and
			// OUT endpoints.
			usbHandler.setUsbConnectionConfig(usbDevice.getVendorId(), usbDevice.getProductId(), usbDeviceConnection.getFileDescriptor(),
					((usbHandler.getInEndpoint(0)) == null) ? 0 : usbHandler.getInEndpoint(0).getAddress(),
					((usbHandler.getOutEndpoint(0)) == null) ? 0 : usbHandler.getOutEndpoint(0).getAddress());
			String name = usbDevice.getDeviceName();
			
			String[] parts = null;		
			// Android device names look like /dev/bus/usb/001/002, where the last two parts give
			// busnum 1 and devnum 2. A name with fewer than two parts leaves both at 0, and a
			// non-numeric part makes parseInt throw NumberFormatException.
			if (!TextUtils.isEmpty(name)) {
				parts = name.split("/");
			}
			
			int busnum = 0;
            int devnum = 0;
            if (parts != null && parts.length >= 2) {
                busnum = Integer.parseInt(parts[parts.length - 2]);
                devnum = Integer.parseInt(parts[parts.length - 1]);
            }
            mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(), usbDevice.getProductId()
            		, usbDeviceConnection.getFileDescriptor(), busnum, devnum);
			
			LogHelper.i("Open usb device " + index + " OK");
			mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint(0));
			mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint(0));
			mZKUSBHOSTAPIService.setUSBDevConn(usbDeviceConnection);
			
			// Inserting at mCurIndex shifts earlier handlers up by one, so the newest handler
			// becomes the one used.
			usbHandlerList.add(mCurIndex, usbHandler);
			
			// Reads string descriptor index 3 as the serial number. An empty string means one of
			// the requests or checks above failed.
			String strSerialNumber = getUsbdescriptor_ascii(usbHandler, (byte) 3);
			usbHandler.setStrSerialNumber(strSerialNumber);

			return true;
		} else {
			LogHelper.e("Opening device " + index + " failed because of getInterfaceCount <= 0!");
			usbDeviceConnection.close();
			return false;
		}
	}
	
	/**
	 * 发指定参数
	 * @param index The index
	 * @param buffer The buffer: includes input data,output data
	 * @param length The length
	 * @param timeout The timeout
	 * @throws USBMCUTransportException (index,buffer,timeout)
	 */
	public void control(int index, byte[] buffer, int length, int timeout) throws USBMCUTransportException {
		// The index argument only appears in log messages; every check and transfer uses
		// mCurIndex.
		LogHelper.d("Start control USB device " + index);
		
		if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
			throw USBMCUTransportException.operateInvalidUSBDevice();
		}
		
		// A null buffer passes this check and is handed to the handler as is.
		if(!isValidBufferLength(buffer, length)) {
			throw USBMCUTransportException.invalidBufferLength();
		}
		
		if (null != buffer && buffer.length > 0) {
			ToolUtils.outputHexString(buffer, 0, length);
		}
		
		int ret = 0;
		// The loop measures elapsed time from this start. Math.abs makes a backward clock change
		// count as elapsed time too.
		long nTickStart = System.currentTimeMillis();

		
		// With retry disabled the loop runs once; with it enabled, negative results are retried
		// every 5 ms until timeout. A timeout of 0 or less still sends the transfer once.
		do
		{
			ret = usbHandlerList.get(mCurIndex).control(buffer, length, timeout);
			
			if (ret >= 0) {
				break;
			}

			if(!mbCtlRetry) {
				break; 
			}
			
			LogHelper.e("control fail, ret: " + ret);
			
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (Math.abs(System.currentTimeMillis() - nTickStart) < timeout);
		

		// When retry is off or the timeout has run out, the last negative result is passed into
		// the exception.
		if (ret < 0) {
            LogHelper.e("Control USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is" + ret );
            throw USBMCUTransportException.controlUSBDeviceFailed(ret);
		}
	}
	/**
	 * 默认方式，发指定参数
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @throws USBMCUTransportException
	 */
	public void control(byte[] buffer, int length, int timeout) throws USBMCUTransportException {
		// Uses the index stored by the last startUSBHandler, which reaches only the log messages.
		control(USBMCUHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

		/**
		 * Follows the same checks, retry and failure path as control(), but passes the setup
		 * fields explicitly and pauses 50 ms between retries. If one attempt itself takes the
		 * whole timeout, the loop condition fails and no retry happens.
		 */
		@Override
	public void controlEx(int index,int requestType, int request, int value, int addr, byte[] buffer, int length, int timeout)
			throws USBMCUTransportException {
		LogHelper.d("Start control USB device Extension" + index);

		if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
			throw USBMCUTransportException.operateInvalidUSBDevice();
		}

		if(!isValidBufferLength(buffer, length)) {
			throw USBMCUTransportException.invalidBufferLength();
		}

		if (null != buffer && buffer.length > 0) {
			ToolUtils.outputHexString(buffer);
		}

		int ret = 0;
   		long nTickStart = System.currentTimeMillis();

        do {
            ret = usbHandlerList.get(mCurIndex).control(requestType,
                    request, value, addr, buffer, length, timeout);

            // As in control(), a return of 0 (a request without data) counts as success.
            if (ret >= 0 || !mbCtlRetry) {
                break;
            }

            LogHelper.e("control fail, ret: " + ret);

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (Math.abs(System.currentTimeMillis() - nTickStart)
				< timeout);

		if (ret < 0) {
			LogHelper.e("Control USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is" + ret );
			throw USBMCUTransportException.controlUSBDeviceFailed(ret);
		}
	}
	/**
	 * 默认方式，发指定参数
	 * @param requestType
	 * @param request
	 * @param value
	 * @param addr
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @throws USBMCUTransportException
	 */
	public void controlEx(int requestType, int request, int value, int addr, byte[] buffer, int length, int timeout) throws USBMCUTransportException {
		// Overload that fills in the stored device index, like control(byte[], int, int).
		controlEx(USBMCUHandler.getCurrentDeviceIndex(), requestType, request, value, addr, buffer, length, timeout);
	}

	/**
	 * Returns false only when a non-null buffer is shorter than length; a null buffer or a
	 * negative length passes.
	 */
	private boolean isValidBufferLength(byte[] buffer, int length)
			throws USBMCUTransportException {
		if (null != buffer && (buffer.length < length)) {
			LogHelper.e("Buffer length is less than specified length!");
			return false;
		}
		
		return true;
	}

	/**
	 * 读取数据
	 * @param index the index
	 * @param buffer The buffer
	 * @param length The length
	 * @param timeout The timeout
	 * @return 读取的字节数，失败或超时返回0
	 * @throws USBMCUTransportException (index,buffer,timeout)
	 */
	public int read(int index, byte[] buffer, int length, int timeout) throws USBMCUTransportException {
		// length is used only in this log and the buffer check; the transfer always asks for 64
		// bytes.
		LogHelper.d("Start readMCU USB device " + index + ",length="+length);

		if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
			throw USBMCUTransportException.operateInvalidUSBDevice();
		}
		int ret=0;
		long tickStart;
		
		if(!isValidBufferLength(buffer, length)) {
			throw USBMCUTransportException.invalidBufferLength();
		}
		
		
		tickStart = System.currentTimeMillis();
		// Polls the handler, each call bounded by timeout, until it returns a positive count or
		// timeout ms have passed since the start, waiting 1 ms between polls. With timeout 100 and
		// a handler that returns 0 at once, polling goes on for about 100 ms.
		while((ret  =  usbHandlerList.get(mCurIndex).read(bufRecv,bufRecv.length,  timeout))<=0)
		{
			if( Math.abs(System.currentTimeMillis()-tickStart) < timeout )
			{
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				break;
			}
		}
        // -1 is logged as a timeout. It and every other non-positive result return 0 instead of
        // throwing, so callers must treat 0 as no data.
        if (ret==-1)
        {
            LogHelper.w("Read USB device " + index + " timout!");
            writeLogToFile("Read USB device " + index + " timout!");
            return 0;
        }
        if (ret <= 0) {
            LogHelper.e("Read USB device " + index + " failed!Android UsbDeviceConnection return ret is " + ret);
            writeLogToFile("Read USB device " + index + " failed!Android UsbDeviceConnection return ret is " + ret);
            return 0;
        }

        // Copies the whole report (up to 64 bytes) into the caller's buffer whatever length was
        // passed, as readData's header read relies on; a shorter buffer gets what fits.
        ret = Math.min(ret, buffer.length);
        System.arraycopy(bufRecv,0,buffer,0,ret);
		ToolUtils.outputHexString(buffer, 0, ret);
		writeLogToFile("read USB device " + index + " success!ret= "+ret);
		return ret;
	}

	/**
	 * 默认方式，读取数据
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @return 读取的字节数
	 * @throws USBMCUTransportException
	 */
	
	public int read(byte[] buffer, int length, int timeout) throws USBMCUTransportException {
		return read(USBMCUHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	/**
	 * 写入指定长度数据
	 * @param index the index
	 * @param buffer The buffer
	 * @param length The length
	 * @param timeout The timeout
	 * @throws USBMCUTransportException  (index, buffer, timeout)
	 */
	public void write(int index, byte[] buffer, int length, int timeout) throws USBMCUTransportException {
		LogHelper.d("Start write USBMCU device " + index);
		
		if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
			throw USBMCUTransportException.operateInvalidUSBDevice();
		}		

		if(!isValidBufferLength(buffer, length)) {
			throw USBMCUTransportException.invalidBufferLength();
		}
		
		ToolUtils.outputHexString(buffer, 0, length);

		// Makes a single attempt; the retry flag has no effect on writes.
		int ret = usbHandlerList.get(mCurIndex).write(buffer, length, timeout);
		
		// A result of 0, meaning nothing was written, also fails here, whereas control treats 0 as
		// success.
		if (ret <= 0) {
			writeLogToFile("Write USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is " + ret);
			LogHelper.e("Write USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is " + ret);
	        throw USBMCUTransportException.writeUSBDeviceFailed(ret);
		}
		writeLogToFile("Write USB device " + index + " success!ret= "+ret);
	}

	/**
	 * 默认方式，写入指定长度数据
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @throws USBMCUTransportException(index, buffer, timeout)
	 */
	public void write(byte[] buffer, int length, int timeout) throws USBMCUTransportException {
		write(USBMCUHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	/**
	 * 关闭Usb设备，但不释放资源
	 * @param index the index
	 * @throws USBMCUTransportException (index)
	 */
	public void close(int index) throws USBMCUTransportException {
		// Closes the handler at mCurIndex but leaves it in the list; the index argument is used
		// only in the log.
		if (usbHandlerList.size() > 0) {
			try {
				usbHandlerList.get(mCurIndex).close();
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to close! Your invalid index is " + index);
				throw USBMCUTransportException.closeUSBTransportException(-9);
			}
		} else {
			LogHelper.w("No any working USB device, don't need to close");
		}
	}

	/**
	 * 释放USB资源
	 * @param index The index
	 * @throws USBMCUTransportException (index)
	 */
	public void free(int index) throws USBMCUTransportException {
		if (usbHandlerList.size() > 0) {
			try {
				// Drops the handler at mCurIndex without closing it, which close(int) does. The
				// next handler, if any, moves into that position and becomes the one used.
				usbHandlerList.remove(mCurIndex);
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to free! Your invalid index is " + index);
				throw USBMCUTransportException.freeUSBDeviceFailed(-10);
			}
		} else {
			LogHelper.w("No any working USB device, don't need to free");
		}
	}

	public void reset(int index) throws USBMCUTransportException {

	}
	public void reset2(int index) throws BiometricTransportException {

	}
	@Override
	public void destroy() {
		// Closes every non-null handler, then clears shared state. After this, parameters and
		// context are null and the connection service is a fresh one, so init() has to fetch the
		// context again and parameters must be set before the device is used.
		if (usbHandlerList.size() > 0) {
			Iterator<USBMCUHandler> iterator = usbHandlerList.iterator();
			while (iterator.hasNext()) {
				USBMCUHandler usbHandler = iterator.next();
				if (null != usbHandler) {
					usbHandler.close();
				}
			}
			
			usbHandlerList.clear();
		}
		
		USBMCUHandler.reset();
		
		filterUSBDeviceList.clear();
		parameters = null;
		context = null;
		mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
	}
	
	public TransportType getType() {
		return TransportType.USBMCU;
	}
	public boolean isConnectExcepted() {
		return mbConnectExcept;
	}
	/**
	 * Returns the service that startUSBHandler configured; after destroy() it is a new,
	 * unconfigured instance.
	 */
	public Object getConnectionService(){
		return mZKUSBHOSTAPIService;
	}

	/**
	 * Defaults to false, and only the control and controlEx loops read it.
	 */
	public void setCtlRetryFlag(boolean bFlag){
		mbCtlRetry = bFlag;
	}

	/**
	 * Returns the string read at open time for the handler at mCurIndex, or an empty string when
	 * no handler exists; the index is ignored.
	 */
	public String getSerialNumber(int index){
		if (usbHandlerList.size() > 0) {
			return usbHandlerList.get(mCurIndex).getStrSerialNumber();
		} else {
			return "";
		}

	}

}
