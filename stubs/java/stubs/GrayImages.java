package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in helper shared by the vendor SDK stand-ins (not part of the library): encodes 8-bit gray
 * pixels as a BMP file and reduces them to a coarse grid of mean darkness, the "feature" that the
 * stand-ins compare.
 */
public final class GrayImages {
    private GrayImages() {
    }

    /**
     * An 8-bit BMP with a gray palette; rows stored bottom-up, each padded to 4 bytes.
     */
    public static byte[] toBmp(byte[] pixels, int width, int height) {
        int rowSize = (width + 3) & ~3;
        int dataOffset = 14 + 40 + 256 * 4;
        ByteBuffer bmp = ByteBuffer.allocate(dataOffset + rowSize * height).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(dataOffset);
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8)
                .putInt(0).putInt(rowSize * height).putInt(2835).putInt(2835).putInt(256).putInt(256);
        for (int i = 0; i < 256; i++) {
            bmp.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
        }
        for (int y = height - 1; y >= 0; y--) {
            bmp.put(pixels, y * width, width);
            bmp.position(bmp.position() + rowSize - width);
        }
        return bmp.array();
    }

    /**
     * The mean darkness (255 - gray) of each cell of a grid x grid split of the image.
     */
    public static byte[] gridFeature(byte[] pixels, int width, int height, int grid) {
        ByteArrayOutputStream feature = new ByteArrayOutputStream();
        for (int gy = 0; gy < grid; gy++) {
            for (int gx = 0; gx < grid; gx++) {
                long sum = 0;
                int count = 0;
                for (int y = gy * height / grid; y < (gy + 1) * height / grid; y++) {
                    for (int x = gx * width / grid; x < (gx + 1) * width / grid; x++) {
                        sum += 255 - (pixels[y * width + x] & 0xFF);
                        count++;
                    }
                }
                feature.write(count == 0 ? 0 : (int) (sum / count));
            }
        }
        return feature.toByteArray();
    }

    /**
     * 100 for equal features, falling with the mean difference of their cells; 0 when their
     * sizes differ.
     */
    public static int similarity(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        long diff = 0;
        for (int i = 0; i < length; i++) {
            diff += Math.abs((a[aOffset + i] & 0xFF) - (b[bOffset + i] & 0xFF));
        }
        return length <= 0 ? 0 : (int) (100 - diff * 100 / (255L * length));
    }

    /**
     * Contrast of the pixels as 0..100: their standard deviation against the largest possible.
     */
    public static int quality(byte[] pixels) {
        double sum = 0;
        double sumSq = 0;
        for (byte p : pixels) {
            int v = p & 0xFF;
            sum += v;
            sumSq += (double) v * v;
        }
        double mean = sum / pixels.length;
        double std = Math.sqrt(Math.max(0, sumSq / pixels.length - mean * mean));
        return (int) Math.min(100, std * 100 / 127.5);
    }
}
