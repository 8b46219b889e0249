/*
 * Declares five entity types through a deferred register, so each builder supplier runs only when
 * the entity registry fires. ModEventHandlers reads every RegistryObject here through get() to
 * attach attributes, so that must happen after these entries exist.
 */
package com.selnotor.falsity.registry;

import com.selnotor.falsity.entity.CardboardBoxEntity;
import com.selnotor.falsity.entity.FalsityAnomalyBreakerEntity;
import com.selnotor.falsity.entity.FalsityAnomalyEntity;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.entity.FalsityStalkerEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "falsity");

    /**
     * Each entry pairs a constructor reference with a MobCategory: the ball and the box use
     * CREATURE, and the other three use MONSTER. The register id is passed again as the argument
     * of the final builder call.
     */
    public static final RegistryObject<EntityType<FalsityBallEntity>> FALSITY_BALL = ENTITIES.register("falsity_ball", () ->
            EntityType.Builder.m_20704_(FalsityBallEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.70F, 0.70F)
                    .m_20702_(12)
                    .m_20717_(2)
                    .m_20712_("falsity_ball"));

    public static final RegistryObject<EntityType<FalsityAnomalyEntity>> FALSITY_ANOMALY = ENTITIES.register("falsity_anomaly", () ->
            EntityType.Builder.m_20704_(FalsityAnomalyEntity::new, MobCategory.MONSTER)
                    .m_20699_(5.4F, 16.2F)
                    .m_20702_(16)
                    .m_20717_(2)
                    .m_20712_("falsity_anomaly"));

    public static final RegistryObject<EntityType<FalsityAnomalyBreakerEntity>> FALSITY_ANOMALY_BREAKER = ENTITIES.register("falsity_anomaly_breaker", () ->
            EntityType.Builder.m_20704_(FalsityAnomalyBreakerEntity::new, MobCategory.MONSTER)
                    .m_20699_(5.7F, 17.4F)
                    .m_20702_(24)
                    .m_20717_(1)
                    .m_20712_("falsity_anomaly_breaker"));

    public static final RegistryObject<EntityType<FalsityStalkerEntity>> FALSITY_STALKER = ENTITIES.register("falsity_stalker", () ->
            EntityType.Builder.m_20704_(FalsityStalkerEntity::new, MobCategory.MONSTER)
                    .m_20699_(8.0F, 10.0F)
                    .m_20702_(32)
                    .m_20717_(1)
                    .m_20712_("falsity_stalker"));

    /**
     * CREATURE puts the box in the same category as the ball, not in the MONSTER group with the
     * other three.
     */
    public static final RegistryObject<EntityType<CardboardBoxEntity>> CARDBOARD_BOX = ENTITIES.register("cardboard_box", () ->
            EntityType.Builder.m_20704_(CardboardBoxEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.2F, 1.2F)
                    .m_20702_(16)
                    .m_20717_(1)
                    .m_20712_("cardboard_box"));

    /**
     * The private constructor keeps the class a static holder whose fields are the only thing
     * used.
     */
    private ModEntities() {}
}
