/*
 * Builds one Forge config spec in a static initializer, defining six boolean toggles and one
 * bounded tick delay inside a "falsity" section, then freezes it into COMMON_SPEC. Other code
 * reads the public value handles, which return whatever the loaded config file holds for this
 * spec.
 */
package com.selnotor.falsity.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class FalsityConfig {
    /**
     * Assigned only after every entry is defined and the section is popped, so the built spec
     * contains all seven keys.
     */
    public static final ForgeConfigSpec COMMON_SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLE_TTS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_CLIENT_NARRATOR_FALLBACK;
    public static final ForgeConfigSpec.BooleanValue ENABLE_EXTREME_FATAL_EVENT;
    public static final ForgeConfigSpec.BooleanValue OWNER_ONLY_CAPTURE;
    public static final ForgeConfigSpec.BooleanValue RECOVER_FROM_CONTAINERS;
    public static final ForgeConfigSpec.BooleanValue ALLOW_CHASE_BLOCK_BREAKING;
    public static final ForgeConfigSpec.IntValue INITIAL_SPAWN_DELAY_TICKS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Every key below is nested under this section in the file, and the push must be matched
        // by the pop before build.
        builder.push("falsity");

        ENABLE_TTS = builder
                .comment("Enable Falsity voice hooks and spatial packaged voice ticks.")
                .define("enableTts", true);
        ENABLE_CLIENT_NARRATOR_FALLBACK = builder
                .comment("Legacy option. The built-in client narrator fallback is disabled for release builds.")
                .define("enableClientNarratorFallback", false);
        ENABLE_EXTREME_FATAL_EVENT = builder
                .comment("Allows the rare endgame fatal anomaly event after repeated warnings.")
                .define("enableExtremeFatalEvent", false);
        OWNER_ONLY_CAPTURE = builder
                .comment("Legacy option. Capture is multiplayer-safe and no longer blocks other players.")
                .define("ownerOnlyCapture", false);
        RECOVER_FROM_CONTAINERS = builder
                .comment("Periodically recovers protected Falsity Ball items found in containers, item frames, or item entities.")
                .define("recoverFromContainers", true);
        ALLOW_CHASE_BLOCK_BREAKING = builder
                .comment("Allows limited weak block breaking during chase.")
                .define("allowChaseBlockBreaking", true);
        // Accepts 0 to 72000 ticks (20 × 60 × 60, one hour at 20 ticks per second); the default 40
        // is two seconds.
        INITIAL_SPAWN_DELAY_TICKS = builder
                .comment("Delay after first player joins before Falsity appears off-camera.")
                .defineInRange("initialSpawnDelayTicks", 40, 0, 20 * 60 * 60);

        builder.pop();
        COMMON_SPEC = builder.build();
    }

    /**
     * Private constructor, so the class is used only through its static fields.
     */
    private FalsityConfig() {
    }
}
