package mc.ardacraft.ardamusic;

import static mc.ardacraft.ardamusic.TestGame.CLIENT;
import static mc.ardacraft.ardamusic.TestGame.playing;
import static mc.ardacraft.ardamusic.TestGame.reset;
import static mc.ardacraft.ardamusic.TestGame.run;
import static mc.ardacraft.ardamusic.TestGame.send;
import static mc.ardacraft.ardamusic.TestGame.starts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import mc.ardacraft.ardamusic.client.music.ClientMusicPreviewState;
import mc.ardacraft.ardamusic.client.music.MenuMusicRuntime;

class MenuMusicTest {
    /**
     * A config that has only a menu track; every other setting keeps its default.
     */
    private static final String MENU = "{\"menuTrack\": \"menu/title.ogg\"}";

    @Test
    void startLoadsTheStoredConfigAndPlaysItsMenuTrackOnTheFirstTick() {
        // PLAYING_AFTER_FIRST_TICK is taken in TestGame's static block before any reset, so it
        // shows the config stored on disk, played at the default volume of 1.0.
        assertEquals(Map.of("menu/title.ogg", 1.0f), TestGame.PLAYING_AFTER_FIRST_TICK);
    }

    @Test
    void menuTrackPlaysOnceAtItsVolumeOverVanillaMusicAndStopsInAWorld() {
        reset(MENU);
        send("ardamusic:sync_volumes", "{\"menu/title.ogg\": 0.5}");
        // After 30 ticks the 600-tick menu track is still playing, and it has started only once.
        run("tick 30");
        assertEquals(Map.of("menu/title.ogg", 0.5f), playing());
        assertEquals(1, starts("menu/title.ogg"));
        assertFalse(CLIENT.method_1538().isPlaying());
        // Joining a world must stop the menu track within one tick.
        run("join minecraft:overworld", "tick 1");
        assertTrue(playing().isEmpty());
    }

    @Test
    void noWorldAndTheLoadingScreensCountAsMenus() {
        // No reset is needed here: only the world and the screen decide the answer.
        run("leave");
        assertTrue(MenuMusicRuntime.shouldPlayMenuMusic(CLIENT));
        // Inside a world, the title screen does not count as a menu.
        run("join minecraft:overworld", "screen title");
        assertFalse(MenuMusicRuntime.shouldPlayMenuMusic(CLIENT));
        for (String screen : List.of("connect", "loading", "terrain")) {
            run("screen " + screen);
            assertTrue(MenuMusicRuntime.shouldPlayMenuMusic(CLIENT), screen);
        }
    }

    @Test
    void blankNonOggOrUnknownMenuTrackPlaysNothing() {
        // Each case plays nothing: a blank id, a library file that is not .ogg, and an id that is
        // not in the library.
        for (String track : List.of(" ", "notes.txt", "menu/missing.ogg")) {
            reset("{\"menuTrack\": \"" + track + "\"}");
            run("tick 5");
            assertTrue(playing().isEmpty(), track);
        }
    }

    @Test
    void configUpdateRestartsTheMenuTrack() {
        reset(MENU);
        run("tick 5");
        // Even the same config sent again restarts the track, so it has two starts while the set
        // of playing tracks stays the same.
        send("ardamusic:sync_config", MENU);
        run("tick 1");
        assertEquals(2, starts("menu/title.ogg"));
        assertEquals(Set.of("menu/title.ogg"), playing().keySet());
    }

    @Test
    void previewSilencesMenuAndRegionMusicUntilItStopsOrEnds() {
        // The shire config also names the menu track, so menu music is playing when the preview
        // starts.
        reset(String.format(TestGame.SHIRE, 0));
        run("tick 5");
        // This id is not in the library, so start refuses it.
        assertFalse(ClientMusicPreviewState.start("menu/missing.ogg"));
        assertTrue(ClientMusicPreviewState.start("shire/a.ogg"));
        run("tick 1");
        assertEquals(Set.of("shire/a.ogg"), playing().keySet());
        ClientMusicPreviewState.stop();
        run("tick 1");
        assertEquals(Set.of("menu/title.ogg"), playing().keySet());

        // Inside shire, region music plays until the preview starts. After 59 ticks the 60-tick
        // preview track still plays alone; two ticks later it has ended and one of the region's
        // tracks is back.
        run("join minecraft:overworld", "pos 50 50", "tick 20");
        assertTrue(ClientMusicPreviewState.start("calm/a.ogg"));
        run("tick 59");
        assertEquals(Set.of("calm/a.ogg"), playing().keySet());
        run("tick 2");
        assertTrue(Set.of(Set.of("shire/main.ogg"), Set.of("shire/a.ogg"), Set.of("shire/b.ogg")).contains(playing().keySet()));
    }
}
