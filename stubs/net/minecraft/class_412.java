// Stand-in for Minecraft's ConnectScreen.
package net.minecraft;

public class class_412 extends class_437 {
}
