/*
 * Follows the open packet's layout, but in place of each key-configured flag it carries the key
 * string itself for the llm, tts and stt groups. The full constructor replaces null strings with
 * empty ones. Encode writes all twenty fields in constructor order, and decode reads them back in
 * that same order. Both methods must change together whenever a field is added, removed or moved.
 */
package com.selnotor.falsity.network;

import com.selnotor.falsity.world.CompanionIdentity;

import net.minecraft.network.FriendlyByteBuf;

public class FalsityConfigUpdatePacket {
    public static final String CLEAR_SECRET = "__CLEAR_FALSITY_SECRET__";

    public final boolean anomalyBreaksDoorsAndWindows;
    public final boolean externalBrainEnabled;
    public final String llmProvider;
    public final String llmModel;
    public final String llmEndpoint;
    /**
     * Holds the key text as given, or empty when null was given; the field alone cannot tell an
     * empty key from a null one.
     */
    public final String llmApiKey;
    public final boolean externalTtsEnabled;
    public final String ttsProvider;
    public final String ttsModel;
    public final String ttsEndpoint;
    public final String ttsApiKey;
    public final boolean externalSttEnabled;
    public final String sttProvider;
    public final String sttModel;
    public final String sttEndpoint;
    public final String sttApiKey;

    public final String companionVariant;
    public final String companionDisplayName;
    public final String companionCustomPersonality;
    public final int falsityColorRgb;

    /**
     * Uses the same defaults as the open packet's one-argument constructor, with the three keys
     * set to empty strings where that packet has false flags.
     */
    public FalsityConfigUpdatePacket(boolean anomalyBreaksDoorsAndWindows) {
        this(anomalyBreaksDoorsAndWindows, false, "local", "", "", "", false, "packaged", "", "", "", false, "local", "", "", "",
                "falsity", "Falsity", "", CompanionIdentity.DEFAULT_FALSITY_COLOR);
    }

    /**
     * Every string, keys included, passes through safe, so no string field is ever null.
     */
    public FalsityConfigUpdatePacket(boolean anomalyBreaksDoorsAndWindows, boolean externalBrainEnabled, String llmProvider, String llmModel,
                                     String llmEndpoint, String llmApiKey, boolean externalTtsEnabled, String ttsProvider, String ttsModel,
                                     String ttsEndpoint, String ttsApiKey, boolean externalSttEnabled, String sttProvider, String sttModel,
                                     String sttEndpoint, String sttApiKey, String companionVariant, String companionDisplayName,
                                     String companionCustomPersonality, int falsityColorRgb) {
        this.anomalyBreaksDoorsAndWindows = anomalyBreaksDoorsAndWindows;
        this.externalBrainEnabled = externalBrainEnabled;
        this.llmProvider = safe(llmProvider);
        this.llmModel = safe(llmModel);
        this.llmEndpoint = safe(llmEndpoint);
        this.llmApiKey = safe(llmApiKey);
        this.externalTtsEnabled = externalTtsEnabled;
        this.ttsProvider = safe(ttsProvider);
        this.ttsModel = safe(ttsModel);
        this.ttsEndpoint = safe(ttsEndpoint);
        this.ttsApiKey = safe(ttsApiKey);
        this.externalSttEnabled = externalSttEnabled;
        this.sttProvider = safe(sttProvider);
        this.sttModel = safe(sttModel);
        this.sttEndpoint = safe(sttEndpoint);
        this.sttApiKey = safe(sttApiKey);
        this.companionVariant = safe(companionVariant);
        this.companionDisplayName = safe(companionDisplayName);
        this.companionCustomPersonality = safe(companionCustomPersonality);
        this.falsityColorRgb = falsityColorRgb;
    }

    /**
     * Each group is laid out as enabled flag, provider (64), model (160), endpoint (260) and key
     * (512). Each number is the one given to m_130072_ here and to m_130136_ in decode. The
     * companion strings use 32, 48 and 512, and the colour is a four-byte int.
     */
    public static void encode(FalsityConfigUpdatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.anomalyBreaksDoorsAndWindows);
        buf.writeBoolean(msg.externalBrainEnabled);
        buf.m_130072_(msg.llmProvider, 64);
        buf.m_130072_(msg.llmModel, 160);
        buf.m_130072_(msg.llmEndpoint, 260);
        buf.m_130072_(msg.llmApiKey, 512);
        buf.writeBoolean(msg.externalTtsEnabled);
        buf.m_130072_(msg.ttsProvider, 64);
        buf.m_130072_(msg.ttsModel, 160);
        buf.m_130072_(msg.ttsEndpoint, 260);
        buf.m_130072_(msg.ttsApiKey, 512);
        buf.writeBoolean(msg.externalSttEnabled);
        buf.m_130072_(msg.sttProvider, 64);
        buf.m_130072_(msg.sttModel, 160);
        buf.m_130072_(msg.sttEndpoint, 260);
        buf.m_130072_(msg.sttApiKey, 512);
        buf.m_130072_(msg.companionVariant, 32);
        buf.m_130072_(msg.companionDisplayName, 48);
        buf.m_130072_(msg.companionCustomPersonality, 512);
        buf.writeInt(msg.falsityColorRgb);
    }

    /**
     * Relies on left-to-right argument evaluation, so each read consumes the next field encode
     * wrote. A mismatch in order or in any number misaligns every field after it.
     */
    public static FalsityConfigUpdatePacket decode(FriendlyByteBuf buf) {
        return new FalsityConfigUpdatePacket(buf.readBoolean(), buf.readBoolean(), buf.m_130136_(64), buf.m_130136_(160), buf.m_130136_(260),
                buf.m_130136_(512), buf.readBoolean(), buf.m_130136_(64), buf.m_130136_(160), buf.m_130136_(260), buf.m_130136_(512),
                buf.readBoolean(), buf.m_130136_(64), buf.m_130136_(160), buf.m_130136_(260), buf.m_130136_(512),
                buf.m_130136_(32), buf.m_130136_(48), buf.m_130136_(512), buf.readInt());
    }

    /**
     * Same null-to-empty mapping as the open packet's safe.
     */
    private static String safe(String value) { return value == null ? "" : value; }
}
