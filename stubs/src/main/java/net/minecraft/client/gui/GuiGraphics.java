// Stand-in for the host class net.minecraft.client.gui.GuiGraphics: only the members the mod uses, with plain working bodies.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

// Draws nothing but keeps the text it is asked to draw. Textures it is asked to draw are loaded into the texture manager, as the game does.
public class GuiGraphics {
    // Host: the strings drawn, in order, so the start can print the HUD's and a screen's text.
    public final java.util.List<String> drawn = new java.util.ArrayList<>();

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        bind(texture);
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        bind(texture);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        drawn.add(text);
    }

    public void m_280554_(Font font, Component text, int x, int y, int width, int color) {
        drawn.add(text.getString());
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        drawn.add(text);
        return x + font.width(text);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        drawn.add(text.text());
        return x + font.width(text.text());
    }

    private static void bind(ResourceLocation texture) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null) {
            minecraft.m_91097_().getTexture(texture);
        }
    }
}
