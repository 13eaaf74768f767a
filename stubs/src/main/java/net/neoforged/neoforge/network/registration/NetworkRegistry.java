// Stand-in for NeoForge's NetworkRegistry: the host's in-process wire between server and client.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Payload types with their codecs and handlers. A payload sent is written with its stream codec
 * into a netty buffer, read back, and the copy is handed to the handler of the receiving side.
 * A client-bound payload reaches the client only when a client is connected (see connect).
 */
public final class NetworkRegistry {
    private NetworkRegistry() {}

    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                         @Nullable IPayloadHandler<?> toClient, @Nullable IPayloadHandler<?> toServer) {
    }

    private static final Map<Identifier, Entry> PAYLOADS = new ConcurrentHashMap<>();
    @Nullable private static volatile ServerPlayer serverPlayer;
    @Nullable private static volatile Player clientPlayer;
    /** Payloads that reached the client, handled on its next tick as its main thread would. */
    private static final Queue<Runnable> CLIENT_QUEUE = new ConcurrentLinkedQueue<>();

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, @Nullable IPayloadHandler<T> toClient,
            @Nullable IPayloadHandler<T> toServer) {
        // Registering an id again replaces its codec and keeps, per side, the new handler when it
        // is not null and the old one otherwise, so separate playToClient and playToServer calls
        // on one type combine.
        PAYLOADS.merge(type.id(), new Entry(codec, toClient, toServer), (old, now) -> new Entry(codec,
                now.toClient() != null ? now.toClient() : old.toClient(),
                now.toServer() != null ? now.toServer() : old.toServer()));
    }

    /** Joins a running client's player to the server player it plays as; null values disconnect. */
    public static void connect(@Nullable ServerPlayer server, @Nullable Player client) {
        serverPlayer = server;
        clientPlayer = client;
    }

    /** Server to client: encoded and decoded always; handled on the client's next tick when this player's client is connected. */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        Entry entry = entry(payload);
        CustomPacketPayload copy = roundTrip(entry, payload, player.level().registryAccess());
        Player client = clientPlayer;
        if (client == null || serverPlayer != player) return;
        if (entry.toClient() == null) throw new IllegalStateException("No client handler for " + payload.type().id());
        CLIENT_QUEUE.add(() -> handle(entry.toClient(), copy, client));
    }

    /** Client: handles the payloads that reached it since its last tick, in the order sent. */
    public static void handleClientQueue() {
        Runnable task;
        while ((task = CLIENT_QUEUE.poll()) != null) task.run();
    }

    /** Client to server: handled on the server with the connected server player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Entry entry = entry(payload);
        ServerPlayer server = serverPlayer;
        if (server == null) throw new IllegalStateException("No client is connected to a server");
        CustomPacketPayload copy = roundTrip(entry, payload, server.level().registryAccess());
        if (entry.toServer() == null) throw new IllegalStateException("No server handler for " + payload.type().id());
        // Runs at once on the calling thread, before sendToServer returns; only client-bound
        // payloads wait in the queue.
        handle(entry.toServer(), copy, server);
    }

    private static Entry entry(CustomPacketPayload payload) {
        Entry entry = PAYLOADS.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload roundTrip(Entry entry, CustomPacketPayload payload, RegistryAccess registries) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            codec.encode(buf, payload);
            CustomPacketPayload copy = codec.decode(buf);
            // A codec that reads fewer bytes than it wrote fails here.
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException(buf.readableBytes() + " bytes left after reading " + payload.type().id());
            }
            return copy;
        } finally {
            buf.release();
        }
    }

    /**
     * The context given to the handler offers only the receiving player.
     */
    @SuppressWarnings("unchecked")
    private static void handle(IPayloadHandler<?> handler, CustomPacketPayload payload, Player receiver) {
        ((IPayloadHandler<CustomPacketPayload>) handler).handle(payload, () -> receiver);
    }
}
