/*
 * Holds one exchange of a conversation: the player's id, name and message, the response text, its
 * language, and when it happened as a game time and day number. All fields are public and mutable,
 * with empty strings and "en" as defaults.
 */
package com.selnotor.falsity.ai.conversation;

public class ConversationTurn {
    public String playerId = "";
    public String playerName = "";
    public String playerMessage = "";
    public String falsityResponse = "";
    public String language = "en";
    public long gameTime;
    public int day;

    public ConversationTurn() {
    }

    public ConversationTurn(
            String playerId,
            String playerName,
            String playerMessage,
            String falsityResponse,
            String language,
            long gameTime,
            int day
    ) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.playerMessage = playerMessage;
        this.falsityResponse = falsityResponse;
        this.language = language;
        this.gameTime = gameTime;
        this.day = day;
    }
}
