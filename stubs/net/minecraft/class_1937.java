// Stand-in for Minecraft's World: its registry key, whose value is the world id.
package net.minecraft;

public abstract class class_1937 {
    private final class_5321<class_1937> registryKey;

    protected class_1937(class_5321<class_1937> registryKey) {
        this.registryKey = registryKey;
    }

    public class_5321<class_1937> method_27983() {
        return registryKey;
    }
}
