/*
 * Registers the Falsity polymesh baked model factory with GeckoLib under the falsity namespace, at
 * most once per run.
 */
package com.selnotor.falsity.client;

import com.selnotor.falsity.FalsityMod;

import software.bernie.geckolib.loading.object.BakedModelFactory;

public final class FalsityPolyMeshClientBootstrap {
    private static boolean registered;

    private FalsityPolyMeshClientBootstrap() {
    }

    public static void registerFactory() {
        if (registered) return;
        // The flag is set before registering, so a later call is skipped even if registration
        // throws.
        registered = true;
        BakedModelFactory.register("falsity", new FalsityPolyMeshBakedModelFactory());
        FalsityMod.LOGGER.info("Registered Falsity polymesh model factory.");
    }
}
