/*
 * Answers each request offline and immediately. The text comes from FalsityLocalMind.answer on
 * either outcome of the companion-variant check, and it is wrapped in an already-completed future.
 */
package com.selnotor.falsity.ai.llm;

import com.selnotor.falsity.world.CompanionIdentity;

import java.util.concurrent.CompletableFuture;

/**
 * Offline service that answers every request with the local mind.
 */
public class AdvancedLocalLLMService implements LLMService {
    @Override public CompletableFuture<LLMResponse> generate(LLMRequest r) {
        String text = r != null && CompanionIdentity.isHelpfulAssistant(r.companionVariant)
                ? FalsityLocalMind.answer(r) : FalsityLocalMind.answer(r);
        return CompletableFuture.completedFuture(new LLMResponse(text, true));
    }
}
