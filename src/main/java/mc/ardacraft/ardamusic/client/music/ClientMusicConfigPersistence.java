package mc.ardacraft.ardamusic.client.music;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mc.ardacraft.ardamusic.ArdaMusic;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Keeps the last config the server sent in the config dir's arda-music/config.json, so the next
 * start has it before the first tick.
 */
public final class ClientMusicConfigPersistence {
    private static final Gson GSON = new Gson();

    private ClientMusicConfigPersistence() {
    }

    /**
     * A missing file leaves the defaults; an unreadable or malformed one is logged and leaves them
     * too.
     */
    public static void hydrateClientStateEarly(ClientMusicConfigState config, RegionMusicRuntime regionRuntime,
            MenuMusicRuntime menuRuntime) {
        Path file = configFile();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            apply(Files.readString(file), config, regionRuntime, menuRuntime);
        } catch (IOException | RuntimeException e) {
            ArdaMusic.LOGGER.warn("ArdaMusic could not load {}", file, e);
        }
    }

    /**
     * Config sent by the server. A malformed one is logged and changes nothing; a good one
     * replaces the state, both runtimes are told, and it is stored for the next start.
     */
    public static void applyServerConfig(String json, ClientMusicConfigState config, RegionMusicRuntime regionRuntime,
            MenuMusicRuntime menuRuntime) {
        try {
            apply(json, config, regionRuntime, menuRuntime);
        } catch (RuntimeException e) {
            ArdaMusic.LOGGER.warn("ArdaMusic ignored a malformed config from the server: {}", e.getMessage());
            return;
        }
        Path file = configFile();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json);
        } catch (IOException e) {
            ArdaMusic.LOGGER.warn("ArdaMusic could not store {}", file, e);
        }
    }

    private static void apply(String json, ClientMusicConfigState config, RegionMusicRuntime regionRuntime,
            MenuMusicRuntime menuRuntime) {
        ClientMusicConfigState parsed = GSON.fromJson(json, ClientMusicConfigState.class);
        if (parsed == null) {
            throw new JsonParseException("Empty music config");
        }
        config.replaceAll(parsed);
        regionRuntime.onConfigUpdated();
        menuRuntime.onConfigUpdated();
    }

    private static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("arda-music").resolve("config.json");
    }
}
