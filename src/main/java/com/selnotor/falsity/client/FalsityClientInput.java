/*
 * Handles client ticks and the HUD overlay. Each tick is forwarded to voice input and version
 * selection, then used to charge a throw. While the throw key is held with a falsity ball in
 * either hand and no screen open, a charge counter grows by one per tick up to 60. On release, the
 * count is sent to the server as a FalsityThrowPacket. The two static fields carry this state from
 * tick to tick.
 */
package com.selnotor.falsity.client;

import com.selnotor.falsity.client.voice.VoiceInputManager;
import com.selnotor.falsity.network.FalsityThrowPacket;
import com.selnotor.falsity.network.ModNetwork;
import com.selnotor.falsity.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "falsity", value = Dist.CLIENT)
public final class FalsityClientInput {
    /**
     * Key state from the previous tick, used to detect the release edge.
     */
    private static boolean wasThrowKeyDown = false;
    /**
     * Ticks held so far, kept in the range 0 to 60.
     */
    private static int throwChargeTicks = 0;

    private FalsityClientInput() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        VoiceInputManager.clientTick(event);
        FalsityVersionSelectionScreen.clientTick(event);
        tickThrowInput(event);
    }

    @SubscribeEvent
    public static void onOverlayPost(RenderGuiOverlayEvent.Post event) {
        VoiceInputManager.renderOverlay(event);
    }

    

    private static void tickThrowInput(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases; counting only END adds one charge per
        // game tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        boolean holdingBall = minecraft.f_91074_ != null && (minecraft.f_91074_.m_21205_().m_150930_(ModItems.FALSITY_BALL.get())
                || minecraft.f_91074_.m_21206_().m_150930_(ModItems.FALSITY_BALL.get()));
        // Any open screen counts as the key being up, so opening one mid-charge sends the throw:
        // held 30 ticks, then inventory opened, gives a packet carrying 30.
        boolean throwKeyDown = minecraft.f_91080_ == null && holdingBall && FalsityClientModEvents.THROW_KEY.m_90857_();

        if (throwKeyDown) {
            // Holding the key for 80 ticks still sends 60.
            throwChargeTicks = Math.min(60, throwChargeTicks + 1);
        } else if (wasThrowKeyDown && throwChargeTicks > 0) {
            ModNetwork.CHANNEL.sendToServer(new FalsityThrowPacket(throwChargeTicks));
            throwChargeTicks = 0;
        } else if (!holdingBall) {
            throwChargeTicks = 0;
        }

        // Must run after the branches so the next tick compares against this tick's state.
        wasThrowKeyDown = throwKeyDown;
    }
}
