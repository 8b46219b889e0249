// Stand-in for the host class net.minecraft.network.chat.MutableComponent: only the members the mod uses, with plain working bodies.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent c && c.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        // Real toString adds style and siblings.
        return text;
    }
}
