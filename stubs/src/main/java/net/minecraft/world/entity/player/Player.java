// Stand-in for the host class net.minecraft.world.entity.player.Player: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * A player entity that keeps its own inventory, menus and game mode. The game mode is a plain
 * string, and only "creative" and "spectator" change how the player behaves.
 */
public abstract class Player extends net.minecraft.world.entity.LivingEntity {
    static {
        DefaultAttributes.SUPPLIERS.put(EntityType.PLAYER, new AttributeSupplier.Builder()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.1D)
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22265_());
    }

    private final Inventory inventory = new Inventory(this);
    private final GameProfile gameProfile;
    public final AbstractContainerMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    private String gameMode = "survival";

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.setUUID(gameProfile.getId());
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    public void setGameMode(String gameMode) {
        this.gameMode = gameMode;
    }

    public String getGameMode() {
        return gameMode;
    }

    public boolean m_7500_() {
        return "creative".equals(gameMode);
    }

    public boolean m_5833_() {
        return "spectator".equals(gameMode);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike Minecraft, creative and spectator players refuse all damage here, including
        // damage that bypasses invulnerability, such as the void.
        if (m_7500_() || m_5833_()) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public ItemStack m_21205_() {
        return inventory.getSelected();
    }

    @Override
    public ItemStack m_21206_() {
        return inventory.f_35976_.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            if (inventory.f_35977_ >= 0 && inventory.f_35977_ < 9) {
                inventory.f_35974_.set(inventory.f_35977_, stack);
            }
        } else {
            inventory.f_35976_.set(0, stack);
        }
        inventory.m_6596_();
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    @Override
    protected List<ItemStack> collectDrops() {
        // Every slot is dropped, whatever the keepInventory rule says, whereas Minecraft honors
        // that rule.
        List<ItemStack> stacks = new ArrayList<>();
        for (List<ItemStack> list : List.of(inventory.f_35974_, inventory.f_35975_, inventory.f_35976_)) {
            stacks.addAll(list);
        }
        inventory.clearContent();
        return stacks;
    }

    // A dead player stays until the player list respawns it.
    @Override
    protected void onDeath(DamageSource source) {
    }

    // Right-click on an entity: EntityInteractSpecific first (a cancel gives its result), then
    // the entity's own interaction.
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        // Unlike Forge, no EntityInteract event is posted, and a passed interaction never falls
        // back to using the held item on the entity.
        Vec3 local = new Vec3(0.0D, entity.m_20206_() * 0.5D, 0.0D);
        PlayerInteractEvent.EntityInteractSpecific event = new PlayerInteractEvent.EntityInteractSpecific(this, hand, entity, local);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        return entity.interact(this, hand);
    }

    // Q: throws one item (or the whole stack) of the selected slot; ItemTossEvent may cancel it.
    public ItemEntity drop(boolean wholeStack) {
        ItemStack held = inventory.getSelected();
        if (held.m_41619_()) {
            return null;
        }
        ItemStack thrown = held.m_41777_();
        int count = wholeStack ? held.m_41613_() : 1;
        thrown.m_41764_(count);
        held.m_41774_(count);
        if (held.m_41619_()) {
            inventory.f_35974_.set(inventory.f_35977_, ItemStack.f_41583_);
        }
        inventory.m_6596_();
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), thrown);
        item.m_20256_(m_20154_().m_82490_(0.3D));
        item.setPickUpDelay(40);
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, this))) {
            return null;
        }
        m_9236_().m_7967_(item);
        return item;
    }
}
