// Stand-in for the host class net.minecraft.client.renderer.RenderType: only the members the mod uses, with plain working bodies.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /**
     * Uncached here; the game caches per texture.
     */
    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    public ResourceLocation texture() {
        return this.texture;
    }

    @Override
    public String toString() {
        return this.name + "[" + this.texture + "]";
    }
}
