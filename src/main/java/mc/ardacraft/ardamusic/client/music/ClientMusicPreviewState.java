package mc.ardacraft.ardamusic.client.music;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;

/**
 * Plays one library track on its own player. While it plays, menu and region music stay silent.
 */
public final class ClientMusicPreviewState {
    private static final JavaSoundTrackPlayer PLAYER = new JavaSoundTrackPlayer();
    private static String trackId;

    private ClientMusicPreviewState() {
    }

    /**
     * Starts nothing for an id that is not in the library.
     */
    public static synchronized boolean start(String id) {
        ClientMusicLibrary library = ArdaMusicClient.getMusicLibrary();
        if (!library.hasTrack(id)) {
            return false;
        }
        trackId = PLAYER.play(id, library.resolveTrackPath(id)) ? id : null;
        return trackId != null;
    }

    public static synchronized void stop() {
        PLAYER.stop();
        trackId = null;
    }

    /**
     * True while the preview's track is set and the sound manager still plays it.
     */
    public static synchronized boolean isActive() {
        return trackId != null && PLAYER.isPlaying();
    }
}
