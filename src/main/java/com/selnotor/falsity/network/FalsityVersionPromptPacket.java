/*
 * Carries one variant string, written with m_130072_ and read back with m_130136_ using the same
 * number, 32.
 */
package com.selnotor.falsity.network;

import net.minecraft.network.FriendlyByteBuf;

public class FalsityVersionPromptPacket {
    public final String currentVariant;

    public FalsityVersionPromptPacket(String currentVariant) {
        // Null becomes "falsity", so encode always has text to write.
        this.currentVariant = currentVariant == null ? "falsity" : currentVariant;
    }

    public static void encode(FalsityVersionPromptPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.currentVariant, 32);
    }

    public static FalsityVersionPromptPacket decode(FriendlyByteBuf buf) {
        return new FalsityVersionPromptPacket(buf.m_130136_(32));
    }
}
