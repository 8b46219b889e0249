// Stand-in for the host class net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: only the members the mod uses, with plain working bodies.
package net.minecraft.client.renderer.blockentity;

// Handed to item renderers by the game; this stand-in renders no block entities.
public class BlockEntityRenderDispatcher {
}
