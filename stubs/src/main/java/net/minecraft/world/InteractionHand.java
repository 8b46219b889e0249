// Stand-in for the host class net.minecraft.world.InteractionHand: only the members the mod uses, with plain working bodies.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND;
}
