// Stand-in for the host class com.mojang.blaze3d.platform.NativeImage: only the members the mod uses, with plain working bodies.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

// A pixel array; pixels are ints in ABGR order (alpha high, red low).
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // The clear flag is ignored and the array always starts zeroed; the real class leaves
        // memory uninitialized when clear is false.
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                int argb = image.getRGB(x, y);
                int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                out.pixels[y * out.width + x] = abgr;
            }
        }
        return out;
    }

    public int m_84982_() {
        return this.width;
    }

    public int m_85084_() {
        return this.height;
    }

    public int m_84985_(int x, int y) {
        checkOpen(x, y);
        return this.pixels[y * this.width + x];
    }

    public void m_84988_(int x, int y, int abgr) {
        checkOpen(x, y);
        this.pixels[y * this.width + x] = abgr;
    }

    private void checkOpen(int x, int y) {
        if (this.pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + this.width + ", " + this.height + ")");
        }
    }

    public boolean isClosed() {
        return this.pixels == null;
    }

    @Override
    public void close() {
        this.pixels = null;
    }
}
