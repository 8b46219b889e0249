/*
 * Sends one charge count, clamped on construction.
 */
package com.selnotor.falsity.network;

import net.minecraft.network.FriendlyByteBuf;

public class FalsityThrowPacket {
    public final int chargeTicks;

    public FalsityThrowPacket(int chargeTicks) {
        // Clamps to 1..60, both when built and when decoded: 0 becomes 1, 75 becomes 60, and 30
        // stays 30.
        this.chargeTicks = Math.max(1, Math.min(60, chargeTicks));
    }

    public static void encode(FalsityThrowPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.chargeTicks);
    }

    public static FalsityThrowPacket decode(FriendlyByteBuf buf) {
        return new FalsityThrowPacket(buf.m_130242_());
    }
}
