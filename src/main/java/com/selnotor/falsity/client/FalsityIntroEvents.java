/*
 * Swaps the first title screen of the game session for the intro screen, which wraps that title
 * screen. A static flag that is not saved anywhere keeps this to once per launch.
 */
package com.selnotor.falsity.client;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "falsity", value = Dist.CLIENT)
public final class FalsityIntroEvents {
    private static boolean playedIntro = false;

    private FalsityIntroEvents() {
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (playedIntro) {
            return;
        }
        if (event.getNewScreen() instanceof TitleScreen) {
            // Set before the swap, so when the intro later switches to the wrapped title screen,
            // that opening passes straight through instead of starting the intro again.
            playedIntro = true;
            event.setNewScreen(new FalsityIntroScreen(event.getNewScreen()));
        }
    }
}
