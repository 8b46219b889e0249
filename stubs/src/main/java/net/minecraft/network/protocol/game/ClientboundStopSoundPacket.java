// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundStopSoundPacket: only the members the mod uses, with plain working bodies.
package net.minecraft.network.protocol.game;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Unlike the real packet, this has no write or handle.
 */
public class ClientboundStopSoundPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final ResourceLocation name;
    private final SoundSource source;

    public ClientboundStopSoundPacket(ResourceLocation name, SoundSource source) {
        this.name = name;
        this.source = source;
    }

    /** Host-internal: the sound to stop, null for all. */
    public ResourceLocation getName() {
        return name;
    }

    /** Host-internal: the source to stop, null for all. */
    public SoundSource getSource() {
        return source;
    }
}
