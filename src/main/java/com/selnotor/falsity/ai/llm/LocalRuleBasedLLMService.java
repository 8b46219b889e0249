/*
 * Answers requests in the calling thread and wraps the result in an already-completed future.
 */
package com.selnotor.falsity.ai.llm;

import java.util.concurrent.CompletableFuture;

public class LocalRuleBasedLLMService implements LLMService {
    @Override
    public CompletableFuture<LLMResponse> generate(LLMRequest request) {
        // Callers never wait on this future, and shouldSpeak is always true.
        return CompletableFuture.completedFuture(new LLMResponse(FalsityLocalMind.answer(request), true));
    }
}
