// Stand-in for the host class net.minecraftforge.network.PacketDistributor: only the members the mod uses, with plain working bodies.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player));

    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(players.apply(input.get()));
    }

    public static class PacketTarget {
        private final List<ServerPlayer> players;

        PacketTarget(List<ServerPlayer> players) {
            this.players = players;
        }

        /** Host-internal: the players that receive the packet. */
        public List<ServerPlayer> players() {
            return players;
        }
    }
}
