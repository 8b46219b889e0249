// Stand-in for the host class net.minecraftforge.client.extensions.common.IClientItemExtensions: only the members the mod uses, with plain working bodies.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // A new renderer is built on every call, unlike Forge's default, which returns the item
        // renderer's shared one.
        return new BlockEntityWithoutLevelRenderer(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }
}
