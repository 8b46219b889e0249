/*
 * Carries a text and a language tag, written and read in that order with the numbers 512 and 32.
 */
package com.selnotor.falsity.network;

import net.minecraft.network.FriendlyByteBuf;

public class FalsityVoicePromptPacket {
    public final String text;
    public final String language;

    public FalsityVoicePromptPacket(String text, String language) {
        // Null text becomes "" and a null language becomes "en_us", so both fields always hold a
        // string.
        this.text = text == null ? "" : text;
        this.language = language == null ? "en_us" : language;
    }

    public static void encode(FalsityVoicePromptPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.text, 512);
        buf.m_130072_(msg.language, 32);
    }

    public static FalsityVoicePromptPacket decode(FriendlyByteBuf buf) {
        return new FalsityVoicePromptPacket(buf.m_130136_(512), buf.m_130136_(32));
    }
}
