// Stand-in for the host class net.minecraft.client.gui.components.EditBox: only the members the mod uses, with plain working bodies.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Unlike the game's box, it lacks cursor, filter and key input; text arrives only via m_94144_,
 * cut to the max length and sent to the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.value = this.value.substring(0, maxLength);
            changed();
        }
    }

    public void m_94144_(String text) {
        this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        changed();
    }

    public String m_94155_() {
        return this.value;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public String hint() {
        return this.hint == null ? "" : this.hint.getString();
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    private void changed() {
        if (this.responder != null) {
            this.responder.accept(this.value);
        }
    }
}
