// Stand-in for the host class net.minecraft.commands.Commands: only the members the mod uses, with plain working bodies.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands {
    /** literal. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** Host-internal: runs a command line ("/" optional) for the source; failures go to the source, giving 0. */
    public static int run(CommandDispatcher<CommandSourceStack> dispatcher, String line, CommandSourceStack source) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.m_237113_(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                // As the game shows it: up to 10 characters before the error, the rest of the line, then the marker.
                int at = Math.min(e.getInput().length(), e.getCursor());
                String before = (at > 10 ? "..." : "") + e.getInput().substring(Math.max(0, at - 10), at);
                source.sendFailure(Component.m_237113_(before + e.getInput().substring(at) + "<--[HERE]"));
            }
            return 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.sendFailure(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }
}
