/*
 * Bundles a settings snapshot into one immutable message: a door-and-window flag, then three
 * parallel llm, tts and stt groups (enabled flag, provider, model, endpoint, key-configured flag),
 * then companion variant, display name, personality text and colour. The full constructor turns
 * null strings into empty ones. Encode writes every field to a FriendlyByteBuf in a fixed order,
 * and decode reads them back in that order to rebuild the packet. Adding, removing or reordering a
 * field means changing both encode and decode, or every later field is read from the wrong bytes.
 */
package com.selnotor.falsity.network;

import com.selnotor.falsity.world.CompanionIdentity;

import net.minecraft.network.FriendlyByteBuf;

public class FalsityConfigOpenPacket {
    public final boolean anomalyBreaksDoorsAndWindows;
    public final boolean externalBrainEnabled;
    public final String llmProvider;
    public final String llmModel;
    public final String llmEndpoint;
    /**
     * Each group sends only a boolean about its key, never key text; FalsityConfigUpdatePacket is
     * the type that carries key strings.
     */
    public final boolean llmApiKeyConfigured;
    public final boolean externalTtsEnabled;
    public final String ttsProvider;
    public final String ttsModel;
    public final String ttsEndpoint;
    public final boolean ttsApiKeyConfigured;
    public final boolean externalSttEnabled;
    public final String sttProvider;
    public final String sttModel;
    public final String sttEndpoint;
    public final boolean sttApiKeyConfigured;

    public final String companionVariant;
    public final String companionDisplayName;
    public final String companionCustomPersonality;
    public final int falsityColorRgb;

    /**
     * Fills in everything except the door-and-window flag. All three externals are off, and the
     * providers are "local", "packaged" and "local". Other strings are empty, the variant is
     * "falsity" named "Falsity", and the colour is CompanionIdentity.DEFAULT_FALSITY_COLOR.
     */
    public FalsityConfigOpenPacket(boolean anomalyBreaksDoorsAndWindows) {
        this(anomalyBreaksDoorsAndWindows, false, "local", "", "", false, false, "packaged", "", "", false, false, "local", "", "", false,
                "falsity", "Falsity", "", CompanionIdentity.DEFAULT_FALSITY_COLOR);
    }

    public FalsityConfigOpenPacket(boolean anomalyBreaksDoorsAndWindows, boolean externalBrainEnabled, String llmProvider, String llmModel,
                                   String llmEndpoint, boolean llmApiKeyConfigured, boolean externalTtsEnabled, String ttsProvider, String ttsModel,
                                   String ttsEndpoint, boolean ttsApiKeyConfigured, boolean externalSttEnabled, String sttProvider, String sttModel,
                                   String sttEndpoint, boolean sttApiKeyConfigured, String companionVariant, String companionDisplayName,
                                   String companionCustomPersonality, int falsityColorRgb) {
        this.anomalyBreaksDoorsAndWindows = anomalyBreaksDoorsAndWindows;
        this.externalBrainEnabled = externalBrainEnabled;
        this.llmProvider = safe(llmProvider);
        this.llmModel = safe(llmModel);
        this.llmEndpoint = safe(llmEndpoint);
        this.llmApiKeyConfigured = llmApiKeyConfigured;
        this.externalTtsEnabled = externalTtsEnabled;
        this.ttsProvider = safe(ttsProvider);
        this.ttsModel = safe(ttsModel);
        this.ttsEndpoint = safe(ttsEndpoint);
        this.ttsApiKeyConfigured = ttsApiKeyConfigured;
        this.externalSttEnabled = externalSttEnabled;
        this.sttProvider = safe(sttProvider);
        this.sttModel = safe(sttModel);
        this.sttEndpoint = safe(sttEndpoint);
        this.sttApiKeyConfigured = sttApiKeyConfigured;
        this.companionVariant = safe(companionVariant);
        this.companionDisplayName = safe(companionDisplayName);
        this.companionCustomPersonality = safe(companionCustomPersonality);
        this.falsityColorRgb = falsityColorRgb;
    }

    /**
     * Each string goes through m_130072_ with a number that decode's matching m_130136_ call
     * repeats. Provider, model and endpoint use 64, 160 and 260; variant, name and personality use
     * 32, 48 and 512. The colour goes out as a four-byte int.
     */
    public static void encode(FalsityConfigOpenPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.anomalyBreaksDoorsAndWindows);
        buf.writeBoolean(msg.externalBrainEnabled);
        buf.m_130072_(msg.llmProvider, 64);
        buf.m_130072_(msg.llmModel, 160);
        buf.m_130072_(msg.llmEndpoint, 260);
        buf.writeBoolean(msg.llmApiKeyConfigured);
        buf.writeBoolean(msg.externalTtsEnabled);
        buf.m_130072_(msg.ttsProvider, 64);
        buf.m_130072_(msg.ttsModel, 160);
        buf.m_130072_(msg.ttsEndpoint, 260);
        buf.writeBoolean(msg.ttsApiKeyConfigured);
        buf.writeBoolean(msg.externalSttEnabled);
        buf.m_130072_(msg.sttProvider, 64);
        buf.m_130072_(msg.sttModel, 160);
        buf.m_130072_(msg.sttEndpoint, 260);
        buf.writeBoolean(msg.sttApiKeyConfigured);
        buf.m_130072_(msg.companionVariant, 32);
        buf.m_130072_(msg.companionDisplayName, 48);
        buf.m_130072_(msg.companionCustomPersonality, 512);
        buf.writeInt(msg.falsityColorRgb);
    }

    /**
     * Java evaluates arguments left to right, so this single expression reads fields in encode's
     * order. It works only because the constructor's parameter order equals the wire order.
     */
    public static FalsityConfigOpenPacket decode(FriendlyByteBuf buf) {
        return new FalsityConfigOpenPacket(
                buf.readBoolean(),
                buf.readBoolean(), buf.m_130136_(64), buf.m_130136_(160), buf.m_130136_(260), buf.readBoolean(),
                buf.readBoolean(), buf.m_130136_(64), buf.m_130136_(160), buf.m_130136_(260), buf.readBoolean(),
                buf.readBoolean(), buf.m_130136_(64), buf.m_130136_(160), buf.m_130136_(260), buf.readBoolean(),
                buf.m_130136_(32), buf.m_130136_(48), buf.m_130136_(512), buf.readInt()
        );
    }

    /**
     * Null becomes ""; anything else is returned as is, so null and empty are indistinguishable
     * afterwards.
     */
    private static String safe(String value) { return value == null ? "" : value; }
}
