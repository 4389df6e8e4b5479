// Stand-in for Minecraft's SoundInstance.
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();

    float method_4781();

    /**
     * Returns an empty object, unlike Minecraft, which gives a seeded random.
     */
    static class_5819 method_43221() {
        return new class_5819() { };
    }

    enum class_1114 {
        field_5478
    }
}
