// Stand-in for Minecraft's SoundLoader: handed to getAudioStream, which the mod does not use.
package net.minecraft;

public class class_4237 {
}
