/*
 * Client-side targets for the mod's network packets. Speech packets reach text-to-speech playback
 * only while the client's f_91073_ is set, a config packet opens the config screen built from it,
 * and a version prompt passes its variant to FalsityVersionSelectionScreen.queue, whose body is
 * empty.
 */
package com.selnotor.falsity.client;

import com.selnotor.falsity.client.voice.ClientTtsPlaybackManager;
import com.selnotor.falsity.network.FalsityConfigOpenPacket;
import com.selnotor.falsity.network.FalsitySpeechPacket;
import com.selnotor.falsity.network.FalsityVersionPromptPacket;

import net.minecraft.client.Minecraft;

public final class ClientPacketHandlers {
    private ClientPacketHandlers() {
    }

    /**
     * Empty body; it is queued from client setup.
     */
    public static void warmupVoice() {
	
    }

    public static void handleSpeech(FalsitySpeechPacket packet) {
	    Minecraft minecraft = Minecraft.m_91087_();
	    // Speech packets that arrive while f_91073_ is null are dropped, not queued.
	    if (minecraft.f_91073_ == null) {
	        return;
	    }
	    ClientTtsPlaybackManager.handleSpeech(packet);
	}

    public static void handleConfigOpen(FalsityConfigOpenPacket packet) {
        Minecraft.m_91087_().m_91152_(new FalsityConfigScreen(packet));
    }

    public static void handleVersionPrompt(FalsityVersionPromptPacket packet) {
        FalsityVersionSelectionScreen.queue(packet.currentVariant);
    }
}
