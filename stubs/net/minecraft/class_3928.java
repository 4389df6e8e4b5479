// Stand-in for Minecraft's LevelLoadingScreen.
package net.minecraft;

public class class_3928 extends class_437 {
}
