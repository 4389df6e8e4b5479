/*
 * Client entry point that creates one shared instance of each music state and runtime object and
 * hands them out through static getters to the rest of the client code. At startup it loads saved
 * settings into the config state and both runtimes, scans the track library, and registers an
 * end-of-tick handler and then the network handler. On every client tick, menu music is advanced
 * first. Region music is advanced only when the menu runtime reports that menu conditions do not
 * hold, so it is not ticked while menu music is in charge.
 */
package mc.ardacraft.ardamusic.client;

import mc.ardacraft.ardamusic.client.music.ClientMusicConfigPersistence;
import mc.ardacraft.ardamusic.client.music.ClientMusicConfigState;
import mc.ardacraft.ardamusic.client.music.ClientMusicCreditsState;
import mc.ardacraft.ardamusic.client.music.ClientMusicLibrary;
import mc.ardacraft.ardamusic.client.music.ClientMusicVolumeState;
import mc.ardacraft.ardamusic.client.music.MenuMusicRuntime;
import mc.ardacraft.ardamusic.client.music.RegionMusicRuntime;
import mc.ardacraft.ardamusic.client.network.ArdaMusicClientNetworkHandler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class ArdaMusicClient implements ClientModInitializer {
    /**
     * Static instances are created when the class loads, before onInitializeClient runs, and each
     * getter below returns that same object every time.
     */
    private static final ClientMusicConfigState MUSIC_CONFIG_STATE = new ClientMusicConfigState();
    private static final ClientMusicCreditsState MUSIC_CREDITS_STATE = new ClientMusicCreditsState();
    private static final ClientMusicVolumeState MUSIC_VOLUME_STATE = new ClientMusicVolumeState();
    private static final ClientMusicLibrary MUSIC_LIBRARY = new ClientMusicLibrary();
    private static final RegionMusicRuntime MUSIC_RUNTIME = new RegionMusicRuntime();
    private static final MenuMusicRuntime MENU_MUSIC_RUNTIME = new MenuMusicRuntime();

    public static ClientMusicConfigState getMusicConfigState() {
        return MUSIC_CONFIG_STATE;
    }

    public static ClientMusicCreditsState getMusicCreditsState() {
        return MUSIC_CREDITS_STATE;
    }

    public static ClientMusicVolumeState getMusicVolumeState() {
        return MUSIC_VOLUME_STATE;
    }

    public static ClientMusicLibrary getMusicLibrary() {
        return MUSIC_LIBRARY;
    }

    public static RegionMusicRuntime getMusicRuntime() {
        return MUSIC_RUNTIME;
    }

    /** Menu/title track playback runtime (separate from in-world region music). */
    public static MenuMusicRuntime getMenuMusicRuntime() {
        return MENU_MUSIC_RUNTIME;
    }

    @Override
    public void onInitializeClient() {
        // Settings are loaded before the tick handler is registered, so the first tick of either
        // runtime already sees the saved config.
        ClientMusicConfigPersistence.hydrateClientStateEarly(MUSIC_CONFIG_STATE, MUSIC_RUNTIME, MENU_MUSIC_RUNTIME);
        // The library is filled before any tick calls hasTrack, so a configured menu track can be
        // recognised on the very first tick.
        MUSIC_LIBRARY.rescan();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Menu music must run even when no world is loaded.
            MENU_MUSIC_RUNTIME.tick(client);
            // The menu tick itself runs every time, so it can stop its own track when conditions
            // end; region music is skipped whenever shouldPlayMenuMusic is true.
            if (!MenuMusicRuntime.shouldPlayMenuMusic(client)) {
                MUSIC_RUNTIME.tick(client);
            }
        });
        ArdaMusicClientNetworkHandler.register();
    }
}
