/*
 * Stores per-track volume multipliers keyed by track id, always clamped into the 0 to 2 range,
 * with any track that has no entry reading as the default of 1.0. replaceAll swaps in a whole map,
 * setVolume edits one entry, and snapshot copies the map out; all of them are synchronized.
 */
package mc.ardacraft.ardamusic.client.music;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-side per-track volume multipliers (1.0 = unchanged).
 */
public final class ClientMusicVolumeState {
    public static final float DEFAULT_VOLUME = 1.0f;
    public static final float MIN_VOLUME = 0.0f;
    public static final float MAX_VOLUME = 2.0f;

    private final Map<String, Float> volumes = new HashMap<>();

    public synchronized void replaceAll(Map<String, Float> next) {
        volumes.clear();
        if (next == null) {
            return;
        }
        for (Map.Entry<String, Float> e : next.entrySet()) {
            String key = e.getKey();
            Float value = e.getValue();
            // Blank keys and null values are dropped silently, so the map never holds entries that
            // getVolume could not use.
            if (key == null || key.isBlank() || value == null) {
                continue;
            }
            volumes.put(key, clampVolume(value));
        }
    }

    public synchronized float getVolume(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return DEFAULT_VOLUME;
        }
        Float stored = volumes.get(trackId);
        if (stored == null) {
            return DEFAULT_VOLUME;
        }
        // Clamping again on read keeps the result in range even though stored values are already
        // clamped on write.
        return clampVolume(stored);
    }

    public synchronized void setVolume(String trackId, float volume) {
        if (trackId == null || trackId.isBlank()) {
            return;
        }
        float clamped = clampVolume(volume);
        // A value within 0.0001 of the default removes the entry, so the map only holds real
        // overrides; for example 1.00005 deletes the track's entry, while 0.9 is stored.
        if (Math.abs(clamped - DEFAULT_VOLUME) < 0.0001f) {
            volumes.remove(trackId);
        } else {
            volumes.put(trackId, clamped);
        }
    }

    public synchronized Map<String, Float> snapshot() {
        return new HashMap<>(volumes);
    }

    public static float clampVolume(float volume) {
        // Worked example: 2.5 becomes 2.0, -0.3 becomes 0.0, and 1.4 is returned unchanged.
        return Math.max(MIN_VOLUME, Math.min(MAX_VOLUME, volume));
    }
}
