// Stand-in for the host class net.minecraft.server.level.ServerPlayer: only the members the mod uses, with plain working bodies.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import standin.Terminal;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    private BlockPos respawnPosition;
    private String language = "en_us";
    private int permissionLevel = standin.Host.PERMISSION_LEVEL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public BlockPos m_8961_() {
        return respawnPosition;
    }

    public void setRespawnPosition(BlockPos pos) {
        this.respawnPosition = pos;
    }

    /** hasPermissions: the player's operator level (the single-player owner has cheats on). */
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    /** Host-internal: the operator level, as the server's op list would give it. */
    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public void m_213846_(Component message) {
        Terminal.print("[system] " + message.getString());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        Terminal.print((actionBar ? "[actionbar] " : "[system] ") + message.getString());
    }

    // What the player sees of a hit and of an effect: the health bar and the effect icon.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (hurt) {
            Terminal.print(String.format(java.util.Locale.ROOT, "[hurt] %s -%.1f, health %.1f", m_7755_().getString(), amount, m_21223_()));
        }
        return hurt;
    }

    @Override
    public boolean m_7292_(net.minecraft.world.effect.MobEffectInstance effect) {
        Terminal.print("[effect] " + m_7755_().getString() + " " + effect);
        return super.m_7292_(effect);
    }

    @Override
    protected void onDeath(DamageSource source) {
        Entity killer = source.m_7639_();
        String name = m_7755_().getString();
        Terminal.print("[system] " + (killer != null && killer != this
                ? name + " was slain by " + killer.m_7755_().getString()
                : name + " died"));
    }
}
