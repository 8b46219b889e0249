/*
 * Checks the client side of one shared Host: the intro screen played before the first title
 * screen, the entity and item renderers, and the layered expression textures. Start-up time is
 * measured around Host.start because the intro runs within it. The order of screen and sound lines
 * in the Terminal log shows the sequence. Entities spawned by one test stay in the shared level
 * for the others.
 */
package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.client.renderer.FalsityLayeredTextures;
import com.selnotor.falsity.registry.ModItems;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Terminal;

/** Jobs 2 and 26: the intro replaces the first title screen; every renderer runs each frame. */
class IntroRenderTest {
    @TempDir
    static Path gameDir;
    static Host host;
    static long startMillis;

    @BeforeAll
    static void start() {
        // Host.start returns only after the intro has given way to the title screen, so the
        // elapsed time is a lower bound on the intro's length.
        long begin = System.currentTimeMillis();
        host = Host.start(gameDir);
        startMillis = System.currentTimeMillis() - begin;
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void introPlaysOnceByTheClockAndReleasesItsFrames() {
        List<String> lines = Terminal.lines();
        int intro = lines.indexOf("[screen] opened FalsityIntroScreen");
        int sound = lines.indexOf("[sound] falsity:new_intro");
        int title = lines.indexOf("[screen] opened TitleScreen");
        // Requiring intro < sound < title proves the intro opened, played its sound and then gave
        // way. indexOf returns -1 for a missing line, so a missing intro fails intro >= 0, and a
        // missing sound or title breaks one of the comparisons.
        assertTrue(intro >= 0 && intro < sound && sound < title, String.join("\n", lines));
        assertTrue(startMillis >= 10_000, "the intro ends by the clock after 10.5 s, start took " + startMillis + " ms");
        Minecraft minecraft = host.minecraft();
        // No registered location may still start with the intro folder path, so every intro frame
        // was released after playing.
        assertTrue(minecraft.m_91097_().registered().keySet().stream().noneMatch(l -> l.m_135815_().startsWith("textures/gui/intro/")),
                minecraft.m_91097_().registered().toString());
        // A later title screen is shown as it is.
        minecraft.m_91152_(new TitleScreen());
        assertInstanceOf(TitleScreen.class, minecraft.f_91080_);
        // Passing null leaves no screen open for the tests that follow.
        minecraft.m_91152_(null);
    }

    @Test
    void everyEntityAndItemRendererRunsWithoutError() {
        // One entity of each of the five types is placed at the same spot, which is why each frame
        // below must draw exactly 5 entities.
        for (String id : List.of("falsity_ball", "falsity_anomaly", "falsity_anomaly_breaker", "falsity_stalker", "cardboard_box")) {
            Entity entity = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("falsity", id)).m_20615_(host.level());
            entity.m_6034_(3.5, 64.0, 3.5);
            host.level().m_7967_(entity);
        }
        // System.err is swapped for a buffer only around the frames and restored in finally, even
        // when an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            for (var item : List.of(ModItems.FALSITY_BALL.get(), ModItems.FLASHLIGHT.get())) {
                host.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
                // The frame is drawn only after syncFromServer, once per held item, so each item's
                // hand rendering is part of a drawn frame.
                host.minecraft().f_91074_.syncFromServer();
                host.minecraft().renderFrame();
                assertEquals(5, host.minecraft().lastFrameEntities());
            }
        } finally {
            System.setErr(err);
        }
        // The renderers' own catches print what they swallow.
        assertEquals("", printed.toString());
    }

    @Test
    void tintedTextureIsBuiltFromItsLayersElseTheStockTexture() {
        // The returned location is looked up in the registered map and cast, so the built texture
        // must be registered as a DynamicTexture under exactly that location.
        ResourceLocation grin = FalsityLayeredTextures.expression(EmotionalState.SUSPICIOUS, 0xFF0000);
        DynamicTexture texture = (DynamicTexture) host.minecraft().m_91097_().registered().get(grin);
        // Gray 0x80 body tinted red (pixels are ABGR), then the opaque white detail over it.
        assertEquals(0xFF000080, texture.getPixels().m_84985_(0, 0));
        assertEquals(0xFFFFFFFF, texture.getPixels().m_84985_(1, 0));
        // Layers of different sizes, and a missing layer, give the stock texture.
        assertEquals(new ResourceLocation("falsity", "textures/entity/falsity/expressions/wide_grin.png"),
                FalsityLayeredTextures.expression(EmotionalState.SUSPICIOUS_TALKING, 0xFF0000));
        assertEquals(new ResourceLocation("falsity", "textures/entity/falsity/expressions/" + EmotionalState.IDLE.expressionTexture() + ".png"),
                FalsityLayeredTextures.expression(EmotionalState.IDLE, 0xFF0000));
    }
}
