/*
 * Simulates a USB fingerprint sensor for Robolectric tests. attach() registers it under a device
 * name on the UsbManager's bus, and the connection shadow passes it each transfer. receive() joins
 * incoming bytes into whole packets by their size field, handle() answers each command by queuing
 * framed replies, and send() hands those back out, one report at a time for HID and MCU types.
 * SCSI types wrap the same exchange in bulk-only command, data and status stages. Per-sensor state
 * is guarded by one lock, and the static registry by its map.
 */
package stubs.sensor;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintData;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintDataExt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * A simulated fingerprint sensor (a device stand-in, not part of the library). attach() puts it
 * on Robolectric's USB bus for one transport type; ShadowSimulatedUsbDeviceConnection hands it
 * every transfer. It unframes the packets the host sends (control, bulk or interrupt transfers,
 * or SCSI bulk-only wrappers), answers each command and frames its replies the same way.
 */
public class SimulatedSensor {
    public static final byte FLAG_OK = 0;
    public static final byte FLAG_NO_DATA = 99;
    public static final byte FLAG_DONE = 97;
    public static final byte FLAG_NEXT = 98;
    public static final byte FLAG_FAIL = 1;
    public static final byte FLAG_NOT_MATCH = 8;
    private static final byte FLAG_ACK = -125;
    private static final byte FLAG_ABORT = -126;
    private static final int REPORT_SIZE = 64;
    private static final int IMAGE_CHUNK = 8192;
    private static final int CSW_LENGTH = 13;
    private static final Map<String, SimulatedSensor> sSensors = new HashMap<String, SimulatedSensor>();
    private static int sNextAddress = 1;

    private final Object lock = new Object();
    private final TransportType type;
    private final String serialNumber;
    private final int busNum;
    private final int devAddr;
    private final Map<Integer, Integer> options = new HashMap<Integer, Integer>();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final LinkedList<byte[]> replies = new LinkedList<byte[]>();
    private int replyOffset = 0;
    // SCSI bulk-only state: what the next transfer is, and the current wrapper's tag and length.
    private int scsiStage = 0;
    private int scsiTag = 0;
    private int scsiLength = 0;
    private int scsiResidue = 0;

    private byte[] fingerTemplate = null;
    private byte[] fingerPixels = null;
    private int fingerWidth = 0;
    private int fingerHeight = 0;
    private boolean templateUnread = false;
    private boolean fingerSinceUpload = false;
    private byte[] uploadedFeatures = null;
    private int uploadedCount = 0;
    private final List<byte[]> imagePackets = new LinkedList<byte[]>();
    private int enrollStep = -1;
    private byte[] enrollTemplate = null;
    private boolean enrollMatch = true;
    private ByteArrayOutputStream firmware = null;
    private int firmwareLength = 0;
    private byte[] firmwareImage = null;
    private int[] lastVendorRequest = null;
    private int resetCount = 0;
    private final List<Byte> commands = new ArrayList<Byte>();

    private SimulatedSensor(TransportType type, int vid, int pid, String serialNumber, int busNum, int devAddr) {
        this.type = type;
        this.serialNumber = serialNumber;
        this.busNum = busNum;
        this.devAddr = devAddr;
        options.put(110, 0x0205);
        options.put(-86, ToolUtils.isNIDFPSensor(vid, pid) ? 63 : 4);
        options.put(-89, 50);
    }

