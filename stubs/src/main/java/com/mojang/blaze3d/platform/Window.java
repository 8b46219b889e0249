// Stand-in for the host class com.mojang.blaze3d.platform.Window: only the members the mod uses, with plain working bodies.
package com.mojang.blaze3d.platform;

// The game window: its size in pixels and the GUI scale that screens are laid out in.
public class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(this.width / (double) this.guiScale);
    }

    public int m_85446_() {
        return (int) Math.ceil(this.height / (double) this.guiScale);
    }
}
