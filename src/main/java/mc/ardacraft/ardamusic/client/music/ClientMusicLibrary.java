/*
 * Keeps a sorted list of the .ogg files under the config directory's arda-music/library folder,
 * each identified by its forward-slash path relative to that folder. rescan rebuilds the list from
 * disk, hasTrack and getAllTracks read it, and resolveTrackPath turns an id back into a file path.
 * Every method is synchronized on the instance, and rescan swaps in a whole new list, so readers
 * see either the old list or the complete new one.
 */
package mc.ardacraft.ardamusic.client.music;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public final class ClientMusicLibrary {
    private final Path root;
    private List<String> tracks = new ArrayList<>();

    public ClientMusicLibrary() {
        this.root = FabricLoader.getInstance()
                .getConfigDir()
                .resolve("arda-music")
                .resolve("library");
    }

    public synchronized void rescan() {
        try {
            // Creating the folder first lets the walk below succeed on a fresh install and return
            // an empty list.
            Files.createDirectories(root);
            List<String> found = new ArrayList<>();
            try (Stream<Path> stream = Files.walk(root)) {
                stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg"))
                        .forEach(path -> {
                            // Separators are unified so an id looks like "battle/theme.ogg" on
                            // every platform and matches what hasTrack receives.
                            String relative = root.relativize(path).toString().replace("\\", "/");
                            found.add(relative);
                        });
            }
            found.sort(Comparator.naturalOrder());
            this.tracks = found;
        } catch (IOException | UncheckedIOException ignored) {
            this.tracks = new ArrayList<>();
        }
    }

    public synchronized List<String> getAllTracks() {
        // A copy is returned so callers cannot change the shared list.
        return new ArrayList<>(tracks);
    }

    public synchronized boolean hasTrack(String trackId) {
        return tracks.contains(trackId);
    }

    public synchronized Path resolveTrackPath(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return null;
        }
        // No existence or membership check happens here; the player's play method checks that the
        // path is a regular file.
        return root.resolve(trackId.replace("\\", "/")).normalize();
    }
}
