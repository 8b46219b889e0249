// Stand-in for the host class net.minecraft.client.renderer.texture.OverlayTexture: only the members the mod uses, with plain working bodies.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    // Packed overlay coordinates u=0 (no white flash), v=10 (no red hurt tint).
    public static final int f_118083_ = 10 << 16;
}
