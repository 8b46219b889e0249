/*
 * Speech backends expose an id and synthesize requests asynchronously into results.
 */
package com.selnotor.falsity.ai.tts;

import java.util.concurrent.CompletableFuture;

public interface TTSProvider {
    String id();

    CompletableFuture<TTSResult> synthesize(TTSRequest request);
}
