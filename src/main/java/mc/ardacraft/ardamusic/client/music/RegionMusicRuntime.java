/*
 * Drives region-based background music on the client. Each tick it advances a fade and crossfade
 * state machine over two players. Every POLL_INTERVAL_TICKS ticks, or at once after a config
 * update, it reads the current region chain from the region manager, picks a playback scope and a
 * desired track, and reconciles playback toward that track. The scope is a region with configured
 * music, or a per-world fallback list once no such region has been seen for several polls. Within
 * a scope, tracks come from a shuffled queue, and a region's priority track plays first. Each
 * track start is reported to the server in a packet.
 */
package mc.ardacraft.ardamusic.client.music;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import mc.ardacraft.ardamusic.ArdaMusic;
import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;
import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.ClientRegionManager;
import mc.ardacraft.ardaregions.data.Region;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_310;

/**
 * Instances are mutable and keep all state in the fields below. tick and the helpers it calls
 * drive that state. skipCurrentTrack and onConfigUpdated only set flags, and stopPlayback and
 * onVolumesUpdated act on the players directly.
 */
public final class RegionMusicRuntime {
    /**
     * Between polls only the phase machine and reconcileDesiredState run. At 20 ticks per second,
     * as secondsToTicks assumes, 10 ticks is half a second.
     */
    private static final int POLL_INTERVAL_TICKS = 10;
    /** Ticks after a track starts during which it counts as active even before playback reports in. */
    private static final int TRACK_START_GRACE_TICKS = 40;
    /** Ticks during which a stopped track is held instead of being restarted right away. */
    private static final int SAME_TRACK_RESTART_DEBOUNCE_TICKS = 100;
    /**
     * Floor of the fade-in envelope, so an incoming track starts at this fraction of its volume
     * rather than at silence. For example, with a per-track volume of 0.8 it starts at 0.08.
     * Fade-outs still go down to zero.
     */
    private static final float FADE_MIN_VOLUME = 0.10f;
    /**
     * A poll counts as stable when it reports the same deepest-region id as the previous poll. The
     * previous id starts as null, so a first poll with no region is already stable, while a first
     * poll inside a region needs one more identical poll.
     */
    private static final int STABLE_POLLS_FOR_FALLBACK = 1;
    /**
     * Consecutive polls without an effective region needed before fallback tracks may start. With
     * 10-tick polls this is normally 60 ticks, or three seconds, though config updates can force
     * polls sooner.
     */
    private static final int NO_REGION_POLLS_FOR_FALLBACK = 6;

    /**
     * reconcileDesiredState acts only in IDLE and STABLE. It returns early in the four timed
     * phases, leaving them to advancePhase until they end on their own.
     */
    private enum Phase {
        IDLE,
        FADE_OUT,
        WAIT_GAP,
        FADE_IN,
        STABLE,
        CROSSFADE
    }

    /**
     * Two players let a crossfade run the outgoing and incoming tracks at once. activeSlot marks
     * the one treated as current, and it flips to the other slot when a crossfade completes.
     */
    private final JavaSoundTrackPlayer[] slots = { new JavaSoundTrackPlayer(), new JavaSoundTrackPlayer() };
    private int activeSlot = 0;
    private final Random random = new Random();
    private int pollCounter;
    private boolean configDirty;
    /**
     * Decremented once per tick in advancePhase, and reset to TRACK_START_GRACE_TICKS after each
     * successful start.
     */
    private int startupGraceTicksRemaining;
    /**
     * Decremented each tick by reconcileDesiredState. It is refreshed to the full value on every
     * start and on every tick the same track keeps playing, so it effectively counts from when
     * playback was last seen. Scope changes and skips zero it.
     */
    private int sameTrackRestartDebounceTicks;
    /**
     * Shared countdown for FADE_OUT, WAIT_GAP and FADE_IN. CROSSFADE uses crossfadeTick instead.
     */
    private int phaseTicksRemaining;
    private Phase phase = Phase.IDLE;
    /**
     * Human-readable state returned by getStatus. It is only ever a display string.
     */
    private String status = "Idle";

    /**
     * activeRegionId is the deepest region from the last poll, and effectiveRegionId is the region
     * whose music is used. playbackScopeId is "region:" plus that id, "fallback", or null when
     * nothing may play.
     */
    private String activeRegionId;
    private String effectiveRegionId;
    private String playbackScopeId;
    /**
     * Recomputed from scratch by selectDesiredTrack at each poll, and overwritten by transitions
     * and skips in between.
     */
    private String desiredTrackId;
    private String desiredReason;
    private int desiredGapTicks;

    /**
     * Poll-to-poll tracking that decides, through canUseFallback, when fallback music is allowed.
     */
    private String lastPolledRegionId;
    private int stableRegionPollCount;
    private int consecutiveNoRegionPolls;
    private boolean regionManagerReady;

