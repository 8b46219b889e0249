// Stand-in for the host class net.minecraft.client.gui.Font: only the members the mod uses, with plain working bodies.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

// Measures text by characters: every character is 6 pixels wide, a line 9 pixels high.
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;

    public int width(String text) {
        // The game sums each glyph's own advance, so narrow letters measure less there.
        return text.length() * CHAR_WIDTH;
    }

    // Splits text into lines no wider than maxWidth, breaking at spaces where it can.
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) {
                    lines.add(FormattedCharSequence.of(rest.substring(0, perLine)));
                    rest = rest.substring(perLine);
                } else {
                    lines.add(FormattedCharSequence.of(rest.substring(0, cut)));
                    rest = rest.substring(cut + 1);
                }
            }
            lines.add(FormattedCharSequence.of(rest));
        }
        return lines;
    }
}
