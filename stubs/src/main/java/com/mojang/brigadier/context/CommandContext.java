// Stand-in for the host class com.mojang.brigadier.context.CommandContext: only the members the mod uses, with plain working bodies.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;

    /**
     * Brigadier's context also carries the parsed arguments and input; this one holds only the
     * source.
     */
    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
