/*
 * Sends a request to the external API service when the request enables the external brain and
 * names a provider other than local; otherwise the local service answers it. An external error, a
 * null response or blank text is logged, and the local service answers instead, so the caller
 * always gets one future back.
 */
package com.selnotor.falsity.ai.llm;

import com.selnotor.falsity.FalsityMod;

import java.util.concurrent.CompletableFuture;

public class ConfigurableLLMService implements LLMService {
    private final LLMService local = new AdvancedLocalLLMService();
    private final LLMService external = new ExternalApiLLMService();
    @Override public CompletableFuture<LLMResponse> generate(LLMRequest request) {
        if (request != null && request.externalBrainEnabled && !isLocal(request.llmProvider)) {
            // handle yields a future of a future, because the fallback branch must itself call
            // local.generate; thenCompose with identity flattens it back to a single future.
            return external.generate(request).handle((response, error) -> {
                        if (error == null && response != null && response.text != null
                                && !response.text.isBlank()) return CompletableFuture.completedFuture(response);
                        String provider = request.llmProvider == null || request.llmProvider.isBlank()
                                ? "external" : request.llmProvider;
                        FalsityMod.LOGGER.warn("LLM provider {} did not return a usable answer; using the local brain.", provider);
                        return local.generate(request);
                    })
                    .thenCompose(java.util.function.Function.identity());
        }
        return local.generate(request);
    }
    /**
     * A null provider, a blank one, or "local" in any letter case all count as local.
     */
    private boolean isLocal(String provider) {
        return provider == null || provider.isBlank() || "local".equalsIgnoreCase(provider);
    }
}
