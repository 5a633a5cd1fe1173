package com.welrarex.middleware.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

/** Test pictures of two made-up products, as NV21 frames and as picture files. */
final class Pictures {
    static final int W = 640;
    static final int H = 480;

    /** Grey level of product 1 (a bright box on a dark left-to-right ramp) or 2 (a checkerboard). */
    static int grey(int product, int x, int y) {
        if (product == 1) {
            return x > 200 && x < 440 && y > 120 && y < 360 ? 230 : 20 + x / 8;
        }
        return ((x / 80) + (y / 80)) % 2 == 0 ? 200 : 40;
    }

    /** A frame of the product; a seed other than 0 shifts the brightness and adds noise. */
    static byte[] frame(int product, int seed) {
        Random random = new Random(seed);
        int shift = seed == 0 ? 0 : 10;
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int noise = seed == 0 ? 0 : random.nextInt(9) - 4;
                nv21[y * W + x] = (byte) Math.max(0, Math.min(255, grey(product, x, y) + shift + noise));
            }
        }
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        return nv21;
    }

    /** Writes a grey picture of the product; the format ("png", "jpg") follows the file's ending. */
    static File file(int product, File file) throws IOException {
        return file(product, 0, file);
    }

    /** The same, with the frame's brightness shift and noise for a seed other than 0. */
    static File file(int product, int seed, File file) throws IOException {
        byte[] frame = frame(product, seed);
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int g = frame[y * W + x] & 0xff;
                image.setRGB(x, y, g << 16 | g << 8 | g);
            }
        }
        String name = file.getName();
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
        return file;
    }

    private Pictures() {
    }
}
