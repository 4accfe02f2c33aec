package com.quanetia.android.biometric.core.device.usbscsi;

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
import com.quanetia.android.biometric.core.device.usbscsi.exception.USBSCSITransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Description: USBSCSI transport layer device
 *  
 */
public class USBSCSITransportDevice extends TransportDevice {

	/** usbHandlerList: usb handler data */
	private List<USBSCSIHandler> usbHandlerList = new ArrayList<USBSCSIHandler>();
	
	/** filterUSBDeviceList: filtered usb device list */
	private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();
	
	private boolean mbConnectExcept = false;
	private UsbInterface mUsbInterface = null;

	/** SCSI DeviceInterfaceSubClass */
	private final static int INTERFACE_SUBCLASS = 0x06;    //SCSI Command Set

	/** SCSI DeviceInterfaceProtocol */
	private final static int INTERFACE_PROTOCOL = 0x50;    //bulk-only protocol

	private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
	
	/** context */
	private Context mContext = null;
			
	/**
	 * Never reassigned in this class, so it stays 0: every handler lookup, insert and removal uses
	 * slot 0, and the index arguments below only appear in log text.
	 */
	private int mCurIndex = 0;        //designated device index
    private int mFilterVendorID = -1;  //vid
    private int mFilterProductID = -1; //pid
	private String mDeviceName = "";  //devicename

    /**
     * The value packs descriptor type 3 into the high byte and the index into the low byte, so
     * index 3 gives 0x0303. The timeout is 1000 ms.
     */
    int getString_descriptor(USBSCSIHandler usbHandler,byte desc_index, short langid,
                             byte[] data, int length)
    {
        // standard device-to-host GET_DESCRIPTOR request for a string descriptor
        return usbHandler.control(0x80,
                0x06,
                (0x03 << 8) | desc_index,
                langid, data, length, 1000);
    }

