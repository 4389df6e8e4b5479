/*
 * Plays one .ogg file at a time from disk through the game's sound system, by submitting a custom
 * sound instance whose audio stream is opened from the file path. play stops whatever was playing,
 * checks the file and the client audio objects, and then submits a new instance, while stop marks
 * the instance done and asks the sound system to stop it. tickPlaybackState must be called once
 * per tick: it counts consecutive ticks in which the instance is reported as not playing.
 * hasActivePlayback and keepsMenuIntent compare that count against limits of 40 and 200. lastError
 * keeps the reason for the latest failed play.
 */
package mc.ardacraft.ardamusic.client.music;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import mc.ardacraft.ardamusic.ArdaMusic;

import net.fabricmc.fabric.api.client.sound.v1.FabricSoundInstance;
import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4228;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

public final class JavaSoundTrackPlayer {
    /**
     * Sound instance bound to one file path; its done flag is what method_4793 reports, and stop
     * sets it before removing the instance.
     */
    private static final class DynamicFileSoundInstance extends class_1102 implements FabricSoundInstance, class_1117 {
        private final Path trackPath;
        private boolean done;

        private DynamicFileSoundInstance(Path trackPath) {
            super(DYNAMIC_SOUND_EVENT, class_3419.field_15253, class_1113.method_43221());
            this.trackPath = trackPath;
            // field_5442 is the same field setVolume writes, so it starts at 1.0 until play
            // applies the clamped initial volume.
            this.field_5442 = 1.0f;
            this.field_5441 = 1.0f;
            this.field_5446 = false;
            this.field_18936 = true;
            this.field_5440 = class_1113.class_1114.field_5478;
            this.done = false;
        }

        private void setVolume(float value) {
            this.field_5442 = value;
        }

        private void markDone() {
            this.done = true;
        }

        @Override
        public boolean method_4793() {
            return this.done;
        }

        @Override
        public void method_16896() {
        }

        @Override
        public CompletableFuture<class_4234> getAudioStream(class_4237 loader, class_2960 id, boolean repeatInstantly) {
            // The file is opened on a background thread; if wrapping it in class_4228 fails, the
            // stream is closed so no file handle leaks, and the error is rethrown wrapped so the
            // future completes exceptionally.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    InputStream stream = Files.newInputStream(this.trackPath);
                    try {
                        return new class_4228(stream);
                    } catch (Exception e) {
                        stream.close();
                        throw e;
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Unable to stream track: " + this.trackPath, e);
                }
            });
        }
    }

    /**
     * Every instance shares this id and event; the audio itself comes from getAudioStream reading
     * the instance's own file path.
     */
    private static final class_2960 DYNAMIC_SOUND_ID = new class_2960(ArdaMusic.MOD_ID, "dynamic_track");
    private static final class_3414 DYNAMIC_SOUND_EVENT = class_3414.method_47908(DYNAMIC_SOUND_ID);

    private DynamicFileSoundInstance currentInstance;
    private String currentTrackId;
    private String lastError;
    /** Consecutive ticks where sound engine reports not playing (debounces short gaps). */
    private int consecutiveNotPlayingTicks;

    public void stop() {
        class_310 client = class_310.method_1551();
        // When the client or its sound object is unavailable, the sound system is not called, but
        // the fields below are still cleared so the player reads as idle.
        if (client != null && client.method_1483() != null && this.currentInstance != null) {
            this.currentInstance.markDone();
            client.method_1483().method_4870(this.currentInstance);
        }
        this.currentInstance = null;
        this.currentTrackId = null;
        this.consecutiveNotPlayingTicks = 0;
    }

    public boolean play(String trackId, Path trackPath) {
        return play(trackId, trackPath, 1.0f);
    }

    public boolean play(String trackId, Path trackPath, float initialVolume) {
        // Stopping first guarantees at most one live instance per player, even when the same track
        // is played again.
        stop();
        this.lastError = null;
        try {
            // A missing or non-regular file is rejected before any audio object is touched, and
            // lastError names the track id.
            if (trackPath == null || !Files.isRegularFile(trackPath)) {
                this.lastError = "Track file missing: " + trackId;
                ArdaMusic.LOGGER.warn("ArdaMusic play rejected: {}", this.lastError);
                return false;
            }
            class_310 client = class_310.method_1551();
            if (client == null || client.method_1483() == null || client.method_1538() == null) {
                this.lastError = "Minecraft client audio unavailable.";
                ArdaMusic.LOGGER.warn("ArdaMusic play rejected: {}", this.lastError);
                return false;
            }

            this.currentInstance = new DynamicFileSoundInstance(trackPath);
            this.currentInstance.setVolume(clampVolume(initialVolume));
            client.method_1538().method_4859();
            client.method_1483().method_4873(this.currentInstance);
            this.currentTrackId = trackId;
            // Resetting the counter gives the new track a full grace window before
            // hasActivePlayback can turn false.
            this.consecutiveNotPlayingTicks = 0;
            return true;
        } catch (Exception e) {
            this.lastError = "Failed to play " + trackId + ": " + e.getMessage();
            ArdaMusic.LOGGER.error("ArdaMusic play exception for trackId={}", trackId, e);
            // Clearing here drops a half-set instance, so hasActivePlayback is false, while
            // lastError survives because stop does not touch it.
            stop();
            return false;
        }
    }

    public boolean isPlaying() {
        class_310 client = class_310.method_1551();
        return client != null && client.method_1483() != null && this.currentInstance != null
                && client.method_1483().method_4877(this.currentInstance);
    }

    /**
     * True while a track is set and the engine has not reported it as not playing for the
     * grace period below.
     */
    public boolean hasActivePlayback() {
        // For example, after 40 consecutive not-playing ticks this turns false, even though
        // currentTrackId is still set.
        return this.currentTrackId != null && this.consecutiveNotPlayingTicks < 40;
    }

    /**
     * Menu anti-restart latch: extends grace far beyond {@link #hasActivePlayback()} so short
     * engine desyncs do not force a full restart.
     */
    public boolean keepsMenuIntent(String trackId) {
        if (trackId == null || this.currentTrackId == null || !trackId.equals(this.currentTrackId)) {
            return false;
        }
        // With a matching id, this stays true at 150 missed ticks, when hasActivePlayback is
        // already false; only after 200 misses without the engine reporting playback does it
        // return false.
        return isPlaying() || this.consecutiveNotPlayingTicks < 200;
    }

    public void tickPlaybackState() {
        // With no track the counter is held at zero, so it never builds up between tracks.
        if (this.currentTrackId == null) {
            this.consecutiveNotPlayingTicks = 0;
            return;
        }
        if (isPlaying()) {
            this.consecutiveNotPlayingTicks = 0;
        } else {
            this.consecutiveNotPlayingTicks++;
        }
    }

    public String getCurrentTrackId() {
        return this.currentTrackId;
    }

    public String getLastError() {
        return this.lastError;
    }

    /**
     * Affects only the live instance; when nothing is playing the call is ignored and nothing is
     * stored for later.
     */
    public void setVolume(float volume) {
        if (this.currentInstance != null) {
            this.currentInstance.setVolume(clampVolume(volume));
        }
    }

    private float clampVolume(float volume) {
        return ClientMusicVolumeState.clampVolume(volume);
    }
}
