/*
 * Each tick, decides whether the configured menu track should be sounding, and starts, keeps or
 * stops its own player to match. lastStartedTrack records what this runtime started, so later
 * ticks only adjust volume while the player still holds the menu intent, and configDirty forces a
 * fresh start after onConfigUpdated. An active preview overrides everything and stops playback.
 * ArdaMusicClient calls tick at the end of every client tick and also uses shouldPlayMenuMusic to
 * hold back region music.
 */
package mc.ardacraft.ardamusic.client.music;

import java.nio.file.Path;
import java.util.Locale;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;

import net.minecraft.class_310;
import net.minecraft.class_3928;
import net.minecraft.class_412;
import net.minecraft.class_434;
import net.minecraft.class_437;

/**
 * Plays {@link ClientMusicConfigState#getMenuTrack()} while no world session is active or one of
 * the loading/connecting screens is open.
 */
public final class MenuMusicRuntime {
    private final JavaSoundTrackPlayer player = new JavaSoundTrackPlayer();

    /**
     * Set by onConfigUpdated and consumed by the next tick that reaches the menu branch, which
     * forces a restart of the track.
     */
    private boolean configDirty;
    private String lastStartedTrack;

    public void onConfigUpdated() {
        this.configDirty = true;
    }

    public void onVolumesUpdated() {
        String trackId = this.player.getCurrentTrackId();
        // Volume is pushed only while the player's 40-tick grace holds, so a stalled instance is
        // not adjusted.
        if (trackId != null && this.player.hasActivePlayback()) {
            this.player.setVolume(ArdaMusicClient.getMusicVolumeState().getVolume(trackId));
        }
    }

    public void stopPlayback() {
        this.player.stop();
        this.lastStartedTrack = null;
    }

    public void tick(class_310 client) {
        if (client == null) {
            return;
        }
        // The counter is advanced before any decision, so keepsMenuIntent below sees this tick's
        // state.
        this.player.tickPlaybackState();

        if (ClientMusicPreviewState.isActive()) {
            stopPlayback();
            return;
        }

        if (!shouldPlayMenuMusic(client)) {
            // Stopping only when this runtime started a track avoids calling stop again on every
            // in-world tick.
            if (this.lastStartedTrack != null) {
                this.player.stop();
                this.lastStartedTrack = null;
            }
            return;
        }

        // Stop vanilla music so it does not layer under the menu track.
        if (client.method_1538() != null) {
            client.method_1538().method_4859();
        }

        if (this.configDirty) {
            this.configDirty = false;
            // Clearing lastStartedTrack makes the same-track check below fail, so even an
            // unchanged track is restarted once.
            this.lastStartedTrack = null;
        }

        String menu = normalize(ArdaMusicClient.getMusicConfigState().getMenuTrack());
        // A blank name, a name not ending in .ogg, or a track missing from the library stops
        // anything this runtime started.
        if (menu == null || !menu.toLowerCase(Locale.ROOT).endsWith(".ogg")
                || !ArdaMusicClient.getMusicLibrary().hasTrack(menu)) {
            if (this.lastStartedTrack != null) {
                this.player.stop();
                this.lastStartedTrack = null;
            }
            return;
        }

        float volume = ArdaMusicClient.getMusicVolumeState().getVolume(menu);
        // The same track within the player's 200-tick latch only gets its volume refreshed;
        // anything else falls through to a full restart.
        if (menu.equals(this.lastStartedTrack) && this.player.keepsMenuIntent(menu)) {
            this.player.setVolume(volume);
            return;
        }

        Path path = ArdaMusicClient.getMusicLibrary().resolveTrackPath(menu);
        // A failed play leaves lastStartedTrack unchanged, but the player then has no current
        // track, so keepsMenuIntent fails and the next tick tries again.
        if (this.player.play(menu, path, volume)) {
            this.lastStartedTrack = menu;
        }
    }

    /**
     * True when no world or player is loaded, or the open screen is one of the
     * loading/connecting screens.
     */
    public static boolean shouldPlayMenuMusic(class_310 client) {
        if (client == null) {
            return false;
        }
        // Without a loaded world or player, menu music always applies, whatever screen is open.
        if (client.field_1687 == null || client.field_1724 == null) {
            return true;
        }
        class_437 screen = client.field_1755;
        return screen instanceof class_3928
                || screen instanceof class_434
                || screen instanceof class_412;
    }

    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        // For example, "  battle\theme.ogg " becomes "battle/theme.ogg", and an all-space value
        // becomes null.
        String cleaned = value.trim().replace("\\", "/");
        return cleaned.isEmpty() ? null : cleaned;
    }
}
