/*
 * Starts a Host in its own game directory and checks that the mod's registries hold its two items,
 * its five entity types with attributes, four sounds and the creative tab. It then checks that a
 * network packet reaches the server and that three commands work. Command results are judged only
 * by Terminal lines. The host is stopped in finally so a failed assertion still shuts it down.
 */
package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.falsity.config.FalsityConfig;
import com.selnotor.falsity.item.FalsityBallItem;
import com.selnotor.falsity.item.FlashlightItem;
import com.selnotor.falsity.network.FalsityVersionSelectPacket;
import com.selnotor.falsity.network.ModNetwork;
import com.selnotor.falsity.registry.ModCreativeTabs;
import com.selnotor.falsity.registry.ModEntities;
import com.selnotor.falsity.world.FalsityPersistenceManager;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.ModLoading;
import standin.Terminal;

/** Job 1: the start loads the mod as Forge would. */
class LoadTest {
    @TempDir
    static Path gameDir;

    @Test
    void startRegistersEverythingAndAnswersStatus() {
        Host host = Host.start(gameDir);
        try {
            assertInstanceOf(FalsityBallItem.class, ForgeRegistries.ITEMS.getValue(new ResourceLocation("falsity", "falsity_ball")));
            assertInstanceOf(FlashlightItem.class, ForgeRegistries.ITEMS.getValue(new ResourceLocation("falsity", "flashlight")));
            for (String id : List.of("falsity_ball", "falsity_anomaly", "falsity_anomaly_breaker", "falsity_stalker", "cardboard_box")) {
                var type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("falsity", id));
                assertNotNull(type, id);
                // Each entity type must also have an entry in ModLoading.ATTRIBUTES, not just a
                // registry entry.
                assertNotNull(ModLoading.ATTRIBUTES.get(type), id + " attributes");
            }
            for (String id : List.of("welcome", "new_intro", "falsity_open_box", "voice_line_001")) {
                assertNotNull(ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("falsity", id)), id);
            }
            assertNotNull(ModCreativeTabs.FALSITY.get());
            // The registry object and the lookup by id must give the same entity type.
            assertEquals(ModEntities.CARDBOARD_BOX.get(), ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("falsity", "cardboard_box")));
            assertTrue(FalsityConfig.INITIAL_SPAWN_DELAY_TICKS.get() > 0);

            // The channel carries a client message to the server, which applies it.
            ModNetwork.CHANNEL.sendToServer(new FalsityVersionSelectPacket("helpful", "Buddy"));
            // One tick lets the server apply the packet before the state is read.
            host.tick(1);
            assertEquals("helpful", FalsityPersistenceManager.get(host.level()).companionVariant);

            // The three commands are run before a single tick. Their log lines must show the
            // status, no unknown command and the opened config screen.
            host.handle("/falsity status");
            host.handle("/connectfalsity spanish");
            host.handle("/falsityconfig");
            host.tick(1);
            List<String> lines = Terminal.lines();
            assertTrue(lines.stream().anyMatch(l -> l.contains("Falsity status: day=")), String.join("\n", lines));
            assertTrue(lines.stream().noneMatch(l -> l.contains("Unknown or incomplete command")), String.join("\n", lines));
            assertTrue(lines.stream().anyMatch(l -> l.contains("[screen] opened FalsityConfigScreen")), String.join("\n", lines));
        } finally {
            host.stop();
        }
    }
}
