/*
 * Checks that after one tick the library lists every .ogg file, whatever the case of its extension
 * or the depth of its folder, and leaves out notes.txt. Ids use slashes and follow plain string
 * order, so the upper-case Deep comes first.
 */
package mc.ardacraft.ardamusic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;

class LibraryTest {
    @Test
    void everyOggInAnyCaseAndFolderWithSlashIdsInOrder() {
        TestGame.run("tick 1");
        assertEquals(List.of("Deep/Er/LOUD.OGG", "calm/a.ogg", "menu/title.ogg", "nether/a.ogg", "shire/a.ogg", "shire/b.ogg",
                "shire/main.ogg"), ArdaMusicClient.getMusicLibrary().getAllTracks());
    }
}
