/*
 * Full-screen intro that shows a numbered sequence of PNG frames timed by the wall clock, with one
 * sound, then switches to the wrapped screen. Tick and render both measure elapsed seconds from
 * startMillis and both try to start the sound. Render picks and draws the frame; tick ends the
 * intro once the duration has passed. Mouse and key input are consumed, and the texture of the
 * previous frame is released whenever the frame changes and at the end.
 */
package com.selnotor.falsity.client;

import com.selnotor.falsity.registry.ModSounds;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class FalsityIntroScreen extends Screen {
    private static final int IMAGE_WIDTH = 1880;
    private static final int IMAGE_HEIGHT = 1080;
    /**
     * 211 frames over 10.519 seconds gives about 20.059 frames per second, the FRAMES_PER_SECOND
     * value below.
     */
    private static final int FRAME_COUNT = 211;
    private static final float TOTAL_SECONDS = 10.519F;
    private static final float FRAMES_PER_SECOND = 20.05894F;

    private final Screen nextScreen;
    /**
     * Timing uses elapsed milliseconds, not tick counts, so slow frames skip images instead of
     * stretching the intro.
     */
    private final long startMillis;
    private boolean soundStarted = false;
    private boolean finished = false;
    private ResourceLocation displayedFrame = null;

    public FalsityIntroScreen(Screen nextScreen) {
        super(Component.m_237113_("Falsity Intro"));
        this.nextScreen = nextScreen;
        this.startMillis = Util.m_137550_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        float seconds = elapsedSeconds();
        startSound();
        // Ends at 10.519 seconds, measured on a tick rather than during rendering.
        if (seconds >= TOTAL_SECONDS) {
            finishIntro();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        float seconds = elapsedSeconds();
        // Whichever of tick and render first runs with f_96541_ set starts the sound.
        startSound();

        // Black fill behind the frame shows as bars when the screen's aspect ratio differs from
        // the image.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF000000);

        int frameIndex = frameIndex(seconds);
        drawFrame(graphics, frameIndex);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    /**
     * Reports every click as handled and ignores it; the key handler below does the same.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scancode, int modifiers) {
        return true;
    }

    private float elapsedSeconds() {
        return (Util.m_137550_() - startMillis) / 1000.0F;
    }

    private void startSound() {
        // soundStarted makes the sound play only once, however many tick and render calls follow.
        if (soundStarted || this.f_96541_ == null) {
            return;
        }
        this.soundStarted = true;
        this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.NEW_INTRO.get(), 1.0F, 1.0F));
    }

    private int frameIndex(float seconds) {
        // For example, 5.0 seconds gives (int) 100.29 = 100, which is file 101; the clamp holds
        // frame 210 after the end and 0 for a negative clock difference.
        int frame = (int) (seconds * FRAMES_PER_SECOND);
        return Math.max(0, Math.min(FRAME_COUNT - 1, frame));
    }

    private ResourceLocation frameResource(int frameIndex) {
        return new ResourceLocation(
                "falsity",
                String.format(Locale.ROOT, "textures/gui/intro/frames/ezgif-frame-%03d.png", frameIndex + 1)
        );
    }

    private void drawFrame(GuiGraphics graphics, int frameIndex) {
        // Fits the image inside the screen while keeping its aspect ratio; a 1000x540 screen gives
        // scale min(0.532, 0.5) = 0.5, so a 940x540 frame drawn at x = 30.
        float scale = Math.min(this.f_96543_ / (float) IMAGE_WIDTH, this.f_96544_ / (float) IMAGE_HEIGHT);
        int drawWidth = Math.round(IMAGE_WIDTH * scale);
        int drawHeight = Math.round(IMAGE_HEIGHT * scale);
        int x = (this.f_96543_ - drawWidth) / 2;
        int y = (this.f_96544_ - drawHeight) / 2;

        ResourceLocation next = frameResource(frameIndex);
        // The previous texture is released only when the frame changes, not on every render.
        if (!next.equals(displayedFrame)) {
            if (displayedFrame != null && this.f_96541_ != null) {
                // Evita acumular texturas de intro en VRAM.
                this.f_96541_.m_91097_().m_118513_(displayedFrame);
            }
            displayedFrame = next;
        }

        // Draws the whole 1880x1080 source region, scaled into the computed rectangle.
        graphics.m_280411_(
                next,
                x,
                y,
                drawWidth,
                drawHeight,
                0.0F,
                0.0F,
                IMAGE_WIDTH,
                IMAGE_HEIGHT,
                IMAGE_WIDTH,
                IMAGE_HEIGHT
        );
    }

    private void finishIntro() {
        // Guards against a second tick reaching this method before the screen switch takes effect.
        if (this.finished) {
            return;
        }
        this.finished = true;
        // Falls back to the global client instance when this screen's f_96541_ is unset.
        Minecraft mc = this.f_96541_ == null ? Minecraft.m_91087_() : this.f_96541_;
        if (displayedFrame != null) {
            mc.m_91097_().m_118513_(displayedFrame);
            displayedFrame = null;
        }
        mc.m_91152_(nextScreen);
    }
}
