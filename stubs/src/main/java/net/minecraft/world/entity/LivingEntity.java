// Stand-in for the host class net.minecraft.world.entity.LivingEntity: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

/**
 * Unlike the game, damage here skips armor and absorption and fires no attack, hurt or death
 * event.
 */
public abstract class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public boolean f_20911_;
    public int swingTime;

    private final Map<Attribute, Double> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    private boolean dead;
    private ItemStack mainHandItem = ItemStack.f_41583_;
    private ItemStack offhandItem = ItemStack.f_41583_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.get(type);
        if (supplier != null) {
            attributes.putAll(supplier.values());
        } else {
            attributes.put(Attributes.f_22276_, Attributes.f_22276_.getDefaultValue());
            attributes.put(Attributes.f_22279_, Attributes.f_22279_.getDefaultValue());
        }
        this.health = getMaxHealth();
    }

    public double m_21133_(Attribute attribute) {
        Double value = attributes.get(attribute);
        if (value == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return value;
    }

    public boolean hasAttribute(Attribute attribute) {
        return attributes.containsKey(attribute);
    }

    public float getMaxHealth() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public boolean isDead() {
        return dead || health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !isRemoved() && health > 0.0F;
    }

    // Damage lowers health; while the hurt cooldown is above 10 ticks further damage is refused.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || isDead() || isRemoved()) {
            return false;
        }
        // Refuses every hit during the cooldown, whereas the game still applies the part of the
        // damage that exceeds the previous hit.
        if (f_19802_ > 10) {
            return false;
        }
        f_19802_ = 20;
        m_21153_(health - amount);
        if (health <= 0.0F) {
            die(source);
        }
        return true;
    }

    // Death: the drops are offered to LivingDropsEvent, what remains is added to the level.
    public void die(DamageSource source) {
        if (dead) {
            return;
        }
        dead = true;
        health = 0.0F;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : collectDrops()) {
            if (!stack.m_41619_()) {
                drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack));
            }
        }
        Collection<ItemEntity> captured = new ArrayList<>(drops);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, captured))) {
            for (ItemEntity item : captured) {
                m_9236_().m_7967_(item);
            }
        }
        onDeath(source);
    }

    protected List<ItemStack> collectDrops() {
        List<ItemStack> stacks = new ArrayList<>();
        // Both hand items always drop, where the game uses loot tables and, for mobs, drop
        // chances.
        stacks.add(mainHandItem);
        stacks.add(offhandItem);
        mainHandItem = ItemStack.f_41583_;
        offhandItem = ItemStack.f_41583_;
        return stacks;
    }

    protected void onDeath(DamageSource source) {
        // Removes the entity at once, where the game keeps it for a 20-tick death animation first.
        m_146870_();
    }

    public boolean m_7292_(MobEffectInstance effect) {
        // Replaces any instance of the same effect, where the game merges the two through the
        // existing instance.
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHandItem = stack;
        } else {
            offhandItem = stack;
        }
    }

    public ItemStack m_21205_() {
        return mainHandItem;
    }

    public ItemStack m_21206_() {
        return offhandItem;
    }

    public void m_6674_(InteractionHand hand) {
        f_20911_ = true;
        swingTime = 0;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    @Override
    public void m_8119_() {
        baseTick();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        tickEffects();
        if (f_20911_ && ++swingTime >= 6) {
            f_20911_ = false;
            swingTime = 0;
        }
        aiStep();
    }

    private void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tick()) {
                it.remove();
            }
        }
    }

    protected void aiStep() {
        m_7023_(Vec3.f_82478_);
    }

    // Gravity and drag on the delta movement, then the move itself (no collision but the floor).
    public void m_7023_(Vec3 travelVector) {
        // Ignores travelVector, so movement input has no effect, unlike the game's travel.
        Vec3 motion = m_20184_();
        m_6478_(MoverType.SELF, motion);
        double my = motion.f_82480_;
        if (!isNoGravity() && !f_19794_) {
            my -= 0.08D;
        }
        if (m_20096_() && my < 0.0D) {
            my = 0.0D;
        }
        double friction = m_20096_() ? 0.546D : 0.91D;
        m_20334_(motion.f_82479_ * friction, my * 0.98D, motion.f_82481_ * friction);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Saves health only; effects and attributes are not stored, unlike the game.
        tag.m_128347_("Health", health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) {
            m_21153_((float) tag.m_128459_("Health"));
        }
    }
}
