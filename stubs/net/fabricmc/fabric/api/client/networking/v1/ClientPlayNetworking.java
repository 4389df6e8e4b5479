// Stand-in for Fabric API's ClientPlayNetworking: global receivers by channel, and send() to the
// server that the stand-in host (or a test) connects.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile BiConsumer<class_2960, class_2540> server = (channel, buf) -> { };

    private ClientPlayNetworking() {
    }

    /** False when the channel already has a receiver. */
    public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
        return RECEIVERS.putIfAbsent(channelName, channelHandler) == null;
    }

    public static void send(class_2960 channelName, class_2540 buf) {
        server.accept(channelName, buf);
    }

    /** Host only: where send() delivers. */
    public static void connectServer(BiConsumer<class_2960, class_2540> receiver) {
        server = receiver;
    }

    /** Host only: a packet from the server; false when no receiver is registered for it. */
    public static boolean receive(class_2960 channelName, class_2540 buf) {
        PlayChannelHandler handler = RECEIVERS.get(channelName);
        if (handler == null) {
            return false;
        }
        handler.receive(class_310.method_1551(), null, buf, null);
        return true;
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
