// Stand-in for Minecraft's ClientPlayerEntity: present while the host is in a world.
package net.minecraft;

public class class_746 {
}
