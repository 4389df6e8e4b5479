/*
 * Sets up the game that every test class shares. It creates a temporary game dir holding a library
 * of zero-filled track files and a stored config, copies stdout lines into LOG and outgoing
 * packets into REPORTS, and runs one tick so the first-tick menu music is recorded. The helpers
 * drive the host with events, deliver server payloads through a file, read the playing sounds as
 * library ids, count starts from the log, and return to the title screen under a given config. All
 * state is static and shared, so tests rely on reset rather than on a fresh game.
 */
package mc.ardacraft.ardamusic;

import host.GameHost;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.client.music.ClientMusicPreviewState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1144;
import net.minecraft.class_310;

/**
 * One game for all tests, started once through the stand-in host as the README's start command
 * does, with a library of 60-tick tracks (the menu track: 600 ticks) and a stored config.
 */
final class TestGame {
    /**
     * The %s is crossfadeOverlapSeconds, filled by String.format with 0 or 0.5. Outside any region
     * this config falls back to calm/a.ogg, and in the nether to nether/a.ogg.
     */
    static final String SHIRE = "{\"menuTrack\": \"menu/title.ogg\", \"fallbackTracks\": [\"calm/a.ogg\"],"
            + " \"worldFallbackTracks\": {\"minecraft:the_nether\": [\"nether/a.ogg\"]},"
            + " \"regions\": {\"shire\": {\"priorityTrack\": \"shire/main.ogg\", \"tracks\": [\"shire/a.ogg\", \"shire/b.ogg\"],"
            + " \"fadeInSeconds\": 0.5, \"fadeOutSeconds\": 0.5, \"crossfadeOverlapSeconds\": %s, \"gapMinSeconds\": 1, \"gapMaxSeconds\": 1}}}";
    static final Path DIR;
    static final Path LIBRARY;
    static final class_310 CLIENT;
    /** Lines the host printed. */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    /** Track reports the server got, read as the track id, then the boolean. */
    static final List<String> REPORTS = new CopyOnWriteArrayList<>();
    static final Map<String, Float> PLAYING_AFTER_FIRST_TICK;

    static {
        try {
            DIR = Files.createTempDirectory("ardamusic");
            LIBRARY = DIR.resolve("config/arda-music/library");
            for (String file : List.of("menu/title.ogg", "shire/main.ogg", "shire/a.ogg", "shire/b.ogg", "calm/a.ogg",
                    "nether/a.ogg", "Deep/Er/LOUD.OGG", "notes.txt")) {
                Files.createDirectories(LIBRARY.resolve(file).getParent());
                // Each file's length is a count of BLOCK_BYTES blocks: 600 for menu files and 60
                // for the others, matching the track lengths the class comment gives.
                Files.write(LIBRARY.resolve(file), new byte[(file.startsWith("menu") ? 600 : 60) * class_1144.BLOCK_BYTES]);
            }
            // The config is stored before the game starts, so the first tick already has its menu
            // track.
            Files.writeString(DIR.resolve("config/arda-music/config.json"), "{\"menuTrack\": \"menu/title.ogg\"}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only println(String) is captured, which is enough for starts to read the host's sound
        // lines.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                LOG.add(line);
                super.println(line);
            }
        });
        CLIENT = GameHost.start(DIR);
        // Set after start, so each report arrives as the channel, the string it carries and the
        // boolean.
        ClientPlayNetworking.connectServer((channel, buf) -> REPORTS.add(channel + " " + buf.method_19772() + " " + buf.readBoolean()));
        // The first tick runs before the shire region exists, so PLAYING_AFTER_FIRST_TICK holds
        // only the menu music. The region is added afterwards and kept for every test.
        run("tick 1");
        PLAYING_AFTER_FIRST_TICK = playing();
        run("region shire 0 0 100 100");
    }

    private TestGame() {
    }

    static void run(String... events) {
        try {
            for (String event : events) {
                GameHost.run(CLIENT, event);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The server sends json on the channel. */
    static void send(String channel, String json) {
        try {
            // The host's send event reads its payload from a file, so the json is first written to
            // one reused path.
            Path payload = Files.writeString(DIR.resolve("payload.json"), json);
            run("send " + channel + " " + payload);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Library track id of each playing sound, with its volume. */
    static Map<String, Float> playing() {
        Map<String, Float> result = new LinkedHashMap<>();
        // Sounds are keyed by file path. Relativizing against LIBRARY and turning backslashes into
        // slashes gives ids such as shire/a.ogg on any OS.
        CLIENT.method_1483().playingSounds().forEach((file, volume) ->
                result.put(LIBRARY.relativize(Path.of(file)).toString().replace('\\', '/'), volume));
        return result;
    }

    static long starts(String trackId) {
        // reset clears LOG, so the count covers only starts since the last reset.
        return LOG.stream().filter(line -> line.startsWith("sound start ") && line.endsWith(trackId)).count();
    }

    /** Back in the title screen with nothing playing and the runtimes as at start, under config. */
    static void reset(String config) {
        // pos 5000 5000 lies outside shire, so the next join starts outside any region unless a
        // test moves the player.
        run("leave", "pos 5000 5000");
        ClientMusicPreviewState.stop();
        // One region tick with no world lets the region runtime see the player has left before the
        // new config arrives.
        ArdaMusicClient.getMusicRuntime().tick(CLIENT);
        // An empty map puts every track back to its default volume.
        send("ardamusic:sync_volumes", "{}");
        send("ardamusic:sync_config", config);
        // Applying a config restarts the menu track, so the menu runtime is stopped after the
        // sync. REPORTS and LOG are cleared last, to drop what reset itself produced.
        ArdaMusicClient.getMenuMusicRuntime().stopPlayback();
        REPORTS.clear();
        LOG.clear();
    }
}
