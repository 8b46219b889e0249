// Stand-in for the host class net.minecraft.client.gui.screens.Screen: only the members the mod uses, with plain working bodies.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Keeps the widgets added in m_7856_ and routes click, drag and release to them, with the clicked
 * one taking focus. Unlike the game's screen, m_6575_ posts no Forge init events, and the base
 * render and background draw nothing.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    private AbstractWidget dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    // Called by the game when the screen is shown or the window is resized.
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    protected void m_7856_() {
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        this.children.add(widget);
        return widget;
    }

    protected void m_169413_() {
        this.children.clear();
        this.focused = null;
        this.dragging = null;
    }

    protected void m_264313_(AbstractWidget widget) {
        setFocused(widget);
    }

    private void setFocused(AbstractWidget widget) {
        if (this.focused != null) {
            this.focused.setFocused(false);
        }
        this.focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    public void m_86600_() {
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void m_280273_(GuiGraphics graphics) {
    }

    public boolean m_7043_() {
        return true;
    }

    public boolean m_6913_() {
        return true;
    }

    public void m_7379_() {
        this.f_96541_.m_91152_(null);
    }

    /**
     * Only Escape is handled; the game's screen also moves focus with Tab and the arrow keys and
     * passes other keys to the focused widget.
     */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return false;
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : new ArrayList<>(this.children)) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                if (this.children.contains(widget)) {
                    setFocused(widget);
                    this.dragging = button == 0 ? widget : null;
                }
                return true;
            }
        }
        return false;
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.dragging != null && this.dragging.mouseDragged(mouseX, mouseY, button);
    }

    /**
     * The widget that took the left click gets the release, where the game gives it to the child
     * under the mouse.
     */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        AbstractWidget released = this.dragging;
        this.dragging = null;
        return released != null && released.mouseReleased(mouseX, mouseY, button);
    }

    // Host side: what the terminal lists and drives.
    public List<AbstractWidget> widgets() {
        return new ArrayList<>(this.children);
    }

    public List<Button> buttons() {
        List<Button> out = new ArrayList<>();
        for (AbstractWidget widget : this.children) {
            if (widget instanceof Button button) out.add(button);
        }
        return out;
    }

    public List<EditBox> editBoxes() {
        List<EditBox> out = new ArrayList<>();
        for (AbstractWidget widget : this.children) {
            if (widget instanceof EditBox box) out.add(box);
        }
        return out;
    }

    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (Button button : buttons()) {
            lines.add("button \"" + button.label() + "\"" + (button.active ? "" : " (inactive)"));
        }
        List<EditBox> boxes = editBoxes();
        for (int i = 0; i < boxes.size(); i++) {
            EditBox box = boxes.get(i);
            lines.add("textbox " + i + " \"" + box.m_94155_() + "\"" + (box.hint().isEmpty() ? "" : " (" + box.hint() + ")"));
        }
        return lines;
    }

    // Clicks the centre of the button with that label (exact, then ignoring case, then by prefix).
    public boolean clickButton(String label) {
        Button target = null;
        for (Button button : buttons()) {
            if (button.label().equals(label)) { target = button; break; }
        }
        if (target == null) {
            for (Button button : buttons()) {
                if (button.label().equalsIgnoreCase(label)) { target = button; break; }
            }
        }
        if (target == null) {
            for (Button button : buttons()) {
                if (button.label().toLowerCase().startsWith(label.toLowerCase())) { target = button; break; }
            }
        }
        if (target == null || !target.active) {
            return false;
        }
        double cx = target.x() + target.width() / 2.0D;
        double cy = target.y() + target.height() / 2.0D;
        boolean handled = m_6375_(cx, cy, 0);
        m_6348_(cx, cy, 0);
        return handled;
    }

    public boolean typeInto(int index, String text) {
        List<EditBox> boxes = editBoxes();
        if (index < 0 || index >= boxes.size()) {
            return false;
        }
        setFocused(boxes.get(index));
        boxes.get(index).m_94144_(text);
        return true;
    }

    public void pressEscape() {
        m_7933_(256, 0, 0);
    }
}
