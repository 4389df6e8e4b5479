// Stand-in for Minecraft's MusicTracker: vanilla music counts as playing again on each tick (method_18669)
// until method_4859 stops it.
package net.minecraft;

public class class_1142 {
    private boolean playing;

    public void method_18669() {
        playing = true;
    }

    public void method_4859() {
        playing = false;
    }

    /** Host only. */
    public boolean isPlaying() {
        return playing;
    }
}
