// Stand-in for Minecraft's SoundManager. It plays a sound only when its event is listed in
// assets/<namespace>/sounds.json on the class path, opens a FabricSoundInstance's audio through
// getAudioStream as the game does, and on each tick reads BLOCK_BYTES from each playing stream, so
// a sound ends by itself once its stream is read through. It prints a line when a sound starts,
// stops or ends. Members marked "host only" are the host's, not Minecraft's.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.sound.v1.FabricSoundInstance;

public class class_1144 {
    /** Bytes read from each playing stream on each tick. */
    public static final int BLOCK_BYTES = 1024;

    private final Map<class_1113, class_4234> playing = new LinkedHashMap<>();
    private final class_4237 loader = new class_4237();

    public void method_4873(class_1113 sound) {
        class_2960 location = soundLocation(sound.method_4775());
        if (location == null || !(sound instanceof FabricSoundInstance fabricSound)) {
            System.out.println("sound unknown " + sound.method_4775());
            return;
        }
        try {
            playing.put(sound, fabricSound.getAudioStream(loader, location, false).join());
            System.out.println("sound start " + describe(sound));
        } catch (RuntimeException e) {
            System.out.println("sound failed " + describe(sound) + ": " + e.getMessage());
        }
    }

    public void method_4870(class_1113 sound) {
        class_4234 stream = playing.remove(sound);
        if (stream != null) {
            close(stream);
            System.out.println("sound stop " + describe(sound));
        }
    }

    public boolean method_4877(class_1113 sound) {
        return playing.containsKey(sound);
    }

    /** Host only: what the game does on leaving a world. */
    public void stopAll() {
        for (class_1113 sound : new ArrayList<>(playing.keySet())) {
            method_4870(sound);
        }
    }

    /** Host only: ticks tickable sounds, stops the done ones, and reads a block from each stream. */
    public void tick() {
        for (Iterator<Map.Entry<class_1113, class_4234>> it = playing.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<class_1113, class_4234> entry = it.next();
            String event = "end";
            if (entry.getKey() instanceof class_1117 tickable) {
                tickable.method_16896();
                event = tickable.method_4793() ? "stop" : event;
            }
            try {
                if (event.equals("end") && entry.getValue().method_19720(BLOCK_BYTES).hasRemaining()) {
                    continue;
                }
            } catch (IOException e) {
                event = "failed";
            }
            it.remove();
            close(entry.getValue());
            System.out.println("sound " + event + " " + describe(entry.getKey()));
        }
    }

    /** Host only: each playing sound's file, with its volume. */
    public Map<String, Float> playingSounds() {
        Map<String, Float> result = new LinkedHashMap<>();
        playing.keySet().forEach(sound -> result.put(describe(sound), sound.method_4781()));
        return result;
    }

    /** The file a sound plays: the first path the sound instance holds, else its event id. */
    private static String describe(class_1113 sound) {
        for (Field field : sound.getClass().getDeclaredFields()) {
            if (Path.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    return String.valueOf(field.get(sound));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    break;
                }
            }
        }
        return sound.method_4775().toString();
    }

    /** The first sound listed for the event in its namespace's sounds.json; null when not listed. */
    private static class_2960 soundLocation(class_2960 event) {
        String resource = "assets/" + event.method_12836() + "/sounds.json";
        try (InputStream in = class_1144.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            JsonObject entry = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject(event.method_12832());
            if (entry == null) {
                return null;
            }
            JsonElement first = entry.getAsJsonArray("sounds").get(0);
            class_2960 name = new class_2960(first.isJsonObject() ? first.getAsJsonObject().get("name").getAsString() : first.getAsString());
            return new class_2960(name.method_12836(), "sounds/" + name.method_12832() + ".ogg");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void close(class_4234 stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
            // Nothing left to release.
        }
    }
}
