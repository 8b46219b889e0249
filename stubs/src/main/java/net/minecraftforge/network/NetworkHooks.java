// Stand-in for the host class net.minecraftforge.network.NetworkHooks: only the members the mod uses, with plain working bodies.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity.m_19879_(), entity.m_6095_());
    }

    /** The packet that tells a client to add the entity; the stand-in client shares the server's entities. */
    public record SpawnEntity(int entityId, net.minecraft.world.entity.EntityType<?> type) implements Packet<ClientGamePacketListener> {
    }
}
