// Stand-in for the host class net.minecraft.client.renderer.MultiBufferSource: only the members the mod uses, with plain working bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType renderType);
}
