/*
 * Declares two client key bindings, a voice key defaulting to Y and a throw key defaulting to G,
 * both in one Falsity controls category. It hands them to Forge when the key-mapping registration
 * event fires on the mod bus, and other client code can poll the public fields.
 */
package com.selnotor.falsity.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "falsity", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FalsityClientModEvents {
    /**
     * IN_GAME limits conflict checks to other in-game bindings; GLFW_KEY_Y is only the default,
     * which players can rebind.
     */
    public static final KeyMapping VOICE_KEY = new KeyMapping(
            "key.falsity.voice",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Y,
            "key.categories.falsity"
    );

    public static final KeyMapping THROW_KEY = new KeyMapping(
            "key.falsity.throw",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.falsity"
    );

    private FalsityClientModEvents() {
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(VOICE_KEY);
        event.register(THROW_KEY);
    }
}