    /**
     * Shuffled copy of the playable list, consumed through shuffleIndex. It is emptied on scope
     * change and reset, so the next pick reshuffles.
     */
    private List<String> shuffleQueue = List.of();
    private int shuffleIndex;
    /**
     * False until the first successful start in the current scope. Gaps are only chosen once it is
     * true, so the first track of a scope never waits.
     */
    private boolean hasPlayedTrackInScope;
    /**
     * Crossfade bookkeeping: the slots involved, the tick counter, the total length, and the tick
     * at which the incoming track starts.
     */
    private int crossfadeOutgoingSlot;
    private int crossfadeIncomingSlot;
    private int crossfadeTick;
    private int crossfadeTotalTicks;
    private int crossfadeStartIncomingAt;
    private boolean crossfadeIncomingStarted;
    private String crossfadeIncomingTrackId;
    /**
     * Consumed and cleared by the next reconcileDesiredState, which runs on every tick outside
     * preview.
     */
    private boolean skipRequested;
    /** Prefer a different track in the shuffle pool when re-selecting (e.g. after a skip). */
    private boolean forcePickNewTrack;
    /**
     * Set once the region's {@link ClientMusicConfigState.RegionMusicView#priorityTrack} has started
     * (or the user skipped); until then the priority track is chosen first. Cleared on scope change.
     */
    private boolean priorityLeadSatisfied;

    /**
     * Makes the next tick poll immediately instead of waiting out POLL_INTERVAL_TICKS.
     */
    public void onConfigUpdated() {
        configDirty = true;
    }

    /**
     * Only the active slot in STABLE is set directly. During fades and crossfades advancePhase
     * recomputes each volume through effectiveVol every tick, so new per-track volumes are picked
     * up there.
     */
    public void onVolumesUpdated() {
        for (int i = 0; i < slots.length; i++) {
            String trackId = slots[i].getCurrentTrackId();
            if (trackId != null && slots[i].hasActivePlayback()) {
                if (phase == Phase.STABLE && i == activeSlot) {
                    slots[i].setVolume(ArdaMusicClient.getMusicVolumeState().getVolume(trackId));
                }
            }
        }
    }

    /**
     * Stops both players but leaves phase, desired track and scope fields as they are.
     */
    public void stopPlayback() {
        slots[0].stop();
        slots[1].stop();
    }

    /** Scales a 0..1 fade envelope by the per-track volume. */
    private static float effectiveVol(float envelope, String trackId) {
        // For example, an envelope of 0.5 with a per-track volume of 0.6 gives 0.3. A null or
        // blank id returns the envelope unscaled.
        if (trackId == null || trackId.isBlank()) {
            return envelope;
        }
        return envelope * ArdaMusicClient.getMusicVolumeState().getVolume(trackId);
    }

    /**
     * Only flags are set here. The skip itself happens in the next reconcileDesiredState.
     */
    public void skipCurrentTrack() {
        skipRequested = true;
        forcePickNewTrack = true;
        // User skip: do not block advancing to secondary tracks; priority may be the current track.
        priorityLeadSatisfied = true;
    }

    public String getStatus() {
        return status;
    }

    public String getEffectiveRegionId() {
        return effectiveRegionId;
    }

    /**
     * Before the incoming player of a crossfade has started, this still reports the outgoing
     * slot's track.
     */
    public String getCurrentTrackId() {
        if (phase == Phase.CROSSFADE && crossfadeIncomingStarted) {
            return crossfadeIncomingTrackId != null ? crossfadeIncomingTrackId : slots[activeSlot].getCurrentTrackId();
        }
        return slots[activeSlot].getCurrentTrackId();
    }

    public void tick(class_310 client) {
        // Missing client state resets everything, including fallback readiness, so fallback music
        // again needs fresh stable polls afterwards.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            resetRuntime("No world");
            return;
        }
        // Returning here also skips advancePhase, so timers and phases stay frozen while the
        // preview runs.
        if (ClientMusicPreviewState.isActive()) {
            stopPlayback();
            return;
        }

        // Player states are refreshed on both slots before advancePhase and reconcileDesiredState
        // read them.
        suppressVanillaMusic(client);
        slots[0].tickPlaybackState();
        slots[1].tickPlaybackState();
        advancePhase();
        pollCounter++;

        // Between polls, reconciliation uses the desired track chosen at the last poll.
        if (pollCounter < POLL_INTERVAL_TICKS && !configDirty) {
            reconcileDesiredState();
            return;
        }
        pollCounter = 0;
        configDirty = false;

        ClientRegionManager manager = ArdaRegionsClient.getRegionManager();
        if (manager == null) {
            resetRuntime("ArdaRegions client manager unavailable");
            return;
        }

        // The deepest region becomes activeRegionId, and the chain is searched for a region that
        // actually has music.
        Region deepest = manager.getCurrentDeepestRegion();
        List<Region> chain = manager.getCurrentRegionChain();
        String nextActive = deepest == null ? null : deepest.getId();
        updateFallbackReadiness(nextActive);

