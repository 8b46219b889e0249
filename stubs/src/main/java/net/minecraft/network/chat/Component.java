// Stand-in for the host class net.minecraft.network.chat.Component: only the members the mod uses, with plain working bodies.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text. */
    String getString();

    /** literal. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** translatable: the stand-in has no language tables, so the text is the key. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key);
    }

    /** empty. */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}
