// Stand-in for Forge's SimpleChannel: messages registered by discriminator, encoded on send and decoded and handled on the other side.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalNetwork;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) { }

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        if (index < 0 || index > 255) throw new IllegalArgumentException("discriminator out of range: " + index);
        if (byIndex.putIfAbsent(index, message) != null) throw new IllegalArgumentException(name + ": discriminator " + index + " already taken");
        if (byType.putIfAbsent(type, message) != null) {
            byIndex.remove(index);
            throw new IllegalArgumentException(name + ": " + type.getName() + " already registered");
        }
    }

    /** Client to server, as the player the client plays as; dropped after encoding when not connected. */
    public void sendToServer(Object message) {
        FriendlyByteBuf buffer = encode(message);
        ServerPlayer player = LocalNetwork.clientPlayer;
        if (player != null) LocalNetwork.queue(this, NetworkDirection.PLAY_TO_SERVER, player, buffer);
    }

    /** Server to client, one encoded copy per target player. */
    public void send(PacketDistributor.PacketTarget target, Object message) {
        for (ServerPlayer player : target.players())
            LocalNetwork.queue(this, NetworkDirection.PLAY_TO_CLIENT, player, encode(message));
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException(name + ": unregistered message class " + message.getClass().getName());
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        // Writes the discriminator as a four-byte int, where Forge writes it as a single unsigned
        // byte.
        buffer.writeInt(registered.index());
        registered.encoder().accept(message, buffer);
        return buffer;
    }

    /** Transport hook (LocalNetwork): decodes one packet, checks its direction and runs the handler. */
    public void receive(FriendlyByteBuf buffer, NetworkDirection direction, ServerPlayer player) {
        Message<?> message = byIndex.get(buffer.readInt());
        if (message == null) throw new IllegalStateException(name + ": unknown discriminator");
        handle(message, buffer, direction, player);
    }

    private <M> void handle(Message<M> message, FriendlyByteBuf buffer, NetworkDirection direction, ServerPlayer player) {
        if (message.direction().isPresent() && message.direction().get() != direction) {
            System.err.println("[network] " + name + ": dropped " + message.type().getSimpleName() + " received " + direction);
            return;
        }
        try {
            M decoded = message.decoder().apply(buffer);
            NetworkEvent.Context context = new NetworkEvent.Context(direction, direction == NetworkDirection.PLAY_TO_SERVER ? player : null);
            // The handler runs right away on the thread that called LocalNetwork.pump, unlike
            // Forge, where it runs on the network thread; enqueueWork is still what hands work to
            // the receiving side's main thread.
            message.handler().accept(decoded, () -> context);
        } catch (RuntimeException e) {
            // The game drops the connection here; this stand-in drops the packet and reports it.
            System.err.println("[network] " + name + ": " + message.type().getSimpleName() + " failed: " + e);
        }
    }
}