    /**
     * Attaches a sensor for the transport type, with permission, to the context's UsbManager.
     */
    public static SimulatedSensor attach(Context context, TransportType type, int vid, int pid, String serialNumber) {
        synchronized (sSensors) {
            int address = sNextAddress++;
            String name = String.format("/dev/bus/usb/%03d/%03d", 1, address);
            SimulatedSensor sensor = new SimulatedSensor(type, vid, pid, serialNumber, 1, address);
            UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
            configuration.setInterfaces(new UsbInterface[]{sensor.buildInterface(vid, pid)});
            UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "Simulated", "Fingerprint sensor",
                    "1.0", new UsbConfiguration[]{configuration}, serialNumber, false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return serialNumber;
                        }
                    });
            sSensors.put(name, sensor);
            shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
            return sensor;
        }
    }

    private UsbInterface buildInterface(int vid, int pid) {
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
        UsbInterface usbInterface;
        UsbEndpoint in = new UsbEndpoint(0x81, bulk, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, bulk, 512, 0);
        if (TransportType.USBHID == type) {
            usbInterface = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
            in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT_SIZE, 1);
            out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT_SIZE, 1);
        } else if (TransportType.USBSCSI == type || (TransportType.USB == type && ToolUtils.isNIDFPSensor(vid, pid))) {
            usbInterface = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        } else {
            usbInterface = new UsbInterface(0, 0, "vendor", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            if (TransportType.USBMCU == type) {
                out = new UsbEndpoint(0x01, bulk, 512, 0);
            }
        }
        usbInterface.setEndpoints(new UsbEndpoint[]{in, out});
        return usbInterface;
    }

    static SimulatedSensor find(String deviceName) {
        synchronized (sSensors) {
            return sSensors.get(deviceName);
        }
    }

    public static SimulatedSensor findByAddress(int busNum, int devAddr) {
        synchronized (sSensors) {
            for (SimulatedSensor sensor : sSensors.values()) {
                if (sensor.busNum == busNum && sensor.devAddr == devAddr) {
                    return sensor;
                }
            }
            return null;
        }
    }

    /**
     * Presents a finger: its template and its gray pixels.
     */
    public void presentFinger(byte[] template, byte[] pixels, int width, int height) {
        synchronized (lock) {
            fingerTemplate = template.clone();
            fingerPixels = pixels.clone();
            fingerWidth = width;
            fingerHeight = height;
            templateUnread = true;
            fingerSinceUpload = true;
            if (enrollStep >= 0) {
                enrollMatch &= null == enrollTemplate || Arrays.equals(enrollTemplate, template);
                enrollTemplate = fingerTemplate;
                reply((byte) -120, FLAG_NEXT, 0, null);
                if (++enrollStep == 3) {
                    reply((byte) -120, enrollMatch ? FLAG_DONE : FLAG_FAIL, 0, enrollMatch ? enrollTemplate : null);
                    enrollStep = -1;
                }
            }
        }
    }

    /**
     * Queues a late reply to an earlier command, ahead of the replies still to come.
     */
    public void lateReply(byte command) {
        synchronized (lock) {
            reply(command, FLAG_OK, 0, null);
        }
    }

    /**
     * The port reset: pending replies and half-received packets are dropped.
     */
    public void reset() {
        synchronized (lock) {
            replies.clear();
            replyOffset = 0;
            incoming.reset();
            imagePackets.clear();
            scsiStage = 0;
            resetCount++;
        }
    }

    public int getResetCount() {
        synchronized (lock) {
            return resetCount;
        }
    }

    public Integer getOption(int option) {
        synchronized (lock) {
            return options.get(option);
        }
    }

    /**
     * Every command received, in order, but the image acknowledgements.
     */
    public List<Byte> getCommands() {
        synchronized (lock) {
            return new ArrayList<Byte>(commands);
        }
    }

    public byte[] getUploadedFeatures() {
        synchronized (lock) {
            return uploadedFeatures;
        }
    }

    public int getUploadedCount() {
        synchronized (lock) {
            return uploadedCount;
        }
    }

    public byte[] getFirmwareImage() {
        synchronized (lock) {
            return firmwareImage;
        }
    }

    /**
     * The last vendor OUT request without data: request, value, index.
     */
    public int[] getLastVendorRequest() {
        synchronized (lock) {
            return lastVendorRequest;
        }
    }

    int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        synchronized (lock) {
            if (0x80 == requestType && 0x06 == request && 0x03 == (value >> 8)) {
                return stringDescriptor(value & 0xFF, buffer, offset, length);
            }
            if (0xC0 == requestType && (0x5F == request || 0x95 == request) && length >= 2) {
                buffer[offset] = (byte) request;
                buffer[offset + 1] = 0;
                return 2;
            }
            if (0x40 != requestType) {
                return -1;
            }
            if (null != buffer && length > 0) {
                receive(buffer, offset, length);
                return length;
            }
            lastVendorRequest = new int[]{request, value, index};
            return 0;
        }
    }

    private int stringDescriptor(int descIndex, byte[] buffer, int offset, int length) {
        // Any index other than 0 returns the serial number, including the indexes a real device
        // uses for its manufacturer and product strings; index 0 gives the language list, as USB
        // specifies.
        byte[] text = 0 == descIndex ? new byte[]{0x09, 0x04} : serialNumber.getBytes(StandardCharsets.UTF_16LE);
        byte[] descriptor = new byte[2 + text.length];
        descriptor[0] = (byte) descriptor.length;
        descriptor[1] = 0x03;
        System.arraycopy(text, 0, descriptor, 2, text.length);
        int n = Math.min(length, descriptor.length);
        System.arraycopy(descriptor, 0, buffer, offset, n);
        return n;
    }

    int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        synchronized (lock) {
            boolean in = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
            if (TransportType.USBSCSI == type) {
                return scsiTransfer(in, buffer, offset, length);
            }
            if (in) {
                return send(buffer, offset, length);
            }
            receive(buffer, offset, length);
            return length;
        }
    }

    /**
     * Bulk-only transport: CBW, then the data stage in the wrapper's direction, then the CSW.
     */
    private int scsiTransfer(boolean in, byte[] buffer, int offset, int length) {
        ByteBuffer wrapper = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN);
        // Unlike a bulk-only device, this reads only the wrapper's tag, length and direction and
        // ignores its LUN and command block.
        if (!in && 0 == scsiStage && 31 == length && 0x43425355 == wrapper.getInt(offset)) {
            scsiTag = wrapper.getInt(offset + 4);
            scsiLength = wrapper.getInt(offset + 8);
            scsiStage = (buffer[offset + 12] & 0x80) != 0 ? 2 : 1;
            return length;
        }
        if (!in && 1 == scsiStage) {
            receive(buffer, offset, Math.min(length, scsiLength));
            scsiResidue = scsiLength - Math.min(length, scsiLength);
            scsiStage = 3;
            return length;
        }
        if (in && 2 == scsiStage) {
            int n = send(buffer, offset, Math.min(length, scsiLength));
            scsiResidue = scsiLength - Math.max(n, 0);
            scsiStage = 3;
            return n;
        }
        if (in && 3 == scsiStage && length >= CSW_LENGTH) {
            // The status is always 0 (passed), where a real bulk-only device can also report a
            // failed command or a phase error. A transfer out of stage gives -1 here, where a real
            // device stalls the endpoint.
            wrapper.putInt(offset, 0x53425355).putInt(offset + 4, scsiTag).putInt(offset + 8, scsiResidue);
            buffer[offset + 12] = 0;
            scsiStage = 0;
            return CSW_LENGTH;
        }
        return -1;
    }

    /**
     * Joins the pieces of a packet by the length in its header; what follows a whole packet in
     * the same transfer is report padding.
     */
    private void receive(byte[] buffer, int offset, int length) {
        incoming.write(buffer, offset, length);
        byte[] data = incoming.toByteArray();
        if (data.length < FingerprintData.HEAD_LENGTH) {
            return;
        }
        int size = ByteBuffer.wrap(data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int packetLength = size > 0 ? FingerprintData.HEAD_LENGTH + size + 4 : FingerprintData.HEAD_LENGTH;
        if (data.length >= packetLength) {
            incoming.reset();
            handle(Arrays.copyOf(data, packetLength));
        }
    }

    /**
     * Hands out the pending reply, never more than the rest of one packet; HID and MCU replies
     * come in zero-padded 64-byte reports. -1 when nothing is pending.
     */
    private int send(byte[] buffer, int offset, int length) {
        if (replies.isEmpty()) {
            return -1;
        }
        boolean report = TransportType.USBHID == type || TransportType.USBMCU == type;
        byte[] packet = replies.getFirst();
        int n = Math.min(Math.min(length, report ? REPORT_SIZE : length), packet.length - replyOffset);
        System.arraycopy(packet, replyOffset, buffer, offset, n);
        replyOffset += n;
        if (replyOffset == packet.length) {
            replies.removeFirst();
            replyOffset = 0;
        }
        if (!report) {
            return n;
        }
        int reportLength = Math.min(length, REPORT_SIZE);
        Arrays.fill(buffer, offset + n, offset + reportLength, (byte) 0);
        return reportLength;
    }

    private void reply(byte command, byte flag, int param, byte[] payload) {
        replies.add(packet(command, flag, param, payload));
    }

    private static byte[] packet(byte command, byte flag, int param, byte[] payload) {
        FingerprintData data = new FingerprintData(null == payload ? new byte[0] : payload);
        data.init();
        data.setCommand(command);
        data.setFlag(flag);
        data.setParam(param);
        if (null != payload) {
            data.setBuffer(payload, payload.length);
        }
        byte[] packet = new byte[data.getPacketLength()];
        data.packetData(packet);
        return packet;
    }

    private void handle(byte[] packet) {
        FingerprintDataExt in = new FingerprintDataExt(new byte[packet.length]);
        in.init();
        in.unpacket(packet);
        byte command = in.getCommand();
        if (!in.isDataValid()) {
            reply(command, FLAG_FAIL, 0, null);
            return;
        }
        byte[] payload = Arrays.copyOf(packet, in.getBufferSize());
        in.getBuffer(payload);
        if (-125 == command && (FLAG_ACK == in.getFlag() || FLAG_ABORT == in.getFlag())) {
            if (FLAG_ABORT == in.getFlag()) {
                imagePackets.clear();
            } else if (!imagePackets.isEmpty()) {
                replies.add(imagePackets.remove(0));
            }
            return;
        }
        imagePackets.clear();
        commands.add(command);
        if (114 == command && null != firmware) {
            firmware.write(payload, 0, payload.length);
            reply(command, FLAG_ACK, 0, null);
            if (firmware.size() >= firmwareLength) {
                firmwareImage = firmware.toByteArray();
                firmware = null;
                reply(command, firmwareImage.length == firmwareLength ? FLAG_DONE : FLAG_FAIL, 0, null);
            }
            return;
        }
        switch (command) {
            case 17:
                options.put((int) in.getFlag(), in.getParam());
                reply(command, FLAG_OK, 0, null);
                break;
            case 19:
                Integer value = options.get((int) in.getFlag());
                reply(command, FLAG_OK, null == value ? 0 : value, null);
                break;
            case 18:
            case -104:
            case -103:
            case -48:
            case 120:
                reply(command, FLAG_OK, 0, null);
                break;
            case -4:
                if (templateUnread) {
                    templateUnread = false;
                    reply(command, FLAG_OK, 0, fingerTemplate);
                } else {
                    reply(command, FLAG_NO_DATA, 0, null);
                }
                break;
            case -125:
                if (null == fingerPixels) {
                    reply(command, FLAG_NO_DATA, 0, null);
                } else {
                    reply(command, FLAG_OK, 0, null);
                    queueImage();
                    replies.add(imagePackets.remove(0));
                }
                break;
            case -109:
                uploadedFeatures = payload;
                uploadedCount = in.getParam();
                fingerSinceUpload = false;
                reply(command, FLAG_DONE, 0, null);
                break;
            case -112:
                if (!fingerSinceUpload) {
                    reply(command, FLAG_NO_DATA, 0, null);
                } else {
                    reply(command, Arrays.equals(fingerTemplate, uploadedFeatures) ? FLAG_DONE : FLAG_NOT_MATCH, 0, null);
                }
                break;
            case -120:
                enrollStep = 0;
                enrollTemplate = null;
                enrollMatch = true;
                break;
            case 114:
                firmwareLength = in.getParam();
                firmware = new ByteArrayOutputStream();
                reply(command, FLAG_DONE, 0, null);
                break;
            default:
                reply(command, FLAG_FAIL, 0, null);
                break;
        }
    }

    /**
     * Packet 0 carries the image header, packets 1..N-1 the pixels; each holds N in the low 16
     * bits of its param and its index in the high 16 bits.
     */
    private void queueImage() {
        int number = 1 + (fingerPixels.length + IMAGE_CHUNK - 1) / IMAGE_CHUNK;
        ByteBuffer head = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(fingerWidth).putInt(fingerHeight).putInt(0).putInt(0).putInt(0)
                .putInt(fingerPixels.length).putInt(fingerTemplate.length);
        imagePackets.add(packet((byte) -125, FLAG_OK, number, head.array()));
        for (int i = 1; i < number; i++) {
            int offset = (i - 1) * IMAGE_CHUNK;
            byte[] chunk = Arrays.copyOfRange(fingerPixels, offset, Math.min(fingerPixels.length, offset + IMAGE_CHUNK));
            imagePackets.add(packet((byte) -125, FLAG_OK, (i << 16) | number, chunk));
        }
    }
}
