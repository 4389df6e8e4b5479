/*
 * Registers one client receiver per server-to-client channel. Each reads the payload's single JSON
 * string and queues the rest with client.execute, so the config state, the volume state and both
 * runtimes change only from queued tasks. Config goes to ClientMusicConfigPersistence, which
 * parses, applies and stores it. Volumes are parsed here, replace the volume state, and then both
 * runtimes are told.
 */
package mc.ardacraft.ardamusic.client.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import mc.ardacraft.ardamusic.ArdaMusic;
import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.client.music.ClientMusicConfigPersistence;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Receivers for the config and volumes the server sends. The payload is read on the network
 * thread; the work is handed to the client thread.
 */
public final class ArdaMusicClientNetworkHandler {
    private static final Gson GSON = new Gson();
    /**
     * The generic type is kept so that Gson builds Float values. A raw Map would get Gson's
     * default number type instead.
     */
    private static final Type VOLUME_MAP = new TypeToken<Map<String, Float>>() { }.getType();

    private ArdaMusicClientNetworkHandler() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.SYNC_CONFIG, (client, handler, buf, responseSender) -> {
            // The string is read before execute, so the queued task holds only the string and not
            // the buffer.
            String json = buf.method_19772();
            client.execute(() -> ClientMusicConfigPersistence.applyServerConfig(json, ArdaMusicClient.getMusicConfigState(),
                    ArdaMusicClient.getMusicRuntime(), ArdaMusicClient.getMenuMusicRuntime()));
        });
        ClientPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.SYNC_VOLUMES, (client, handler, buf, responseSender) -> {
            String json = buf.method_19772();
            client.execute(() -> applyVolumes(json));
        });
    }

    /**
     * A malformed payload is logged and changes nothing.
     */
    private static void applyVolumes(String json) {
        Map<String, Float> volumes;
        try {
            // A payload that is the JSON literal null gives volumes as null, and it is passed on
            // to replaceAll as it is.
            volumes = GSON.fromJson(json, VOLUME_MAP);
        } catch (RuntimeException e) {
            ArdaMusic.LOGGER.warn("ArdaMusic ignored malformed volumes from the server: {}", e.getMessage());
            return;
        }
        // The volume state is replaced before the runtimes are told, so each runtime reads the new
        // values when it reapplies them.
        ArdaMusicClient.getMusicVolumeState().replaceAll(volumes);
        ArdaMusicClient.getMusicRuntime().onVolumesUpdated();
        ArdaMusicClient.getMenuMusicRuntime().onVolumesUpdated();
    }
}
