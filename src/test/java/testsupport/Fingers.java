package testsupport;

import java.util.Random;

/**
 * Synthetic fingers for the tests: light gray pixels with dark ridge stripes from the top left
 * corner, whose slope, spacing and height depend on the seed; the right quarter stays background.
 * Template bytes are drawn from the seed.
 */
public final class Fingers {
    private Fingers() {
    }

    public static byte[] pixels(int width, int height, int seed) {
        byte[] pixels = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Ridges cover only the left three quarters and the top (8 - seed % 4) / 8 of the
                // rows; seed 0 covers every row, seed 3 the top five eighths.
                boolean ridge = x < width * 3 / 4 && y < height * (8 - seed % 4) / 8
                        && ((x * (seed % 3 + 1) + y * seed) / (seed + 3)) % 2 == 0;
                pixels[y * width + x] = (byte) (ridge ? 0 : 230);
            }
        }
        return pixels;
    }

    public static byte[] template(int seed, int length) {
        byte[] template = new byte[length];
        // The same seed always gives the same bytes.
        new Random(seed).nextBytes(template);
        return template;
    }
}
