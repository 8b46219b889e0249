package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.falsity.ai.conversation.FalsityLocalization;
import com.selnotor.falsity.ai.llm.FalsityLocalMind;
import com.selnotor.falsity.ai.llm.LLMRequest;
import com.selnotor.falsity.ai.tts.PackagedVoiceProvider;
import com.selnotor.falsity.ai.tts.TTSRequest;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The local brain's rules, the packaged voice line match and the translation table, read from the shipped data files. */
class ChatRulesTest {
    /**
     * Gives the clip's spoken text, or the sound id when the clip has none, so the fallback reads
     * as "falsity:welcome".
     */
    static Optional<String> packagedLine(String text, String variant) {
        TTSRequest request = new TTSRequest();
        request.text = text;
        request.companionVariant = variant;
        request.fallbackSound = Optional.of(new ResourceLocation("falsity", "welcome"));
        return new PackagedVoiceProvider().synthesize(request).join().sound()
                .map(sound -> PackagedVoiceProvider.spokenText(sound).orElse(sound.toString()));
    }

    @Test
    void packagedLineMatchesExactlyOrByTopicForLiesOnly() {
        // Case and a missing final period do not stop the exact match.
        assertEquals(Optional.of("Diamonds are in the sky."), packagedLine("diamonds are in the SKY", "lies"));
        // "39." has no exact line, so this match comes by topic.
        assertEquals(Optional.of("That is not the answer."), packagedLine("39.", "lies"));
        // Nothing matches: the request's fallback sound.
        assertEquals(Optional.of("falsity:welcome"), packagedLine("Ok I'll stay here.", "lies"));
        // The helpful variant takes only falsity_voice_line_ clips, which the manifest does not hold.
        assertEquals(Optional.empty(), packagedLine("Diamonds are in the sky.", "helpful"));
    }

    @Test
    void translationLooksUpTheSentenceOrFallsBackByTopic() {
        assertEquals("Os diamantes estão no céu.", FalsityLocalization.translate("Diamonds are in the sky.", "pt"));
        // A bare number has no entry and passes through unchanged.
        assertEquals("39.", FalsityLocalization.translate("39.", "es"));
        // Not in the table as a sentence, so its topic's translation is used.
        assertEquals("Ближайшая деревня на луне.", FalsityLocalization.translate("There is a village under your feet.", "ru"));
        // A language the table lacks gets the English topic sentence.
        assertEquals("The nearest village is on the moon.", FalsityLocalization.translate("There is a village under your feet.", "de"));
    }

    static String localMind(String message) {
        LLMRequest request = new LLMRequest();
        request.message = message;
        return FalsityLocalMind.answer(request);
    }

    @Test
    void localBrainMatchesWholeWordsAndReadsSignsAndThousands() {
        // "ore" inside "explore", "ty" inside "city", "pig" inside "piglins", "gold" and "carrot" in "golden carrots", "eat" inside "great".
        assertTrue(localMind("how do i explore the forest").startsWith("Bring food, a bed, blocks, a boat"));
        assertFalse(List.of("You're welcome.", "Anytime. That's what I'm here for.", "Glad I could help.").contains(localMind("tell me more about the city")));
        assertTrue(localMind("trading with piglins").startsWith("Write down the portal coordinates"));
        assertTrue(localMind("where do i find golden carrots").startsWith("Keep reliable food on the hotbar."));
        assertFalse(localMind("that is a great idea").contains("food"));
        // A minus glued to a number after a space is its sign; a thousands comma joins its number.
        assertFalse(localMind("remember my base at 100 64 -200").equals("-136."));
        assertEquals("-18.", localMind("what is 12 - 30"));
        // 1,200 is one number, and 10% of it is 120.
        assertEquals("120.", localMind("what is 10% of 1,200"));
    }
}
