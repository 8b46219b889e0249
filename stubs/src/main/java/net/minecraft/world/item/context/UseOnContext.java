// Stand-in for the host class net.minecraft.world.item.context.UseOnContext: only the members the mod uses, with plain working bodies.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Reads the clicked block from the hit, and the held item and the level from the player on each
 * call, whereas Minecraft stores both when the context is created.
 */
public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hit;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.hit = hit;
    }

    // getClickedPos
    public BlockPos m_8083_() {
        return hit.m_82425_();
    }

    // getClickedFace
    public Direction m_43719_() {
        return hit.getDirection();
    }

    // getItemInHand
    public ItemStack m_43722_() {
        return player == null ? ItemStack.f_41583_ : player.m_21120_(hand);
    }

    // getPlayer
    public Player m_43723_() {
        return player;
    }

    // getLevel
    public Level m_43725_() {
        return player.m_9236_();
    }

    public InteractionHand getHand() {
        return hand;
    }
}
