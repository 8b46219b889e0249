// Stand-in for the host class net.minecraftforge.network.NetworkRegistry: only the members the mod uses, with plain working bodies.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Predicate<String> clientAcceptedVersions = v -> true;
        private Predicate<String> serverAcceptedVersions = v -> true;
        private Supplier<String> networkProtocolVersion = () -> "";

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            this.clientAcceptedVersions = accepted;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            this.serverAcceptedVersions = accepted;
            return this;
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.networkProtocolVersion = version;
            return this;
        }

        /** Client and integrated server run the same code, so each side checks the other's (same) version. */
        public SimpleChannel simpleChannel() {
            String version = networkProtocolVersion.get();
            // The local side's own version is tested against both predicates once, when the
            // channel is built. Forge instead checks the remote side's version while the
            // connection is set up and refuses the connection on a mismatch.
            boolean compatible = clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version);
            return new SimpleChannel(name, compatible);
        }
    }
}
