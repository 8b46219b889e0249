/*
 * Provider that never synthesizes speech and instead hands back each request's fallback sound.
 */
package com.selnotor.falsity.ai.tts;

import java.util.concurrent.CompletableFuture;

public class NullTTSProvider implements TTSProvider {
    @Override
    public String id() {
        return "null";
    }

    @Override
    public CompletableFuture<TTSResult> synthesize(TTSRequest request) {
        // Already completed, so callers never wait.
        return CompletableFuture.completedFuture(new TTSResult(request.fallbackSound));
    }
}
