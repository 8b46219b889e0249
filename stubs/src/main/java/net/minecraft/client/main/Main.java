// Stand-in for the host class net.minecraft.client.main.Main: the start, playing the game's part in a terminal.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import standin.Host;

public class Main {
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[++i]);
            } else if (args[i].equals("--username")) {
                username = args[++i];
            }
        }
        Host host = Host.start(gameDir.toAbsolutePath(), username, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Unlike the client, which opens a game window, this stub hands each terminal line to the
        // host until stopped.
        while (!host.isStopped() && (line = in.readLine()) != null) {
            try {
                host.handle(line);
            } catch (RuntimeException e) {
                System.err.println("[host] " + line + ": " + e);
                e.printStackTrace();
            }
        }
        host.stop();
        System.exit(0);
    }
}