        String nextEffective = resolveEffectiveRegion(nextActive, chain);
        updateNoRegionPolling(nextEffective);
        String worldId = currentWorldId(client);
        // The fallback scope is opened only from the raw fallback list; playability is checked
        // later in selectDesiredTrack.
        List<String> effectiveFallback = ArdaMusicClient.getMusicConfigState().getEffectiveFallbackTracks(worldId);
        String fallbackScope = null;
        if (nextEffective == null && canUseFallback() && !effectiveFallback.isEmpty()) {
            fallbackScope = "fallback";
        }
        // For example, after leaving a region with music, the first polls give a null scope
        // because canUseFallback is still false. The scope changes, the desired track clears and
        // the old track fades out. After six region-less polls the scope becomes "fallback".
        String nextScope = nextEffective != null ? "region:" + nextEffective : fallbackScope;
        activeRegionId = nextActive;

        // A changed scope restarts shuffle and priority state; an unchanged one only refreshes the
        // ids.
        if (!safeEquals(nextScope, playbackScopeId)) {
            onScopeChanged(nextEffective, nextScope, fallbackScope);
        } else {
            effectiveRegionId = nextEffective;
            playbackScopeId = nextScope;
        }

        // Selection happens first so that this poll's reconcile already acts on the new desired
        // track.
        selectDesiredTrack(client);
        reconcileDesiredState();
    }

    /**
     * Region settings apply when there is an effective region, and fallback settings otherwise.
     * secondsToTicks caps the result at 600 ticks.
     */
    private int fadeOutTicks() {
        ClientMusicConfigState.RegionMusicView region = getActivePlaybackView();
        double seconds = region == null
            ? ArdaMusicClient.getMusicConfigState().getFallbackFadeOutSeconds()
            : region.fadeOutSeconds;
        return secondsToTicks(seconds);
    }

    private int fadeInTicks() {
        ClientMusicConfigState.RegionMusicView region = getActivePlaybackView();
        double seconds = region == null
            ? ArdaMusicClient.getMusicConfigState().getFallbackFadeInSeconds()
            : region.fadeInSeconds;
        return secondsToTicks(seconds);
    }

    /**
     * For example, an overlap of 5 s (100 ticks) with a 3 s fade-out (60) and a 4 s fade-in (80)
     * gives min(100, 60) = 60 ticks.
     */
    private int overlapTicks() {
        int fo = fadeOutTicks();
        int fi = fadeInTicks();
        ClientMusicConfigState.RegionMusicView region = getActivePlaybackView();
        double seconds = region == null
            ? ArdaMusicClient.getMusicConfigState().getFallbackCrossfadeOverlapSeconds()
            : region.crossfadeOverlapSeconds;
        return Math.min(secondsToTicks(seconds), Math.min(fo, fi));
    }

    /**
     * regionManagerReady latches true here and is only cleared by resetRuntime.
     */
    private void updateFallbackReadiness(String nextActive) {
        if (safeEquals(lastPolledRegionId, nextActive)) {
            stableRegionPollCount++;
        } else {
            lastPolledRegionId = nextActive;
            stableRegionPollCount = 0;
        }
        if (stableRegionPollCount >= STABLE_POLLS_FOR_FALLBACK) {
            regionManagerReady = true;
        }
    }

    private boolean canUseFallback() {
        return regionManagerReady
            && stableRegionPollCount >= STABLE_POLLS_FOR_FALLBACK
            && consecutiveNoRegionPolls >= NO_REGION_POLLS_FOR_FALLBACK;
    }

    private void updateNoRegionPolling(String nextEffective) {
        if (nextEffective == null) {
            consecutiveNoRegionPolls++;
        } else {
            consecutiveNoRegionPolls = 0;
        }
    }

    /**
     * Clearing priorityLeadSatisfied makes the new region's priority track lead again. Clearing
     * the shuffle forces a reshuffle from the new list.
     */
    private void onScopeChanged(String nextEffective, String nextScope, String fallbackScope) {
        effectiveRegionId = nextEffective;
        playbackScopeId = nextScope;
        shuffleQueue = List.of();
        shuffleIndex = 0;
        hasPlayedTrackInScope = false;
        sameTrackRestartDebounceTicks = 0;

        desiredTrackId = null;
        desiredReason = null;
        desiredGapTicks = 0;
        // The first track of a scope starts without a gap, so a running gap ends; fades run on.
        if (phase == Phase.WAIT_GAP) {
            phaseTicksRemaining = 0;
        }
        priorityLeadSatisfied = false;
    }

    /**
     * When desiredTrackId is left null, reconcileDesiredState fades out whatever is playing. Each
     * poll that does not continue a track draws the next queue entry and a new random gap.
     */
    private void selectDesiredTrack(class_310 client) {
        desiredTrackId = null;
        desiredReason = null;
        desiredGapTicks = 0;

        // Fallback scope. Nothing is chosen until canUseFallback allows it.
        if (effectiveRegionId == null) {
            if (!canUseFallback()) {
                return;
            }
            List<String> raw = ArdaMusicClient.getMusicConfigState().getEffectiveFallbackTracks(currentWorldId(client));
            List<String> playable = new ArrayList<>();
            for (String track : raw) {
                if (isPlayable(track)) {
                    playable.add(track);
                }
            }
            if (playable.isEmpty()) {
                return;
            }
            String currentTrack = selectionCurrentTrackId();
            // The current track is kept while it is still playing or starting, is still in the
            // playable list, and no skip asked for a different one.
            if (!forcePickNewTrack && currentTrack != null && playable.contains(currentTrack)
                && isAnyTrackActiveOrStarting()) {
                desiredTrackId = currentTrack;
                desiredReason = "Continuing current track";
                return;
            }
            String nextShuffle = chooseNextShuffleFromPlayable(playable);
            if (nextShuffle != null) {
                desiredTrackId = nextShuffle;
                // A gap applies only when nothing is playing and something already played in this
                // scope, meaning the last track ended or was stopped. Switching away from a
                // playing track gets no gap, which lets startTransitionTo crossfade.
                boolean afterNaturalEnd = !isAnyTrackActiveOrStarting() && hasPlayedTrackInScope;
                desiredGapTicks = afterNaturalEnd ? getFallbackGapTicks() : 0;
                desiredReason = afterNaturalEnd ? "Next shuffled fallback" : "Shuffled fallback";
            }
            return;
        }

        ClientMusicConfigState.RegionMusicView regionMusic = ArdaMusicClient.getMusicConfigState()
            .getRegion(effectiveRegionId);
        // A region dropped from the config between polls yields no desired track.
        if (regionMusic == null) {
            return;
        }

        String priority = normalize(regionMusic.priorityTrack);
        // The priority track is chosen at every poll until markPriorityLeadIfPlaying sees it start
        // or a skip sets the flag. An unplayable priority falls through to the normal list.
        if (!priorityLeadSatisfied && isPlayable(priority)) {
            desiredTrackId = priority;
            desiredReason = "Priority track";
            return;
        }

        String currentTrack = selectionCurrentTrackId();
        // Membership is checked against the raw track list, so a track continues even when
        // isPlayable would reject it now.
        boolean continuingByList = regionMusic.tracks != null && regionMusic.tracks.contains(currentTrack);
        boolean continuingPriority = priority != null && safeEquals(currentTrack, priority);
        if (!forcePickNewTrack && currentTrack != null && (continuingByList || continuingPriority)
            && isAnyTrackActiveOrStarting()) {
            desiredTrackId = currentTrack;
            desiredReason = "Continuing current track";
            return;
        }

        List<String> playable = new ArrayList<>();
        if (regionMusic.tracks != null) {
            for (String track : regionMusic.tracks) {
                if (isPlayable(track)) {
                    playable.add(track);
                }
            }
        }
        // Once its lead is satisfied, the priority track joins the rotation if the list does not
        // already hold it.
        if (priorityLeadSatisfied && isPlayable(priority) && !playable.contains(priority)) {
            playable.add(priority);
        }

        String nextShuffle = chooseNextShuffleFromPlayable(playable);
        if (nextShuffle != null) {
            desiredTrackId = nextShuffle;
            boolean afterNaturalEnd = !isAnyTrackActiveOrStarting() && hasPlayedTrackInScope;
            desiredGapTicks = afterNaturalEnd ? getRegionGapTicks(effectiveRegionId) : 0;
            desiredReason = afterNaturalEnd ? "Next shuffled track" : "Shuffled track";
        }
    }

    /**
     * For example, with playable [a, b, c] and an empty queue, the list is shuffled to something
     * like [b, a, c], b is returned and the index moves to 1, so the next call returns a. The
     * queue is rebuilt when exhausted or when the playable list holds a track the queue lacks.
     */
    private String chooseNextShuffleFromPlayable(List<String> playable) {
        if (playable == null || playable.isEmpty()) {
            return null;
        }
        if (shuffleQueue.isEmpty() || shuffleIndex >= shuffleQueue.size()
            || !shuffleQueue.containsAll(playable)) {
            shuffleQueue = new ArrayList<>(playable);
            Collections.shuffle(shuffleQueue, random);
            shuffleIndex = 0;
        }
        if (shuffleIndex >= shuffleQueue.size()) {
            shuffleQueue = new ArrayList<>(playable);
            Collections.shuffle(shuffleQueue, random);
            shuffleIndex = 0;
        }
        // With forcePickNewTrack and more than one playable track, a pick equal to the current
        // track is replaced by the next entry, refilling first if the queue ran out. Only one
        // further draw is made.
        String current = selectionCurrentTrackId();
        String pick = shuffleQueue.get(shuffleIndex++);
        if (forcePickNewTrack && playable.size() > 1 && current != null && pick.equals(current)) {
            if (shuffleIndex >= shuffleQueue.size()) {
                shuffleQueue = new ArrayList<>(playable);
                Collections.shuffle(shuffleQueue, random);
                shuffleIndex = 0;
            }
            pick = shuffleQueue.get(shuffleIndex++);
        }
        return pick;
    }

    /**
     * Runs every tick, both after polls and between them.
     */
    private void reconcileDesiredState() {
        if (sameTrackRestartDebounceTicks > 0) {
            sameTrackRestartDebounceTicks--;
        }

        // A skip with nothing on the active slot, or while a fade-out or crossfade already leaves
        // it, is dropped and normal reconciliation goes on.
        if (skipRequested) {
            skipRequested = false;
            sameTrackRestartDebounceTicks = 0;
            String currentTrack = slots[activeSlot].getCurrentTrackId();
            if (currentTrack != null && phase != Phase.FADE_OUT && phase != Phase.CROSSFADE) {
                if (safeEquals(currentTrack, desiredTrackId)) {
                    // Current track is still the desired one; re-select while preferring a different track.
                    forcePickNewTrack = true;
                    selectDesiredTrack(class_310.method_1551());
                }
                startTransitionTo(desiredTrackId, "Skipped track");
                return;
            }
        }

        // Timed phases finish through advancePhase, and their ends call startDesiredTrack
        // themselves.
        if (phase == Phase.FADE_OUT || phase == Phase.WAIT_GAP || phase == Phase.FADE_IN || phase == Phase.CROSSFADE) {
            return;
        }

        String currentTrack = slots[activeSlot].getCurrentTrackId();
        boolean currentActive = isAnyTrackActiveOrStarting();
        boolean sameTrack = safeEquals(currentTrack, desiredTrackId);

        // No desired track: fade out whatever plays, or sit idle.
        if (desiredTrackId == null) {
            if (currentTrack != null && currentActive) {
                startTransitionTo(null, "No desired track");
            } else {
                phase = Phase.IDLE;
                status = "No configured region music";
            }
            return;
        }

        // While the same track plays, the debounce is refreshed each tick. It therefore starts
        // counting down only once playback stops.
        if (sameTrack) {
            if (currentActive) {
                phase = Phase.STABLE;
                sameTrackRestartDebounceTicks = SAME_TRACK_RESTART_DEBOUNCE_TICKS;
                status = "Continuing track: " + desiredTrackId;
                return;
            }
            // When the desired id still equals the slot's id but nothing plays, a restart is held
            // for up to 100 ticks. After that, startDesiredTrack starts it again, waiting out any
            // chosen gap first.
            if (sameTrackRestartDebounceTicks > 0) {
                status = "Holding same track: " + desiredTrackId;
                return;
            }
        }

        // A different track is wanted while one plays.
        if (currentTrack != null && currentActive && !sameTrack) {
            startTransitionTo(desiredTrackId, desiredReason);
            return;
        }

        // Nothing is playing: start now, or enter WAIT_GAP when a gap was chosen.
        startDesiredTrack();
    }

    /**
     * Track switch: if overlap is configured and we have a concrete next track, blend A-out / B-in
     * across two players. Otherwise use full fade-out then gap/fade-in.
     */
    private void startTransitionTo(String nextTrackId, String nextReason) {
        int fo = fadeOutTicks();
        int ov = overlapTicks();
        // Since overlapTicks is at most min(fade-out, fade-in), ov > 0 already implies both fades
        // are positive. Any chosen gap rules out crossfading.
        boolean useCrossfade = nextTrackId != null && desiredGapTicks <= 0 && ov > 0 && fo > 0 && fadeInTicks() > 0;
        if (useCrossfade) {
            startCrossfade(nextTrackId, nextReason);
            return;
        }

        desiredTrackId = nextTrackId;
        desiredReason = nextReason;

        // A zero fade-out stops the track at once and goes straight to the gap or the next start,
        // as the FADE_OUT end does in advancePhase.
        if (fo <= 0) {
            slots[activeSlot].stop();
            if (desiredTrackId == null) {
                phase = Phase.IDLE;
                status = "No desired track";
            } else if (desiredGapTicks > 0) {
                phase = Phase.WAIT_GAP;
                phaseTicksRemaining = desiredGapTicks;
                status = "Gap before next track: " + (desiredGapTicks / 20.0f) + "s";
            } else {
                phase = Phase.IDLE;
                startDesiredTrack();
            }
            return;
        }

        // advancePhase ramps the volume down over fo ticks and then handles the gap and the start.
        phase = Phase.FADE_OUT;
        phaseTicksRemaining = fo;
    }

    private void startCrossfade(String nextTrackId, String nextReason) {
        phase = Phase.CROSSFADE;
        crossfadeOutgoingSlot = activeSlot;
        // The incoming track always uses the other slot, which becomes active when the crossfade
        // ends.
        crossfadeIncomingSlot = 1 - activeSlot;
        crossfadeTick = 0;
        crossfadeIncomingStarted = false;
        crossfadeIncomingTrackId = nextTrackId;
        desiredTrackId = nextTrackId;
        desiredReason = nextReason;
        // The new track is chosen, so polls during the crossfade keep it instead of picking again.
        forcePickNewTrack = false;
        int fo = fadeOutTicks();
        int fi = Math.max(1, fadeInTicks());
        int ov = overlapTicks();
        // For example, fade-out 100, fade-in 40 and overlap 40 start the incoming track at tick
        // 60, for a total of max(100, 100) = 100 ticks. Fade-out 60, fade-in 80 and overlap 60
        // start it at tick 0, for a total of 80.
        crossfadeStartIncomingAt = Math.max(0, fo - ov);
        crossfadeTotalTicks = Math.max(fo, crossfadeStartIncomingAt + fi);
    }

    private void startDesiredTrack() {
        if (desiredTrackId == null) {
            phase = Phase.IDLE;
            status = "No desired track";
            return;
        }
        if (desiredGapTicks > 0) {
            phase = Phase.WAIT_GAP;
            phaseTicksRemaining = desiredGapTicks;
            status = "Gap before next track: " + (desiredGapTicks / 20.0f) + "s";
            return;
        }

        // The track starts at the envelope floor, and the FADE_IN phase ramps it to full volume.
        Path path = ArdaMusicClient.getMusicLibrary().resolveTrackPath(desiredTrackId);
        int fi = Math.max(1, fadeInTicks());
        if (!slots[activeSlot].play(desiredTrackId, path, effectiveVol(FADE_MIN_VOLUME, desiredTrackId))) {
            // On failure the phase is IDLE, and desiredTrackId stays set for later reconciles.
            String error = slots[activeSlot].getLastError() == null ? "Failed to play track" : slots[activeSlot].getLastError();
            status = error;
            phase = Phase.IDLE;
            ArdaMusic.LOGGER.warn("ArdaMusic queued play failed: track={} reason={} error={}",
                desiredTrackId, desiredReason == null ? "(none)" : desiredReason, error);
            return;
        }
        // Success bookkeeping: grace period, scope-played flag, consumed skip preference and a
        // fresh debounce. These are the same steps as at the end of a crossfade.
        startupGraceTicksRemaining = TRACK_START_GRACE_TICKS;
        hasPlayedTrackInScope = true;
        forcePickNewTrack = false;
        sameTrackRestartDebounceTicks = SAME_TRACK_RESTART_DEBOUNCE_TICKS;

        phase = Phase.FADE_IN;
        phaseTicksRemaining = fi;
        status = (desiredReason == null ? "Playing track" : desiredReason) + ": " + desiredTrackId;
        reportTrackStarted(desiredTrackId, true);
        markPriorityLeadIfPlaying(desiredTrackId);
    }

    /**
     * Fade lengths are read fresh each tick from the current scope's settings.
     */
    private void advancePhase() {
        if (startupGraceTicksRemaining > 0) {
            startupGraceTicksRemaining--;
        }

        int fo = fadeOutTicks();
        int fi = Math.max(1, fadeInTicks());
        switch (phase) {
            case FADE_OUT -> {
                phaseTicksRemaining = Math.max(0, phaseTicksRemaining - 1);
                int denom = Math.max(1, fo);
                String fadeOutTrack = slots[activeSlot].getCurrentTrackId();
                // Linear ramp to silence. With fo = 60, the first tick sets 59/60 of the track
                // volume and the last sets 0, after which the player is stopped.
                slots[activeSlot].setVolume(effectiveVol(phaseTicksRemaining / (float) denom, fadeOutTrack));
                if (phaseTicksRemaining == 0) {
                    slots[activeSlot].stop();
                    if (desiredTrackId == null) {
                        phase = Phase.IDLE;
                        status = "No desired track";
                    } else if (desiredGapTicks > 0) {
                        phase = Phase.WAIT_GAP;
                        phaseTicksRemaining = desiredGapTicks;
                        status = "Gap before next track: " + (desiredGapTicks / 20.0f) + "s";
                    } else {
                        phase = Phase.IDLE;
                        startDesiredTrack();
                    }
                }
            }
            // Counts the chosen gap down, then clears it so startDesiredTrack does not wait a
            // second time.
            case WAIT_GAP -> {
                phaseTicksRemaining = Math.max(0, phaseTicksRemaining - 1);
                if (phaseTicksRemaining == 0) {
                    phase = Phase.IDLE;
                    // The gap has been waited; polls during it chose a fresh gap for this track.
                    desiredGapTicks = 0;
                    startDesiredTrack();
                }
            }
            case FADE_IN -> {
                phaseTicksRemaining = Math.max(0, phaseTicksRemaining - 1);
                // With fi = 80, the first tick leaves 79 ticks, giving progress 1/80 and an
                // envelope of about 0.111. The last tick gives 1.0.
                float progress = 1.0f - (phaseTicksRemaining / (float) fi);
                // Volume is looked up by the desired id when there is one, otherwise by the slot's
                // own track.
                String fadeInTrack = desiredTrackId != null ? desiredTrackId : slots[activeSlot].getCurrentTrackId();
                float envelope = FADE_MIN_VOLUME + (1.0f - FADE_MIN_VOLUME) * progress;
                slots[activeSlot].setVolume(effectiveVol(envelope, fadeInTrack));
                if (phaseTicksRemaining == 0) {
                    slots[activeSlot].setVolume(effectiveVol(1.0f, fadeInTrack));
                    phase = Phase.STABLE;
                }
            }
            case CROSSFADE -> advanceCrossfade(fo, fi);
            default -> {
            }
        }
    }

    /**
     * Runs once per tick during CROSSFADE. The outgoing and incoming envelopes are both computed
     * from crossfadeTick.
     */
    private void advanceCrossfade(int fo, int fi) {
        int t = crossfadeTick;
        if (!crossfadeIncomingStarted && t >= crossfadeStartIncomingAt) {
            Path path = ArdaMusicClient.getMusicLibrary().resolveTrackPath(crossfadeIncomingTrackId);
            // If the incoming start fails, the outgoing track is restored to full volume and the
            // code falls back to startDesiredTrack on the active slot, which is still the outgoing
            // one.
            if (path == null || !slots[crossfadeIncomingSlot].play(crossfadeIncomingTrackId, path,
                effectiveVol(FADE_MIN_VOLUME, crossfadeIncomingTrackId))) {
                String outTrack = slots[crossfadeOutgoingSlot].getCurrentTrackId();
                slots[crossfadeOutgoingSlot].setVolume(effectiveVol(1f, outTrack));
                phase = Phase.IDLE;
                startDesiredTrack();
                return;
            }
            crossfadeIncomingStarted = true;
            markPriorityLeadIfPlaying(crossfadeIncomingTrackId);
        }

        if (t < fo) {
            // For example, with fo = 100, tick 25 sets the outgoing volume to 0.75 of the track
            // volume.
            float outVol = fo <= 0 ? 0f : 1f - (t / (float) fo);
            String outTrack = slots[crossfadeOutgoingSlot].getCurrentTrackId();
            slots[crossfadeOutgoingSlot].setVolume(effectiveVol(outVol, outTrack));
        } else {
            slots[crossfadeOutgoingSlot].stop();
        }

        if (crossfadeIncomingStarted) {
            int tIn = t - crossfadeStartIncomingAt;
            // The +1 lifts the first incoming tick above the floor. With fi = 40, tIn = 0 gives
            // progress 0.025 and an envelope of 0.1225.
            float prog = fi <= 0 ? 1f : Math.min(1f, (tIn + 1) / (float) fi);
            float envelope = FADE_MIN_VOLUME + (1f - FADE_MIN_VOLUME) * prog;
            slots[crossfadeIncomingSlot].setVolume(effectiveVol(envelope, crossfadeIncomingTrackId));
        }

        crossfadeTick++;
        // On completion the incoming slot becomes active and STABLE, with the same bookkeeping as
        // a normal start.
        if (crossfadeTick >= crossfadeTotalTicks) {
            slots[crossfadeOutgoingSlot].stop();
            slots[crossfadeIncomingSlot].setVolume(effectiveVol(1f, crossfadeIncomingTrackId));
            activeSlot = crossfadeIncomingSlot;
            phase = Phase.STABLE;
            startupGraceTicksRemaining = TRACK_START_GRACE_TICKS;
            hasPlayedTrackInScope = true;
            forcePickNewTrack = false;
            sameTrackRestartDebounceTicks = SAME_TRACK_RESTART_DEBOUNCE_TICKS;
            status = (desiredReason == null ? "Playing track" : desiredReason) + ": " + crossfadeIncomingTrackId;
            reportTrackStarted(crossfadeIncomingTrackId, true);
            crossfadeIncomingStarted = false;
            crossfadeIncomingTrackId = null;
        }
    }

    /**
     * Whole seconds are drawn uniformly from min to max inclusive. For example, min 5 and max 15
     * give 100 to 300 ticks. A negative min is clamped to 0, and a max below min is raised to it.
     */
    private int getRegionGapTicks(String regionId) {
        if (regionId == null) {
            return 0;
        }
        ClientMusicConfigState.RegionMusicView region = ArdaMusicClient.getMusicConfigState().getRegion(regionId);
        if (region == null) {
            return 0;
        }
        int min = Math.max(0, region.gapMinSeconds);
        int max = Math.max(min, region.gapMaxSeconds);
        int value = max == min ? min : min + random.nextInt((max - min) + 1);
        return value * 20;
    }

    /**
     * Same draw as getRegionGapTicks, but using the fallback gap settings.
     */
    private int getFallbackGapTicks() {
        int min = Math.max(0, ArdaMusicClient.getMusicConfigState().getFallbackGapMinSeconds());
        int max = Math.max(min, ArdaMusicClient.getMusicConfigState().getFallbackGapMaxSeconds());
        int value = max == min ? min : min + random.nextInt((max - min) + 1);
        return value * 20;
    }

    /**
     * The chain is walked from its last element to its first, and the first region with a priority
     * track or a non-empty track list wins. For example, in chain [A, B], where B has no music and
     * A has tracks, A is chosen. The deepest region is checked directly only when the chain yields
     * none.
     */
    private String resolveEffectiveRegion(String startRegionId, List<Region> activeChain) {
        if (activeChain != null && !activeChain.isEmpty()) {
            for (int i = activeChain.size() - 1; i >= 0; i--) {
                Region region = activeChain.get(i);
                if (region == null || region.getId() == null || region.getId().isBlank()) {
                    continue;
                }
                ClientMusicConfigState.RegionMusicView view = ArdaMusicClient.getMusicConfigState()
                    .getRegion(region.getId());
                if (view != null) {
                    boolean hasPriority = normalize(view.priorityTrack) != null;
                    boolean hasTracks = view.tracks != null && !view.tracks.isEmpty();
                    if (hasPriority || hasTracks) {
                        return region.getId();
                    }
                }
            }
        }

        if (startRegionId == null || startRegionId.isBlank()) {
            return null;
        }
        ClientMusicConfigState.RegionMusicView direct = ArdaMusicClient.getMusicConfigState()
            .getRegion(startRegionId);
        if (direct == null) {
            return null;
        }
        boolean hasPriority = normalize(direct.priorityTrack) != null;
        boolean hasTracks = direct.tracks != null && !direct.tracks.isEmpty();
        return hasPriority || hasTracks ? startRegionId : null;
    }

    /**
     * After normalize, " music\\Theme.OGG " becomes "music/Theme.OGG", which passes the
     * case-insensitive suffix test; the library must also hold it.
     */
    private boolean isPlayable(String trackId) {
        String normalized = normalize(trackId);
        return normalized != null
            && normalized.toLowerCase(Locale.ROOT).endsWith(".ogg")
            && ArdaMusicClient.getMusicLibrary().hasTrack(normalized);
    }

    /**
     * Clears readiness counters as well as playback, so fallback music again waits for stable
     * region-less polls.
     */
    private void resetRuntime(String reason) {
        slots[0].stop();
        slots[1].stop();
        activeSlot = 0;
        phase = Phase.IDLE;
        phaseTicksRemaining = 0;
        desiredTrackId = null;
        desiredReason = null;
        desiredGapTicks = 0;

        activeRegionId = null;
        effectiveRegionId = null;
        playbackScopeId = null;
        shuffleQueue = List.of();
        shuffleIndex = 0;
        hasPlayedTrackInScope = false;
        startupGraceTicksRemaining = 0;
        sameTrackRestartDebounceTicks = 0;

        lastPolledRegionId = null;
        stableRegionPollCount = 0;
        consecutiveNoRegionPolls = 0;
        regionManagerReady = false;
        crossfadeIncomingStarted = false;
        crossfadeIncomingTrackId = null;

        status = reason;
        priorityLeadSatisfied = false;
    }

    /**
     * Only the current scope's priority track counts, compared after normalize.
     */
    private void markPriorityLeadIfPlaying(String trackId) {
        ClientMusicConfigState.RegionMusicView view = getActivePlaybackView();
        if (view == null) {
            return;
        }
        String priority = normalize(view.priorityTrack);
        if (priority != null && safeEquals(trackId, priority)) {
            priorityLeadSatisfied = true;
        }
    }

    /**
     * Runs each tick before the players are refreshed, but not during preview or without a world,
     * since tick returns first in those cases.
     */
    private void suppressVanillaMusic(class_310 client) {
        if (client.method_1538() != null) {
            client.method_1538().method_4859();
        }
    }

    /**
     * During a crossfade, either player or the grace period counts. Otherwise the active player,
     * the grace period or a running fade-in counts. Selection uses this to decide between
     * continuing, picking next and adding a gap.
     */
    private boolean isAnyTrackActiveOrStarting() {
        if (phase == Phase.CROSSFADE) {
            return slots[crossfadeOutgoingSlot].hasActivePlayback()
                || (crossfadeIncomingStarted && slots[crossfadeIncomingSlot].hasActivePlayback())
                || startupGraceTicksRemaining > 0;
        }
        return slots[activeSlot].hasActivePlayback() || startupGraceTicksRemaining > 0 || phase == Phase.FADE_IN;
    }

    /**
     * Two nulls are equal, and a null is never equal to a non-null value.
     */
    private static boolean safeEquals(String first, String second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    /**
     * Trims and turns backslashes into slashes, so ids compare the same either way. A blank id
     * becomes null.
     */
    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String cleaned = value.trim().replace("\\", "/");
        return cleaned.isEmpty() ? null : cleaned;
    }

    /**
     * Clamped to 0–30 s, then rounded. For example, 2.53 s gives 50.6, rounded to 51 ticks, 45 s
     * gives 600, and negative values give 0.
     */
    private int secondsToTicks(double seconds) {
        double clamped = Math.max(0.0D, Math.min(30.0D, seconds));
        return (int) Math.round(clamped * 20.0D);
    }

    /** During a crossfade the incoming track is the current one; the outgoing one is leaving. */
    private String selectionCurrentTrackId() {
        // This holds even before the incoming player has started.
        return phase == Phase.CROSSFADE ? crossfadeIncomingTrackId : slots[activeSlot].getCurrentTrackId();
    }

    /**
     * Null in the fallback scope, so fade timings then come from the fallback settings.
     */
    private ClientMusicConfigState.RegionMusicView getActivePlaybackView() {
        if (effectiveRegionId == null) {
            return null;
        }
        return ArdaMusicClient.getMusicConfigState().getRegion(effectiveRegionId);
    }

    /**
     * The resulting id string selects the per-world fallback list in getEffectiveFallbackTracks.
     */
    private static String currentWorldId(class_310 client) {
        if (client != null && client.field_1687 != null) {
            return client.field_1687.method_27983().method_29177().toString();
        }
        return "";
    }

    /**
     * The payload is the track id string followed by the boolean, so a reader has to take them in
     * that order. Both callers pass true.
     */
    private void reportTrackStarted(String trackId, boolean inGameTrack) {
        if (trackId == null) {
            return;
        }
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10814(trackId);
        out.writeBoolean(inGameTrack);
        ClientPlayNetworking.send(ArdaMusicPackets.REPORT_TRACK_STARTED, out);
    }
}
