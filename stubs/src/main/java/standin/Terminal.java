// Part of the stand-in host: what the player would see or hear, printed to the terminal and kept for tests.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Terminal {
    private static final List<String> LINES = new ArrayList<>();

    private Terminal() {
    }

    public static synchronized void print(String line) {
        LINES.add(line);
        System.out.println(line);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }
}
