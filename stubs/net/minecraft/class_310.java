// Stand-in for Minecraft's MinecraftClient: the world, player and screen that the stand-in host
// sets, the sound manager and music tracker, and the task queue behind execute(). Members marked
// "host only" are the host's, not Minecraft's.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;

    private final class_1144 soundManager = new class_1144();
    private final class_1142 musicTracker = new class_1142();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_1142 method_1538() {
        return musicTracker;
    }

    /** Runs the task on the client thread, at the host's next runTasks. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host only. */
    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    /** Host only: one game tick, in the game's order: music, sounds, then END_CLIENT_TICK. */
    public void tick() {
        runTasks();
        musicTracker.method_18669();
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
