// Stand-in for the host class com.mojang.brigadier.exceptions.CommandSyntaxException: only the members the mod uses, with plain working bodies.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    /**
     * Brigadier builds this from an exception type and a Message; here the message is a plain
     * string.
     */
    public CommandSyntaxException(String rawMessage) {
        this(rawMessage, null, -1);
    }

    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message alone, e.g. "Unknown or incomplete command, see below for error". */
    public String getRawMessage() {
        return rawMessage;
    }

    /** The input up to the failing place, e.g. "falsity bogus<--[HERE]"; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int end = Math.min(input.length(), cursor);
        StringBuilder text = new StringBuilder();
        if (end > CONTEXT_AMOUNT) {
            text.append("...");
        }
        text.append(input, Math.max(0, end - CONTEXT_AMOUNT), end).append("<--[HERE]");
        return text.toString();
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }
}
