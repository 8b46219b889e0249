// Stand-in for the host class net.minecraft.util.FormattedCharSequence: a line of text as a font hands it out.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
