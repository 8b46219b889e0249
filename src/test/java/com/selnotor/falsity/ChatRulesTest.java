package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selnotor.falsity.ai.conversation.FalsityLocalization;
import com.selnotor.falsity.ai.tts.PackagedVoiceProvider;
import com.selnotor.falsity.ai.tts.TTSRequest;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The packaged voice line match and the translation table, read from the shipped data files. */
class ChatRulesTest {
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
        assertEquals(Optional.of("Diamonds are in the sky."), packagedLine("diamonds are in the SKY", "lies"));
        assertEquals(Optional.of("That is not the answer."), packagedLine("39.", "lies"));
        // Nothing matches: the request's fallback sound.
        assertEquals(Optional.of("falsity:welcome"), packagedLine("Ok I'll stay here.", "lies"));
        // The helpful variant takes only falsity_voice_line_ clips, which the manifest does not hold.
        assertEquals(Optional.empty(), packagedLine("Diamonds are in the sky.", "helpful"));
    }

    @Test
    void translationLooksUpTheSentenceOrFallsBackByTopic() {
        assertEquals("Os diamantes estão no céu.", FalsityLocalization.translate("Diamonds are in the sky.", "pt"));
        assertEquals("39.", FalsityLocalization.translate("39.", "es"));
        assertEquals("Ближайшая деревня на луне.", FalsityLocalization.translate("There is a village under your feet.", "ru"));
        // A language the table lacks gets the English topic sentence.
        assertEquals("The nearest village is on the moon.", FalsityLocalization.translate("There is a village under your feet.", "de"));
    }
}