	/**
	 * Index 0 returns the language ID table. Its first entry is used to fetch the requested
	 * string, which is reduced to ASCII.
	 */
	private String getUsbdescriptor_ascii(USBSCSIHandler usbHandler, byte desc_index)
	{
		byte[] buffer = new byte[256];
		int ret;
		short langid = 0;
		//read base length
		ret = getString_descriptor(usbHandler, (byte)0, (short)0, buffer, 256);
		// Fewer than 4 bytes means the reply has no language ID after the 2-byte header.
		if( ret < 4 ) {
			LogHelper.e("getUsbdescriptor_ascii failed, ret:"+ret);
			return "";
		}
		//get the first langid
		langid = (short)((buffer[2] & 0xFF) | (buffer[3] << 8));
		// The language ID is little-endian: bytes 0x09,0x04 give 0x0409.
		ret = getString_descriptor(usbHandler, desc_index, langid, buffer, 256);
		if( ret < 0 ) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, ret:"+ret);
			return "";
		}
		// Byte 1 must be descriptor type 3, a string descriptor.
		if( buffer[1] != 3 ) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
			return "";
		}
		// The declared length in byte 0 must not exceed the bytes actually received.
		if( buffer[0] > ret ) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
			return "";
		}

		byte[] data = new byte[128];
		int di = 0;
		int si = 2;
		// Walks the UTF-16LE code units after the 2-byte header and keeps only the low byte. Any
		// unit with a nonzero high byte becomes '?', so bytes 'A',0,'B',0 give "AB". At most 127
		// characters are kept.
		for(; si<buffer[0] && di<127; si+=2) {
			if( buffer[si+1]!=0 ) {
				data[di++] = '?';
			}else{
				data[di++] = buffer[si];
			}
		}
		LogHelper.i("getUsbdescriptor_ascii2 data length:"+di);

		return new String(data, 0, di);
	}


	/**
	 * 
	 * USBSCSITransportDevice:
	 * @param context
	 */
	public USBSCSITransportDevice(Context context) {
		super(context);
	}

	/**
	 * Init device
	 * @throws USBSCSITransportException
	 */
	@Override
	public int init() throws USBSCSITransportException {
		if (null == context) {
			context = ToolUtils.getApplicationContext();
			if (null == context) {
				throw USBSCSITransportException.initUSBDeviceFailed();
			}
		}
		// close and clear existing data
		for (USBSCSIHandler usbHandler : usbHandlerList) {
			usbHandler.close();
		}
		usbHandlerList.clear();
		// Clearing first keeps repeated init calls from piling up stale devices and handlers.
		filterUSBDeviceList.clear();
		// filter usb device
		this.filterUSBDevice();
		// If any device to init
		int usbCount = this.countValidDevice();
		// Throws when nothing matches, so a returned count is always at least 1.
		if (usbCount > 0) {
			LogHelper.i("found " + usbCount + " devices");
		} else {
			throw USBSCSITransportException.initUSBDeviceFailed();
		}
		return usbCount;
	}
			
	/**
	 * Open USB device
	 * @param object Context
	 * @throws BiometricTransportException
	 */
	@Override
	public void open(Object object) throws BiometricTransportException {
		// Only open(int) is supported. This overload always fails.
		throw USBSCSITransportException.openUSBDeviceFailed();
	}

	/**
	 * Filter usb device
	 */
	private void filterUSBDevice() {
		// get device list
		Map<String, UsbDevice> usbDeviceList = USBSCSIHandler.getUSBDeviceList(context);
		// get whitelist(designated usb device)
	    mFilterVendorID = (Integer) parameters.get("param.key.vid");
	    // Both keys must hold Integer values. A missing key makes unboxing throw
	    // NullPointerException.
	    mFilterProductID = (Integer) parameters.get("param.key.pid");
	    // Add device to filered device list
		for (UsbDevice device : usbDeviceList.values()) {
			int vid = device.getVendorId();
			int pid = device.getProductId();
			// accept supported vid/pid
			if (vid == mFilterVendorID && pid == mFilterProductID) {
				// Only devices whose VID and PID both equal the configured pair are kept, and list
				// order gives the index used by open(int).
				filterUSBDeviceList.add(device);
				LogHelper.w("This usb device confirms with specific [VID=" + mFilterVendorID
						+ ", PID=" + mFilterProductID + "]\n" + "Device info: " + device.toString());
			} else {
				LogHelper.w("Those usb device don't confirm with specific [VID=" + mFilterVendorID
						+ ", PID=" + mFilterProductID + "]\n" + "Device info: " + device.toString());
			}
		}
	}

	/**
	 * All supported device number
	 * @return int
	 */
	public int countValidDevice() {
		return filterUSBDeviceList.size();
	}

	/**
	 * Open USB device
	 * usbDevice: device
	 * @param index designated value to pointer to one device
	 * @throws USBSCSITransportException
	 */
	@Override
	public void open(int index) throws USBSCSITransportException {
		// If device index parameter is invalid
		if(index >= countValidDevice()) {
			// Only the upper bound is checked here. init() must have run, or the list is empty and
			// every index is rejected.
			LogHelper.e("Invalid usb device " + index + " !");
			throw USBSCSITransportException.openInvalidUSBDevice();
		}
		// Start usb handler
		if(startUSBHandler(index) == false) {
			throw USBSCSITransportException.openUSBDeviceFailed();
		}
	}

	/**
	 * Start usb handler
	 * usbManager: UsbManager
	 * usbDeviceConnection: Connection
	 * usbHandler: USBSCSI USBHandler
	 * usbDevice: usb device
	 * usbInterface: usb interface
	 * @param index
	 */
	private boolean startUSBHandler(int index) {
		// Find correspond usb device by filter usb device list
		UsbDevice usbDevice = filterUSBDeviceList.get(index);
		if (null == usbDevice) {
			LogHelper.e("invalid device!");
			return false;
		}
			// Cleared so a failed open leaves no stale name in error logs.
			mDeviceName = "";
		 	UsbDeviceConnection usbDeviceConnection = USBSCSIHandler.getUsbManager(context).openDevice(usbDevice);
			
			if (usbDeviceConnection == null) {
				LogHelper.e("Open usb device " + index + " failed because of USBDeviceConnection is null!");
				return false;
			}
			
			USBSCSIHandler usbHandler = new USBSCSIHandler(context);
			UsbInterface usbInterface = null;
			if (0 >= usbDevice.getInterfaceCount()) {
				LogHelper.e("Opening device " + index + " failed because of getInterfaceCount <= 0!");
				usbDeviceConnection.close();
				return false;
			}
				//find the interface
				for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
					// find out end point
					usbInterface = usbDevice.getInterface(i);
					LogHelper.i("found usb interface: " + usbInterface);
					// Accepts only mass-storage interfaces with subclass 0x06 (SCSI) and protocol
					// 0x50 (bulk-only).
					if(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE &&
							usbInterface.getInterfaceSubclass() == INTERFACE_SUBCLASS &&
							usbInterface.getInterfaceProtocol() == INTERFACE_PROTOCOL) {
						int endpointCount = usbInterface.getEndpointCount();
						if (endpointCount != 2) {
							LogHelper.w("inteface endpoint count != 2");
						}
						UsbEndpoint outEndpoint = null;
						UsbEndpoint inEndpoint = null;
						for (int j = 0; j < endpointCount; j++) {
							UsbEndpoint endpoint = usbInterface.getEndpoint(j);
							// Interrupt and control endpoints are ignored. If several bulk
							// endpoints share a direction, the last one is used.
							if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
								continue;
							if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
								outEndpoint = endpoint;
							} else {
								inEndpoint = endpoint;
							}
						}
						LogHelper.w("inteface inEndpoint:" + inEndpoint
								+ ",outEndpoint:" + outEndpoint);

				            // Nothing is stored unless both a bulk IN and a bulk OUT endpoint
				            // exist.
				            if (outEndpoint != null && inEndpoint != null) {
							   int busnum = 0;
							   int devnum = 0;
							   // Android USB device names are paths such as
							   // "/dev/bus/usb/001/002". The last two segments give bus 1 and
							   // device 2. A non-numeric segment makes parseInt throw.
							   mDeviceName = usbDevice.getDeviceName();
							   String[] parts = null;
							   if(!TextUtils.isEmpty(mDeviceName)) {
								   parts = mDeviceName.split("/");
							   }
							   if (parts != null && parts.length >= 2) {
								   busnum = Integer.parseInt(parts[parts.length-2]);
								   devnum = Integer.parseInt(parts[parts.length-1]);
							   }
							   // The service keeps one device. Later matching interfaces overwrite
							   // these values, and reset() depends on them.
							   mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(),
									   usbDevice.getProductId(),
									   usbDeviceConnection.getFileDescriptor(),
									   busnum,
									   devnum);

							   // Set usb variable
							   usbHandler.setInEndpoint(inEndpoint);
							   usbHandler.setOutEndpoint(outEndpoint);
							   usbHandler.setUsbInterface(usbInterface);

							   // ZKUSBHOSTAPIService needs InEndPoint and OutEndPoint
							   mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
							   mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());
							   mZKUSBHOSTAPIService.setUSBDevConn(usbDeviceConnection);
							   // When several interfaces match, the last one wins. This is the
							   // interface claimed below with force set, which detaches any kernel
							   // driver bound to it.
							   this.mUsbInterface = usbInterface;
						   }
					} else {
						LogHelper.w("device interface not suitable!");
					}
				}
			// Claim the interface once both endpoints are found
			if (usbHandler.getInEndpoint() != null && usbHandler.getOutEndpoint() != null) {
				// Take all control of this device
				usbDeviceConnection.claimInterface(mUsbInterface, true);
				// Set usb connection
				usbHandler.setUsbDeviceConnection(usbDeviceConnection);
				// set the index to handler's static variable for current usage
				USBSCSIHandler.setCurrentDeviceIndex(mCurIndex);
				// add handler to handler list
				usbHandlerList.add(mCurIndex, usbHandler);
				
				// set serial number
				String strSerialNumber = "";
				// Read only after the handler holds the connection. Descriptor index 3 is
				// requested, and an empty string means the read failed.
				strSerialNumber = getUsbdescriptor_ascii(usbHandler, (byte)3);
			    usbHandler.setStrSerialNumber(strSerialNumber);
			
				LogHelper.i("Open usb device " + index + " OK");
		        return true;
		} else {
		    LogHelper.e("Opening device " + index + " failed because of start USBHandler failed!");
			usbDeviceConnection.close();
			return false;
		}
	}

	/**
	 * Control usb device
	 * @param index
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @throws USBSCSITransportException
	 */
	@Override
	public void control(int index, byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		LogHelper.d("Start control USB device " + index);
        // If handler list/handler is empty
        if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
            // Any call before a successful open ends here.
            throw USBSCSITransportException.operateInvalidUSBDevice();
        }
        // If buffer's length is less than specified length
        if (!isValidBufferLength(buffer, length)) {
            throw USBSCSITransportException.invalidBufferLength();
        }
        // Output hexString
        if (null != buffer && buffer.length > 0) {
            ToolUtils.outputHexString(buffer);
        }
        // Method Control
        int ret = usbHandlerList.get(mCurIndex).control(buffer, length, timeout);
        // Control failed
        if (ret < 0) {
        	LogHelper.e("DeviceName:" + mDeviceName + "," + "Control USB device " + index + " failed!\n" +
                    "Android UsbDeviceConnection return ret is" + ret);
            // Only negative results fail. A null buffer passes the length check.
            throw USBSCSITransportException.controlUSBDeviceFailed(ret);
        }
	}

	/**
	 * Control usb device
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @throws USBSCSITransportException
	 */
	public void control(byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		this.control(USBSCSIHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	/**
	 * Control usb device
	 * @param index
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @throws USBSCSITransportException
	 */
	@Override
	public void controlEx(int index,
						  int requestType, int request, int value,
						  int addr, byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		LogHelper.d("Start control USB device Extension" + index);
		// If handler list/handler is empty
		if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}
		// If buffer's length is less than specified length
		if (!isValidBufferLength(buffer, length)) {
			throw USBSCSITransportException.invalidBufferLength();
		}
		// Output hexString
		if (null != buffer && buffer.length > 0) {
			ToolUtils.outputHexString(buffer);
		}
		// Method Control
		int ret = usbHandlerList.get(mCurIndex).control(requestType, request, value, addr, buffer, length, timeout);
		// Control failed
		if (ret < 0) {
			LogHelper.e("DeviceName:" + mDeviceName + "," + "Control USB device " + index + " failed!\n" +
					"Android UsbDeviceConnection return ret is" + ret);
			throw USBSCSITransportException.controlUSBDeviceFailed(ret);
		}
	}

	/**
	 * Control usb device
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @throws USBSCSITransportException
	 */
	public void controlEx(int requestType, int request, int value, int addr,
						  byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		this.controlEx(USBSCSIHandler.getCurrentDeviceIndex(),
				requestType, request, value, addr, buffer, length, timeout);
	}

	/**
	 * Buffer length
	 * @param buffer
	 * @param length
	 * @return
	 * @throws USBSCSITransportException
	 */
	private boolean isValidBufferLength(byte[] buffer, int length) throws USBSCSITransportException {
		if (null != buffer && buffer.length < length) {
			LogHelper.e("Buffer length is less than specified length!");
			return false;
		}
		return true;
	}

	/**
	 * Read information from specific device
	 * @param index
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @return
	 * @throws USBSCSITransportException
	 */
	@Override
	public int read(int index, byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		LogHelper.d("Start read USB device " + index + ",length=" + length);
        // If handler list/handler is empty
        if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
            throw USBSCSITransportException.operateInvalidUSBDevice();
        }
        int ret = 0;
        // If buffer's length is less than specified length
        if (!isValidBufferLength(buffer, length)) {
            throw USBSCSITransportException.invalidBufferLength();
        }
		// Polls until the handler returns a positive count or timeout ms have passed. The last try
		// can start just before the deadline and wait its own timeout, so one call can take close
		// to twice timeout.
		long tickStart = System.currentTimeMillis();
		// Start to read
		while((ret = usbHandlerList.get(mCurIndex).read(buffer, length, timeout)) <= 0 && Math.abs(System.currentTimeMillis() - tickStart) < timeout) {
			try {
				// The 10 ms pause keeps the retry loop from spinning. An interrupt is logged and
				// swallowed, and polling goes on.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// -1: read timed out
		if (ret == -1) {
			LogHelper.w("Read USB device " + index + " timout!");
			// Both timeout and failure return 0 instead of throwing, so callers must treat 0 as no
			// data.
			return 0;
		}
        if (ret <= 0) {
            LogHelper.e("Read USB device " + index + " failed!" +
                    "Android UsbDeviceConnection return ret is " + ret);
            return 0;
        } else {
            ToolUtils.outputHexString(buffer, 0, ret);
           return ret;
        }
	}

	/**
	 * Read information from current usb device
	 * @param buffer Data stored container
	 * @param length buffer length
	 * @param timeout
	 * @return int
	 * @throws USBSCSITransportException
	 */
	public int read(byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		return this.read(USBSCSIHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	/**
	 * Write information to specific device
	 * @param index
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @throws USBSCSITransportException
	 */
	@Override
	public void write(int index, byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		LogHelper.d("Start write USB device " + index);
        // If handler list/handler is empty
        if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
            throw USBSCSITransportException.operateInvalidUSBDevice();
        }
        // If buffer's length is less than specified length
        if (!isValidBufferLength(buffer, length)) {
            throw USBSCSITransportException.invalidBufferLength();
	    }
		// Output hexString
		ToolUtils.outputHexString(buffer, 0, length);
		// Method write
        int ret = usbHandlerList.get(mCurIndex).write(buffer, length, timeout);
        // Write failed
        if (ret <= 0) {
            // A zero-byte result counts as failure, unlike control, which accepts 0.
            LogHelper.e("DeviceName:" + mDeviceName + "," +  "Write USB device " + index + " failed!\n" +
                    "Android UsbDeviceConnection return ret is " + ret);
            throw USBSCSITransportException.writeUSBDeviceFailed(ret);
        }
	}

	/**
	 * Write information to current device
	 * @param buffer Data stored container
	 * @param length buffer length
	 * @param timeout
	 * @throws USBSCSITransportException
	 */
	public void write(byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		this.write(USBSCSIHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	/**
	 * Close specific device
	 * @param index specific device number
	 * @throws USBSCSITransportException
	 */
	@Override
	public void close(int index) throws USBSCSITransportException {
        // If handler list is not empty for closing
        if (usbHandlerList.size() > 0) {
            // If index is invalid
            try {
                 // Closes the handler but leaves it in the list. free() is what removes it.
                 usbHandlerList.get(mCurIndex).close();
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to close! Your invalid index is " + index);
                throw USBSCSITransportException.closeUSBTransportException(-9);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to close");
        }
	}

	/**
	 * Free specific device
	 * @param index specific device number
	 * @throws USBSCSITransportException
	 */
	@Override
	public void free(int index) throws USBSCSITransportException {
        // If handler list is not empty for freeing
        if (usbHandlerList.size() > 0) {
            // If index is invalid
            try {
                // Removes the slot-0 handler without closing it, so close() should come first.
                usbHandlerList.remove(mCurIndex);
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to free! Your invalid index is " + index);
                throw USBSCSITransportException.freeUSBDeviceFailed(-10);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to free");
        }
	}

	/**
	 * Destroy device
	 */
	@Override
	public void destroy() {
        // Closes every handler, even ones no longer at slot 0 after repeated opens.
        if (usbHandlerList.size() > 0) {
            Iterator<USBSCSIHandler> iterator = usbHandlerList.iterator();
            while (iterator.hasNext()) {
                USBSCSIHandler handler = iterator.next();
                handler.close();
            }
            usbHandlerList.clear();
        }
        // Clears the handler's static device index along with the instance state.
        USBSCSIHandler.reset();
        filterUSBDeviceList.clear();
        // After destroy, parameters must be supplied again before init(), or the VID/PID lookup
        // fails.
        parameters = null;
        context = null;
	}

	/**
	 * Get transport layer type
	 * @return TransportType
	 */
	@Override
	public TransportType getType() {
		return TransportType.USBSCSI;
	}

	@Override
	public Object getConnectionService(){
		return mZKUSBHOSTAPIService;
	}

	@Override
	public void setCtlRetryFlag(boolean bFlag) {
		// This transport has no control retry, so the flag is ignored.
	}

	@Override
	public String getSerialNumber(int index) {
        // The index is ignored, and "" is returned when no device is open.
        if (usbHandlerList.size() > 0) {
            return usbHandlerList.get(mCurIndex).getStrSerialNumber();
        } else {
            return "";
        }
	}

	@Override
	public boolean isConnectExcepted() {
		// Nothing in this class sets the flag, so this always returns false.
		return mbConnectExcept;
	}

	@Override
	public void reset(int index) throws USBSCSITransportException
	{
		// Uses the IDs, descriptor, bus/device numbers and endpoint addresses stored during the
		// last successful open.
		ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(),
									mZKUSBHOSTAPIService.getProductID(),
									mZKUSBHOSTAPIService.getFD(),
									mZKUSBHOSTAPIService.getBusNum(),
									mZKUSBHOSTAPIService.getDevAddr(),
									mZKUSBHOSTAPIService.getInEndPointAddr(),
									mZKUSBHOSTAPIService.getOutEndPointAddr());
	}

	@Override
	public void reset2(int index) throws BiometricTransportException {

		// Sends a vendor, host-to-device control request with no data stage. A null buffer with
		// length 0 passes the length check.
		if (0 < usbHandlerList.size() && null != usbHandlerList.get(mCurIndex)) {
			// vendor, host-to-device request
			controlEx(index,
					0x40,
					0xf0/*request*/,0/*value*/,0x30/*addr*/,null,0,1000);
		}else{
			throw USBHIDTransportException.operateInvalidUSBDevice();
		}
	}
}
