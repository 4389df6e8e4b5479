// Stand-in for Minecraft's SoundCategory: the music category only.
package net.minecraft;

public enum class_3419 {
    field_15253
}
