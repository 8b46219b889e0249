/*
 * Asynchronous contract where each request yields a future that completes with a response.
 */
package com.selnotor.falsity.ai.llm;

import java.util.concurrent.CompletableFuture;

public interface LLMService {
    CompletableFuture<LLMResponse> generate(LLMRequest request);
}
