// Stand-in for the host class net.minecraft.commands.CommandSourceStack: only the members the mod uses, with plain working bodies.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final int permissionLevel;

    /** Host-internal: player is null for the console. */
    public CommandSourceStack(ServerPlayer player, ServerLevel level, MinecraftServer server, int permissionLevel) {
        this.player = player;
        this.level = level;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /** getLevel. */
    public ServerLevel m_81372_() {
        return level;
    }

    /** sendSuccess: feedback for the source. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored; when true the game also informs other operators.
        standin.Terminal.print("[command] " + message.get().getString());
    }

    /** Host-internal sendFailure. */
    public void sendFailure(Component message) {
        standin.Terminal.print("[command error] " + message.getString());
    }
}
