/*
 * Sets up one versioned network channel and registers seven message types on it, each with its
 * encoder, decoder, handler and one allowed direction. Client-bound handlers reach client-only
 * code through DistExecutor. Server-bound handlers read the sending player, load the per-world
 * state, change it and save it. Every handler queues its work with enqueueWork and marks the
 * packet handled straight away. register must run before any send, and both sides must register in
 * the same order, because message ids come from a counter.
 */
package com.selnotor.falsity.network;

import com.selnotor.falsity.ForgeEvents;
import com.selnotor.falsity.ai.conversation.ConversationManager;
import com.selnotor.falsity.ai.safety.ContentSafetyFilter;
import com.selnotor.falsity.behavior.FalsitySpawnManager;
import com.selnotor.falsity.behavior.ProtectedBallManager;
import com.selnotor.falsity.client.ClientPacketHandlers;
import com.selnotor.falsity.item.FalsityBallItem;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {
    /**
     * Client and server each accept only this exact string, so peers whose values differ will not
     * connect over this channel.
     */
    private static final String PROTOCOL = "9";
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("falsity", "main"))
            .clientAcceptedVersions(PROTOCOL::equals)
            .serverAcceptedVersions(PROTOCOL::equals)
            .networkProtocolVersion(() -> PROTOCOL)
            .simpleChannel();

    private ModNetwork() { }

    public static void register() {
        // Ids are handed out by post-increment in call order: speech is 0, voice prompt is 1, and
        // so on up to version select at 6. Inserting or reordering a registration shifts every
        // later id, and peers that registered in the old order stop matching.
        int id = 0;
        CHANNEL.registerMessage(id++, FalsitySpeechPacket.class, FalsitySpeechPacket::encode, FalsitySpeechPacket::decode,
                (packet, ctx) -> {
                    // The nested supplier given to unsafeRunWhenOn means ClientPacketHandlers is
                    // only touched when running on the client dist.
                    ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> ClientPacketHandlers.handleSpeech(packet)));
                    ctx.get().setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, FalsityVoicePromptPacket.class, FalsityVoicePromptPacket::encode, FalsityVoicePromptPacket::decode,
                (packet, ctx) -> {
                    // A prompt is dropped if there is no sender or the text is blank. Otherwise it
                    // is capped, checked by the content filter, possibly prefixed with the
                    // companion's name, and forwarded.
                    ctx.get().enqueueWork(() -> {
                        ServerPlayer sender = ctx.get().getSender();
                        if (sender == null) return;
                        // Null text becomes empty and is then dropped by the blank check on the
                        // next line.
                        String text = packet.text == null ? "" : packet.text.trim();
                        if (text.isBlank()) return;
                        // Example: a 500-character prompt keeps its first 420 characters and is
                        // trimmed again, so a cut just after a space leaves no trailing
                        // whitespace. The result can be shorter than 420.
                        if (text.length() > 420) text = text.substring(0, 420).trim();
                        FalsityWorldState state = FalsityPersistenceManager.get(sender.m_284548_());
                        boolean externalBrainActive = ConversationManager.isExternalBrainActive(state);
                        String displayName = CompanionIdentity.displayName(state);
                        if (!ContentSafetyFilter.isAllowedInput(text)) {
                            // Refusals follow the same prefix rule as accepted prompts. With the
                            // external brain off, the reply is sent as "<displayName> <reply>";
                            // with it on, the reply is sent bare.
                            String refusal = externalBrainActive
                                    ? ContentSafetyFilter.safeReply()
                                    : displayName + " " + ContentSafetyFilter.safeReply();
                            ForgeEvents.handleFalsityPrompt(sender, refusal);
                            return;
                        }
                        boolean mentionsCompanion = ConversationManager.mentionsCompanion(text, state);
                        // With the external brain off, a prompt that doesn't mention the companion
                        // gets the display name put in front, so "hello" becomes "<displayName>
                        // hello". Prompts that already mention it pass unchanged, as does any
                        // prompt while the external brain is on.
                        if (!externalBrainActive && !mentionsCompanion) text = displayName + " " + text;
                        // The line built here is the player's name in angle brackets followed by
                        // the text, including any prefix added just above.
                        sender.f_8924_.m_6846_().m_240416_(Component.m_237113_("<" + sender.m_36316_().getName() + "> " + text), false);
                        ForgeEvents.handleFalsityPrompt(sender, text);
                    });
                    ctx.get().setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, FalsityThrowPacket.class, FalsityThrowPacket::encode, FalsityThrowPacket::decode,
                (packet, ctx) -> {
                    ctx.get().enqueueWork(() -> {
                        ServerPlayer sender = ctx.get().getSender();
                        // chargeTicks is passed through exactly as the client sent it. A missing
                        // sender drops the throw.
                        if (sender != null) FalsityBallItem.throwHeldFalsity(sender, packet.chargeTicks);
                    });
                    ctx.get().setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, FalsityConfigOpenPacket.class, FalsityConfigOpenPacket::encode, FalsityConfigOpenPacket::decode,
                (packet, ctx) -> {
                    ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> ClientPacketHandlers.handleConfigOpen(packet)));
                    ctx.get().setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, FalsityConfigUpdatePacket.class, FalsityConfigUpdatePacket::encode, FalsityConfigUpdatePacket::decode,
                (packet, ctx) -> {
                    // All state fields are written before the entity, box and ball syncs run,
                    // because those syncs read the state and must see the new values. Saving comes
                    // last.
                    ctx.get().enqueueWork(() -> {
                        ServerPlayer sender = ctx.get().getSender();
                        // The same permission level that /falsityconfig requires.
                        if (sender == null || !sender.m_20310_(2)) return;
                        FalsityWorldState state = FalsityPersistenceManager.get(sender.m_284548_());
                        state.anomalyBreaksDoorsAndWindows = packet.anomalyBreaksDoorsAndWindows;
                        state.externalBrainEnabled = packet.externalBrainEnabled;
                        state.llmProvider = packet.llmProvider;
                        state.llmModel = packet.llmModel;
                        state.llmEndpoint = packet.llmEndpoint;
                        // API keys go through mergeSecret rather than being copied directly. A
                        // blank field keeps the stored key, and only the CLEAR_SECRET marker
                        // erases it.
                        state.llmApiKey = mergeSecret(state.llmApiKey, packet.llmApiKey);
                        state.externalTtsEnabled = packet.externalTtsEnabled;
                        state.ttsProvider = packet.ttsProvider;
                        state.ttsModel = packet.ttsModel;
                        state.ttsEndpoint = packet.ttsEndpoint;
                        state.ttsApiKey = mergeSecret(state.ttsApiKey, packet.ttsApiKey);
                        state.externalSttEnabled = packet.externalSttEnabled;
                        state.sttProvider = packet.sttProvider;
                        state.sttModel = packet.sttModel;
                        state.sttEndpoint = packet.sttEndpoint;
                        state.sttApiKey = mergeSecret(state.sttApiKey, packet.sttApiKey);
                        // The variant is normalized first because trimName on the next line takes
                        // it as an argument.
                        state.companionVariant = CompanionIdentity.normalizeVariant(packet.companionVariant);
                        state.companionDisplayName = CompanionIdentity.trimName(CompanionIdentity.sanitizeCustomName(packet.companionDisplayName), state.companionVariant);
                        state.companionCustomPersonality = trimText(packet.companionCustomPersonality, 420);
                        state.falsityColorRgb = CompanionIdentity.tint("falsity", packet.falsityColorRgb);
                        // The entity and the box are each optional; whichever is absent is simply
                        // skipped.
                        FalsitySpawnManager.findExisting(sender.m_284548_()).ifPresent(entity -> entity.applyVisualState(state));
                        FalsitySpawnManager.findExistingBox(sender.m_284548_()).ifPresent(box -> box.setCompanionVariant(state.companionVariant));
                        ProtectedBallManager.syncPortableIdentity(sender.m_284548_(), state);
                        FalsityPersistenceManager.save(sender.m_284548_());
                    });
                    ctx.get().setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, FalsityVersionPromptPacket.class, FalsityVersionPromptPacket::encode, FalsityVersionPromptPacket::decode,
                (packet, ctx) -> {
                    ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> ClientPacketHandlers.handleVersionPrompt(packet)));
                    ctx.get().setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, FalsityVersionSelectPacket.class, FalsityVersionSelectPacket::encode, FalsityVersionSelectPacket::decode,
                (packet, ctx) -> {
                    // Choosing a version resets the personality to the variant's default and
                    // re-tints the current colour for that variant. It then sets both selection
                    // flags to true.
                    ctx.get().enqueueWork(() -> {
                        ServerPlayer sender = ctx.get().getSender();
                        if (sender == null) return;
                        FalsityWorldState state = FalsityPersistenceManager.get(sender.m_284548_());
                        String variant = CompanionIdentity.normalizeVariant(packet.variant);
                        state.companionVariant = variant;
                        state.companionDisplayName = CompanionIdentity.trimName(CompanionIdentity.sanitizeCustomName(packet.customName), variant);
                        // This replaces any custom personality text already stored.
                        state.companionCustomPersonality = CompanionIdentity.defaultPersonality(variant);
                        state.falsityColorRgb = CompanionIdentity.tint(variant, state.falsityColorRgb);
                        state.versionSelectionCompleted = true;
                        state.versionSelectionPrompted = true;
                        FalsitySpawnManager.findExisting(sender.m_284548_()).ifPresent(entity -> entity.applyVisualState(state));
                        FalsitySpawnManager.findExistingBox(sender.m_284548_()).ifPresent(box -> box.setCompanionVariant(state.companionVariant));
                        ProtectedBallManager.syncPortableIdentity(sender.m_284548_(), state);
                        FalsityPersistenceManager.save(sender.m_284548_());
                    });
                    ctx.get().setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Sends to that single player only. The packet must be one of the classes registered in
     * register, or it has no id to encode under.
     */
    public static void sendToPlayer(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Examples with current "abc": incoming null or "  " returns "abc"; incoming CLEAR_SECRET
     * returns ""; incoming " xyz " returns "xyz". A null current with a blank incoming value
     * becomes "".
     */
    private static String mergeSecret(String current, String incoming) {
        if (incoming == null || incoming.isBlank()) return current == null ? "" : current;
        if (FalsityConfigUpdatePacket.CLEAR_SECRET.equals(incoming)) return "";
        return incoming.trim();
    }

    /**
     * Line breaks and runs of whitespace collapse to single spaces before the cap, so "a\n\n  b"
     * becomes "a b". The result is cut at maxLength and trimmed again, so it never exceeds
     * maxLength; null or blank input returns "".
     */
    private static String trimText(String value, int maxLength) {
        if (value == null || value.isBlank()) return "";
        String trimmed = value.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        return trimmed.length() <= maxLength ? trimmed : trimmed.substring(0, maxLength).trim();
    }
}
