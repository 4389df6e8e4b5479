/*
 * Checks how volume and config payloads are applied. Volumes are clamped and filtered, and a
 * synced volume reaches the playing track. A synced config replaces the whole state, is stored as
 * sent and switches the music. Malformed config is ignored, whether it comes from the server or
 * from the stored file.
 */
package mc.ardacraft.ardamusic;

import static mc.ardacraft.ardamusic.TestGame.playing;
import static mc.ardacraft.ardamusic.TestGame.reset;
import static mc.ardacraft.ardamusic.TestGame.run;
import static mc.ardacraft.ardamusic.TestGame.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.client.music.ClientMusicConfigPersistence;
import mc.ardacraft.ardamusic.client.music.ClientMusicConfigState;
import mc.ardacraft.ardamusic.client.music.ClientMusicVolumeState;
import mc.ardacraft.ardamusic.client.music.MenuMusicRuntime;
import mc.ardacraft.ardamusic.client.music.RegionMusicRuntime;

class SyncTest {
    private static final String SHIRE = String.format(TestGame.SHIRE, 0);
    /**
     * The file that ClientMusicConfigPersistence writes under the game dir TestGame created.
     */
    private static final Path STORED = TestGame.DIR.resolve("config/arda-music/config.json");

    @Test
    void volumesAreClampedBadEntriesDroppedAndTheDefaultLeftOut() {
        ClientMusicVolumeState volumes = new ClientMusicVolumeState();
        Map<String, Float> next = new HashMap<>(Map.of("loud", 3.5f, "quiet", -1f, " ", 0.5f));
        next.put(null, 0.5f);
        next.put("unset", null);
        volumes.replaceAll(next);
        // 3.5 is clamped to 2.0 and -1 to 0.0. The blank key, the null key and the null value are
        // all dropped.
        assertEquals(Map.of("loud", 2.0f, "quiet", 0.0f), volumes.snapshot());
        // A value this close to 1 counts as the default, so the entry is removed from the
        // snapshot.
        volumes.setVolume("loud", 1.00001f);
        assertEquals(Map.of("quiet", 0.0f), volumes.snapshot());
    }

    @Test
    void syncedVolumesApplyToThePlayingTrackUnlessMalformed() {
        reset(SHIRE);
        run("join minecraft:overworld", "pos 50 50", "tick 20");
        send("ardamusic:sync_volumes", "{\"shire/main.ogg\": 0.25}");
        // No tick is run: the new volume reaches the playing sound as soon as the payload is
        // applied.
        assertEquals(Map.of("shire/main.ogg", 0.25f), playing());
        // The cut-off JSON is logged and ignored, so the earlier 0.25 stays.
        send("ardamusic:sync_volumes", "{\"shire/main.ogg\": [");
        assertEquals(0.25f, ArdaMusicClient.getMusicVolumeState().getVolume("shire/main.ogg"));
    }

    @Test
    void syncedConfigReplacesTheStateIsStoredAndSwitchesTheMusic() throws IOException {
        reset(SHIRE);
        run("join minecraft:overworld", "pos 50 50", "tick 20");
        String next = "{\"regions\": {\"shire\": {\"tracks\": [\"shire/b.ogg\"]}}}";
        send("ardamusic:sync_config", next);
        run("tick 1");
        assertEquals(Set.of("shire/b.ogg"), playing().keySet());
        // replaceAll takes every field, so the menu track, absent from the new config, becomes
        // null.
        assertNull(ArdaMusicClient.getMusicConfigState().getMenuTrack());
        // The payload string is stored exactly as it was sent.
        assertEquals(next, Files.readString(STORED));
    }

    @Test
    void malformedConfigChangesNothingWhetherSyncedOrStored() throws IOException {
        reset(SHIRE);
        send("ardamusic:sync_config", "{\"menuTrack\": [");
        assertEquals("menu/title.ogg", ArdaMusicClient.getMusicConfigState().getMenuTrack());
        // The malformed sync changed neither the state nor the file that reset stored.
        assertEquals(SHIRE, Files.readString(STORED));

        Files.writeString(STORED, "{");
        ClientMusicConfigState loaded = new ClientMusicConfigState();
        // Fresh runtimes are used, so the game's own runtimes are not touched by this load.
        ClientMusicConfigPersistence.hydrateClientStateEarly(loaded, new RegionMusicRuntime(), new MenuMusicRuntime());
        assertNull(loaded.getMenuTrack());
    }
}
