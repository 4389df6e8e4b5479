// Stand-in for the launcher and the game. It takes the game dir, creates each `client` entrypoint
// that fabric.mod.json names and calls onInitializeClient, then runs one host event a line from
// standard input until the input ends:
//   tick N | screen title|connect|loading|terrain|none | join WORLD_ID | leave
//   region ID MINX MINZ MAXX MAXZ | pos X Z | send CHANNEL FILE | status
// What the mod sends the server is printed as "server <- CHANNEL PAYLOAD".
package host;

import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.data.Region;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3928;
import net.minecraft.class_412;
import net.minecraft.class_434;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class GameHost {
    private static String screenName = "title";

    private GameHost() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: GameHost GAME_DIR < events");
            System.exit(2);
        }
        class_310 client = start(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                run(client, line);
            } catch (IOException | RuntimeException e) {
                System.out.println("bad event '" + line + "': " + e);
            }
        }
    }

    /** Starts the game with the title screen open and calls each client entrypoint. */
    public static class_310 start(Path gameDir) {
        FabricLoader.getInstance().setGameDir(gameDir);
        class_310 client = new class_310();
        client.field_1755 = new class_442();
        // Packets the mod sends reach no server here; they are printed to standard output instead.
        ClientPlayNetworking.connectServer((channel, buf) -> System.out.println("server <- " + channel + " " + readable(buf)));
        for (ClientModInitializer initializer : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            initializer.onInitializeClient();
        }
        return client;
    }

    public static void run(class_310 client, String line) throws IOException {
        String[] word = line.trim().split("\\s+");
        switch (word[0]) {
            case "tick" -> {
                // The client ticks only when a tick event asks for it, N times in a row, unlike
                // the game, which ticks on its own about twenty times a second.
                for (int i = Integer.parseInt(word[1]); i > 0; i--) {
                    client.tick();
                }
            }
            case "screen" -> {
                client.field_1755 = screen(word[1]);
                screenName = word[1];
            }
            case "join" -> {
                client.field_1687 = new class_638(new class_5321<>(new class_2960(word[1])));
                client.field_1724 = new class_746();
                client.field_1755 = null;
                screenName = "none";
            }
            case "leave" -> {
                client.field_1687 = null;
                client.field_1724 = null;
                client.field_1755 = new class_442();
                screenName = "title";
                client.method_1483().stopAll();
            }
            case "region" -> ArdaRegionsClient.getRegionManager().putRegion(new Region(word[1],
                    Double.parseDouble(word[2]), Double.parseDouble(word[3]), Double.parseDouble(word[4]), Double.parseDouble(word[5])));
            case "pos" -> ArdaRegionsClient.getRegionManager().setPlayerPosition(Double.parseDouble(word[1]), Double.parseDouble(word[2]));
            case "send" -> {
                class_2540 buf = new class_2540(Unpooled.buffer()).method_10814(Files.readString(Path.of(word[2])));
                if (!ClientPlayNetworking.receive(new class_2960(word[1]), buf)) {
                    System.out.println("no receiver for " + word[1]);
                }
            }
            case "status" -> {
                for (Map.Entry<String, Float> sound : client.method_1483().playingSounds().entrySet()) {
                    System.out.printf("playing %s volume %.3f%n", sound.getKey(), sound.getValue());
                }
                System.out.println("vanilla music " + (client.method_1538().isPlaying() ? "playing" : "stopped"));
                System.out.println("screen " + screenName);
                System.out.println("world " + (client.field_1687 == null ? "none" : client.field_1687.method_27983().method_29177()));
            }
            case "" -> {
            }
            default -> System.out.println("unknown event '" + line + "'");
        }
        // Tasks queued through execute run after every event, so work a received packet schedules
        // is done before the next input line rather than on a later frame as in the game.
        client.runTasks();
    }

    private static class_437 screen(String name) {
        return switch (name) {
            case "title" -> new class_442();
            case "connect" -> new class_412();
            case "loading" -> new class_3928();
            case "terrain" -> new class_434();
            case "none" -> null;
            default -> throw new IllegalArgumentException("unknown screen " + name);
        };
    }

    /** Printable ASCII as it is, every other byte as [hex]. */
    private static String readable(class_2540 buf) {
        StringBuilder out = new StringBuilder();
        while (buf.isReadable()) {
            int b = buf.readByte() & 0xFF;
            out.append(b >= 0x20 && b < 0x7F ? String.valueOf((char) b) : String.format("[%02x]", b));
        }
        return out.toString();
    }
}
