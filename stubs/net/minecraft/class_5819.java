// Stand-in for Minecraft's Random (RandomSource): handed to sound instances, which do not use it.
package net.minecraft;

public interface class_5819 {
}
