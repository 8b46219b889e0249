/*
 * Carries a chosen variant and a custom name, encoded and decoded in that order with the numbers
 * 32 and 48.
 */
package com.selnotor.falsity.network;

import net.minecraft.network.FriendlyByteBuf;

public class FalsityVersionSelectPacket {
    public final String variant;
    public final String customName;

    /**
     * The one-argument form passes an empty custom name.
     */
    public FalsityVersionSelectPacket(String variant) { this(variant, ""); }
    public FalsityVersionSelectPacket(String variant, String customName) {
        // A null variant becomes "falsity" and a null name becomes "", so neither field is null.
        this.variant = variant == null ? "falsity" : variant;
        this.customName = customName == null ? "" : customName;
    }

    public static void encode(FalsityVersionSelectPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.variant, 32);
        buf.m_130072_(msg.customName, 48);
    }

    public static FalsityVersionSelectPacket decode(FriendlyByteBuf buf) {
        return new FalsityVersionSelectPacket(buf.m_130136_(32), buf.m_130136_(48));
    }
}
