package mc.ardacraft.ardamusic.client.music;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Client-side copy of the music config. Its field names are the JSON names of config.json and of
 * the server's config packet; an absent field means no track, an empty list or 0.
 */
public final class ClientMusicConfigState {
    /**
     * One region's music, read directly by RegionMusicRuntime.
     */
    public static final class RegionMusicView {
        public String priorityTrack;
        public List<String> tracks = new ArrayList<>();
        public double fadeInSeconds;
        public double fadeOutSeconds;
        public double crossfadeOverlapSeconds;
        public int gapMinSeconds;
        public int gapMaxSeconds;
    }

    private String menuTrack;
    private List<String> fallbackTracks = new ArrayList<>();
    /** World id (e.g. "minecraft:the_nether") to that world's own fallback tracks. */
    private Map<String, List<String>> worldFallbackTracks = new HashMap<>();
    private double fallbackFadeInSeconds;
    private double fallbackFadeOutSeconds;
    private double fallbackCrossfadeOverlapSeconds;
    private int fallbackGapMinSeconds;
    private int fallbackGapMaxSeconds;
    private Map<String, RegionMusicView> regions = new HashMap<>();

    /**
     * Takes every setting of next, so settings absent from next fall back to their defaults.
     */
    public synchronized void replaceAll(ClientMusicConfigState next) {
        this.menuTrack = next.menuTrack;
        this.fallbackTracks = next.fallbackTracks;
        this.worldFallbackTracks = next.worldFallbackTracks;
        this.fallbackFadeInSeconds = next.fallbackFadeInSeconds;
        this.fallbackFadeOutSeconds = next.fallbackFadeOutSeconds;
        this.fallbackCrossfadeOverlapSeconds = next.fallbackCrossfadeOverlapSeconds;
        this.fallbackGapMinSeconds = next.fallbackGapMinSeconds;
        this.fallbackGapMaxSeconds = next.fallbackGapMaxSeconds;
        this.regions = next.regions;
    }

    public synchronized String getMenuTrack() {
        return menuTrack;
    }

    /**
     * The world's own list when the config has one for worldId, else the default list.
     */
    public synchronized List<String> getEffectiveFallbackTracks(String worldId) {
        List<String> worldTracks = worldFallbackTracks == null ? null : worldFallbackTracks.get(worldId);
        return new ArrayList<>(Objects.requireNonNullElse(worldTracks, Objects.requireNonNullElse(fallbackTracks, List.of())));
    }

    public synchronized double getFallbackFadeInSeconds() {
        return fallbackFadeInSeconds;
    }

    public synchronized double getFallbackFadeOutSeconds() {
        return fallbackFadeOutSeconds;
    }

    public synchronized double getFallbackCrossfadeOverlapSeconds() {
        return fallbackCrossfadeOverlapSeconds;
    }

    public synchronized int getFallbackGapMinSeconds() {
        return fallbackGapMinSeconds;
    }

    public synchronized int getFallbackGapMaxSeconds() {
        return fallbackGapMaxSeconds;
    }

    public synchronized RegionMusicView getRegion(String regionId) {
        return regions == null ? null : regions.get(regionId);
    }
}
