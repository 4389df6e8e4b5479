// Stand-in for Minecraft's ClientPlayNetworkHandler: only named in receiver signatures.
package net.minecraft;

public class class_634 {
}
