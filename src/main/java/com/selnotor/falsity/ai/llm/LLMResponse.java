/*
 * Immutable pair of reply text and a flag telling whether the reply should be spoken.
 */
package com.selnotor.falsity.ai.llm;

public class LLMResponse {
    public final String text;
    public final boolean shouldSpeak;

    public LLMResponse(String text, boolean shouldSpeak) {
        this.text = text;
        this.shouldSpeak = shouldSpeak;
    }
}
