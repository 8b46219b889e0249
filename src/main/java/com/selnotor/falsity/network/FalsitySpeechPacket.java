/*
 * Carries an entity id, text and voice settings as one immutable message, with encode and decode
 * handling eight fields in the same order. The shorter constructors fill in pitch 1.0, sapiRate
 * -1, interrupt true and variant "falsity" as needed.
 */
package com.selnotor.falsity.network;

import net.minecraft.network.FriendlyByteBuf;

public class FalsitySpeechPacket {
    public final int entityId;
    public final String text;
    public final String voiceStyle;
    public final double speed;
    public final float pitchMultiplier;
    public final int sapiRate;
    public final boolean interrupt;
    public final String companionVariant;

    public FalsitySpeechPacket(int entityId, String text, String voiceStyle, double speed) {
        this(entityId, text, voiceStyle, speed, 1.0F, -1, true, "falsity");
    }

    public FalsitySpeechPacket(int entityId, String text, String voiceStyle, double speed, float pitchMultiplier, int sapiRate, boolean interrupt) {
        this(entityId, text, voiceStyle, speed, pitchMultiplier, sapiRate, interrupt, "falsity");
    }

    public FalsitySpeechPacket(int entityId, String text, String voiceStyle, double speed, float pitchMultiplier, int sapiRate, boolean interrupt, String companionVariant) {
        this.entityId = entityId;
        // Unlike companionVariant, text and voiceStyle are stored exactly as given, null included.
        this.text = text;
        this.voiceStyle = voiceStyle;
        this.speed = speed;
        this.pitchMultiplier = pitchMultiplier;
        this.sapiRate = sapiRate;
        this.interrupt = interrupt;
        this.companionVariant = companionVariant == null ? "falsity" : companionVariant;
    }

    public static void encode(FalsitySpeechPacket msg, FriendlyByteBuf buf) {
        // entityId and sapiRate are written with m_130130_ and read with m_130242_. The strings
        // use the numbers 4096, 768 and 32 on both sides.
        buf.m_130130_(msg.entityId);
        buf.m_130072_(msg.text, 4096);
        buf.m_130072_(msg.voiceStyle, 768);
        buf.writeDouble(msg.speed);
        buf.writeFloat(msg.pitchMultiplier);
        buf.m_130130_(msg.sapiRate);
        buf.writeBoolean(msg.interrupt);
        buf.m_130072_(msg.companionVariant, 32);
    }

    public static FalsitySpeechPacket decode(FriendlyByteBuf buf) {
        return new FalsitySpeechPacket(buf.m_130242_(), buf.m_130136_(4096), buf.m_130136_(768), buf.readDouble(), buf.readFloat(), buf.m_130242_(), buf.readBoolean(), buf.m_130136_(32));
    }
}
