// Stand-in for the host class net.minecraftforge.network.simple.SimpleChannel: only the members the mod uses, with plain working bodies.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Carries messages between the client and the integrated server of this JVM: the message is encoded
 * to bytes (its index as a var-int first), and on the receiving side's thread it is decoded and handed
 * to its handler with a context whose sender is the player (server side) or null (client side).
 */
public class SimpleChannel {
    private record Registration<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final boolean compatible;
    private final Map<Integer, Registration<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Registration<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, boolean compatible) {
        this.name = name;
        this.compatible = compatible;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> direction) {
        if (byIndex.containsKey(index) || byType.containsKey(messageType)) {
            throw new IllegalArgumentException("Channel " + name + ": duplicate message " + index + " / " + messageType.getName());
        }
        Registration<M> registration = new Registration<>(index, messageType, encoder, decoder, messageConsumer, direction);
        byIndex.put(index, registration);
        byType.put(messageType, registration);
    }

    public void sendToServer(Object message) {
        byte[] bytes = encode(message, NetworkDirection.PLAY_TO_SERVER);
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local == null) {
            throw new IllegalStateException("Channel " + name + ": no connection to a server");
        }
        ServerPlayer sender = local.serverPlayer();
        // Here the handler runs on the server's main thread through its executor. Forge calls
        // message handlers on the network thread, which is why handlers hand their work to
        // enqueueWork.
        sender.f_8924_.execute(() -> receive(bytes, sender));
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        byte[] bytes = encode(message, NetworkDirection.PLAY_TO_CLIENT);
        for (ServerPlayer player : target.players()) {
            standin.ClientTasks.execute(() -> {
                // Only the local client is connected; packets for any other player go nowhere.
                LocalPlayer local = Minecraft.m_91087_().f_91074_;
                if (local == null || local.serverPlayer() == player) {
                    receive(bytes, null);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message, NetworkDirection direction) {
        if (!compatible) {
            throw new IllegalStateException("Channel " + name + ": the other side does not accept this protocol version");
        }
        Registration<M> registration = (Registration<M>) byType.get(message.getClass());
        if (registration == null) {
            throw new IllegalArgumentException("Channel " + name + ": unregistered message " + message.getClass().getName());
        }
        if (registration.direction().isPresent() && registration.direction().get() != direction) {
            throw new IllegalStateException("Channel " + name + ": " + message.getClass().getSimpleName()
                    + " may only be sent " + registration.direction().get());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(registration.index());
        registration.encoder().accept(message, buf);
        return buf.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(byte[] bytes, ServerPlayer sender) {
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        int index = buf.m_130242_();
        Registration<M> registration = (Registration<M>) byIndex.get(index);
        // An unknown index throws here. Forge logs the invalid discriminator and drops the packet
        // instead.
        if (registration == null) {
            throw new IllegalStateException("Channel " + name + ": received unknown message index " + index);
        }
        M message = registration.decoder().apply(buf);
        if (buf.readableBytes() > 0) {
            System.err.println("Channel " + name + ": " + buf.readableBytes() + " bytes left after decoding "
                    + registration.type().getSimpleName());
        }
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        registration.handler().accept(message, () -> context);
    }
}
