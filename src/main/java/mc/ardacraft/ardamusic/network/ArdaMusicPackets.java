package mc.ardacraft.ardamusic.network;

import mc.ardacraft.ardamusic.ArdaMusic;

import net.minecraft.class_2960;

/**
 * Channel ids. Each server-to-client packet holds one string of JSON; the track report holds the
 * track id, then a boolean.
 */
public final class ArdaMusicPackets {
    /** Server to client: the whole music config, in the same JSON as the stored config.json. */
    public static final class_2960 SYNC_CONFIG = new class_2960(ArdaMusic.MOD_ID, "sync_config");
    /** Server to client: a JSON object of track id to volume multiplier. */
    public static final class_2960 SYNC_VOLUMES = new class_2960(ArdaMusic.MOD_ID, "sync_volumes");
    /** Client to server: a region or fallback track has started. */
    public static final class_2960 REPORT_TRACK_STARTED = new class_2960(ArdaMusic.MOD_ID, "report_track_started");

    private ArdaMusicPackets() {
    }
}
