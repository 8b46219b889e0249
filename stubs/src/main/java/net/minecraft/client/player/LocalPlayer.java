// Stand-in for the host class net.minecraft.client.player.LocalPlayer: only the members the mod uses, with plain working bodies.
package net.minecraft.client.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

// The client's player: it mirrors the integrated server's player, copied on every client tick.
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final ServerPlayer mirrored;

    public LocalPlayer(ServerPlayer mirrored) {
        super(mirrored.m_9236_(), mirrored.m_36316_());
        this.mirrored = mirrored;
        syncFromServer();
    }

    public ServerPlayer serverPlayer() {
        return this.mirrored;
    }

    public void syncFromServer() {
        ServerPlayer from = this.mirrored;
        m_7678_(from.m_20185_(), from.m_20186_(), from.m_20189_(), from.m_146908_(), from.m_146909_());
        this.f_19797_ = from.f_19797_;
        Inventory source = from.m_150109_();
        Inventory target = m_150109_();
        for (int slot = 0; slot < source.m_6643_(); slot++) {
            target.m_6836_(slot, source.m_8020_(slot));
        }
        target.f_35977_ = source.f_35977_;
    }
}
