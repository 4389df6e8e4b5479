/*
 * Region music tests on the shared game. They cover the priority track first and a pool track
 * after the gap, the deepest region with music in a nested chain, skipping with a fade-out or a
 * crossfade, a poll during a crossfade, and fallback tracks outside any region. Regions and
 * positions are set through host events, and REPORTS records each track-started packet sent to the
 * server.
 */
package mc.ardacraft.ardamusic;

import static mc.ardacraft.ardamusic.TestGame.REPORTS;
import static mc.ardacraft.ardamusic.TestGame.playing;
import static mc.ardacraft.ardamusic.TestGame.reset;
import static mc.ardacraft.ardamusic.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.client.music.RegionMusicRuntime;

class RegionMusicTest {
    @Test
    void priorityTrackFirstThenThePoolAfterTheGap() {
        // With an overlap of 0, tracks never overlap; skipFadesOutThenStartsAnotherTrackAtOnce
        // relies on this.
        reset(String.format(TestGame.SHIRE, 0));
        RegionMusicRuntime runtime = ArdaMusicClient.getMusicRuntime();
        // TestGame puts shire at 0 0 to 100 100, so pos 50 50 is inside it.
        run("join minecraft:overworld", "pos 50 50", "tick 10");
        assertEquals(Set.of("shire/main.ogg"), playing().keySet());
        assertEquals("shire", runtime.getEffectiveRegionId());
        assertEquals("shire/main.ogg", runtime.getCurrentTrackId());
        assertTrue(runtime.getStatus().startsWith("Priority track"), runtime.getStatus());
        assertEquals(List.of("ardamusic:report_track_started shire/main.ogg true"), REPORTS);

        // main.ogg is read through after 60 ticks; then, silent, the runtime waits the region's
        // 1 s gap before the next track of the pool starts.
        int gapTicks = 0;
        // The loop stops as soon as the second report arrives. The 400-tick cap ends it if no
        // second track ever starts.
        for (int tick = 0; tick < 400 && REPORTS.size() < 2; tick++) {
            run("tick 1");
            if (runtime.getStatus().startsWith("Gap before next track")) {
                assertTrue(playing().isEmpty());
                gapTicks++;
            }
        }
        // gapMinSeconds and gapMaxSeconds are both 1, and 1 s at 20 ticks a second gives exactly
        // 20 gap ticks.
        assertEquals(20, gapTicks);
        String next = playing().keySet().iterator().next();
        // The pool pick may also be main.ogg, so any of the three tracks passes.
        assertTrue(Set.of("shire/main.ogg", "shire/a.ogg", "shire/b.ogg").contains(next), next);
        assertEquals("ardamusic:report_track_started " + next + " true", REPORTS.get(1));
    }

    @Test
    void effectiveRegionIsTheDeepestWithMusicInTheChain() {
        // The inner region has no entry in the config, so it never counts as a region with music.
        reset("{\"regions\": {\"outer\": {\"priorityTrack\": \"shire/a.ogg\"}, \"deep\": {\"tracks\": [\"shire/b.ogg\"]}}}");
        run("region outer 1500 1500 2500 2500", "region inner 1900 1900 2100 2100", "region deep 1990 1990 2010 2010",
                "join minecraft:overworld", "pos 1950 1950", "tick 10");
        // At 1950 1950 the player is inside outer and inner but outside deep, so outer is the
        // deepest region with music.
        assertEquals("outer", ArdaMusicClient.getMusicRuntime().getEffectiveRegionId());
        assertEquals(Set.of("shire/a.ogg"), playing().keySet());
        // At 2000 2000 all three regions contain the player, and deep wins.
        run("pos 2000 2000", "tick 10");
        assertEquals("deep", ArdaMusicClient.getMusicRuntime().getEffectiveRegionId());
    }

    @Test
    void skipFadesOutThenStartsAnotherTrackAtOnce() {
        reset(String.format(TestGame.SHIRE, 0));
        run("join minecraft:overworld", "pos 50 50", "tick 20");
        ArdaMusicClient.getMusicRuntime().skipCurrentTrack();
        // A fadeOutSeconds of 0.5 is 10 ticks. After 5 ticks main.ogg is fading and still plays
        // alone.
        run("tick 5");
        assertEquals(Set.of("shire/main.ogg"), playing().keySet());
        assertTrue(playing().get("shire/main.ogg") < 1f);
        // After 11 ticks in all, main.ogg is gone and another track plays in its place.
        run("tick 6");
        assertEquals(1, playing().size());
        assertNotEquals("shire/main.ogg", playing().keySet().iterator().next());
    }

    @Test
    void skipCrossfadesWhenAnOverlapIsSet() {
        // An overlap of 0.5 s starts the next track while main.ogg fades out, so two tracks play
        // together two ticks after the skip.
        reset(String.format(TestGame.SHIRE, 0.5));
        run("join minecraft:overworld", "pos 50 50", "tick 20");
        ArdaMusicClient.getMusicRuntime().skipCurrentTrack();
        run("tick 2");
        assertEquals(2, playing().size());
        assertTrue(playing().containsKey("shire/main.ogg"));
        run("tick 10");
        assertEquals(1, playing().size());
        assertNotEquals("shire/main.ogg", ArdaMusicClient.getMusicRuntime().getCurrentTrackId());
    }

    @Test
    void aPollDuringACrossfadeKeepsItsIncomingTrack() {
        // A 40-tick crossfade whose outgoing track plays to its end, so a poll sees both tracks.
        reset("{\"fallbackTracks\": [\"calm/a.ogg\"], \"regions\": {\"shire\": {\"priorityTrack\": \"shire/main.ogg\","
                + " \"tracks\": [\"calm/a.ogg\"], \"fadeInSeconds\": 1, \"fadeOutSeconds\": 1.5, \"crossfadeOverlapSeconds\": 0.75}}}");
        // The first 60 ticks outside shire start the fallback calm/a.ogg. Moving inside then
        // crossfades to the priority track main.ogg.
        run("join minecraft:overworld", "tick 60", "pos 50 50", "tick 60");
        // Only main.ogg remains, at full volume. The poll did not restart or report the incoming
        // track again, so there are exactly two reports.
        assertEquals(Map.of("shire/main.ogg", 1f), playing());
        assertEquals(List.of("ardamusic:report_track_started calm/a.ogg true", "ardamusic:report_track_started shire/main.ogg true"),
                REPORTS);
    }

    @Test
    void fallbackPlaysAfterSixPollsWithoutRegionMusicAndTheWorldsOwnListFirst() {
        reset(String.format(TestGame.SHIRE, 0));
        // After 50 ticks with no region music nothing plays yet; by 60 ticks the fallback has
        // started.
        run("join minecraft:overworld", "tick 50");
        assertTrue(playing().isEmpty());
        run("tick 10");
        assertEquals(Set.of("calm/a.ogg"), playing().keySet());
        assertEquals(List.of("ardamusic:report_track_started calm/a.ogg true"), REPORTS);

        reset(String.format(TestGame.SHIRE, 0));
        // In the nether the world's own list is used instead of fallbackTracks, so nether/a.ogg
        // plays, not calm/a.ogg.
        run("join minecraft:the_nether", "tick 60");
        assertEquals(Set.of("nether/a.ogg"), playing().keySet());
    }
}
