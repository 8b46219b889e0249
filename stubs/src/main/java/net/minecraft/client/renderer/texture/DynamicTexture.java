// Stand-in for the host class net.minecraft.client.renderer.texture.DynamicTexture: only the members the mod uses, with plain working bodies.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

// Keeps its pixels; uploading to the GPU only counts the uploads here.
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        m_117985_();
    }

    public void m_117985_() {
        this.uploads++;
    }

    public void m_117988_(NativeImage pixels) {
        if (this.pixels != null) {
            this.pixels.close();
        }
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    public int uploads() {
        return this.uploads;
    }

    @Override
    public void close() {
        if (this.pixels != null) {
            this.pixels.close();
            this.pixels = null;
        }
        super.close();
    }
}
