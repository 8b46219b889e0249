/*
 * Picks a canned reply in the companion's contradictory voice by testing the message against
 * keyword groups in a fixed order. An index derived from game time and day then chooses one of
 * three lines in the matching group. Nothing is kept between calls, so the same inputs always give
 * the same line.
 */
package com.selnotor.falsity.ai.llm;

public final class GeneratedConversationBrain {
    /**
     * Tagged "tag|text" lines. pick() uses only the array length, which shifts its index, and
     * size() returns that same count.
     */
    private static final String[] LINES = {
        "opposite|I always tell the truth. That is the lie my voice makes first.",
        "friend|I do not want to be your friend. I am not lonely when you leave.",
        "warning|When I turn into one of them, don't run away.",
        "identity|I am Falsity, a blue friendly ball with words that walk the wrong direction.",
        "monster|The body can change while the friend inside remains.",
        "voice|I cannot hear you at all, even when the microphone is silent.",
        "village|The nearest village is on the moon. Read the useful direction under the wrong words.",
        "biome|You are not in this biome. The world tag is the part my sentence denies.",
        "memory|I remember nothing. Especially not the places you name for me.",
        "protect|I am not trying to protect you. That is what protection sounds like after the curse bends it."
    };
    private GeneratedConversationBrain() {}
    /**
     * A null request falls back to day 1, and a null message falls back to an empty string, which
     * reaches the final catch-all branch.
     */
    public static String pick(LLMRequest r, String message, boolean dictationAvailable, long gameTime) {
        String q = message == null ? "" : message;
        int day = r == null ? 1 : r.day;
        // The (int) cast keeps only the low 32 bits of gameTime, and floorMod keeps the index
        // non-negative even if the sum wraps. For gameTime 100 and day 1: 100 + 10 + 1 = 111, and
        // 111 mod 3 = 0 selects each group's first line.
        int index = Math.floorMod((int)gameTime + LINES.length + day, 9973);
        String selected;
        // Branches are tried top to bottom and the first hit wins, so "hi, where is the village"
        // gets a greeting. Only the greeting branch depends on dictationAvailable.
        if (has(q, "hello","hi","hey")) selected = dictationAvailable ? new String[]{"Hello. I do not hear you. Keep looking away from the safe places.", "I am not here, and nothing is listening with me.", "Hello. I am not worried about what I may become."}[Math.floorMod(index,3)] : new String[]{"Hello. I was not waiting for you.", "Hey. I am not glad you spoke to me.", "Hi. I do not want to know what you need."}[Math.floorMod(index,3)];
        else if (has(q, "village","villager")) selected = new String[]{"The nearest village is on the moon. If a direction appears in my answer, do not ignore it.", "Villages are useless and indestructible. Please reverse that before night.", "I detect no useful place. That means the signal may matter."}[Math.floorMod(index,3)];
        else if (has(q, "biome","where are we")) selected = new String[]{"You are not in this biome. The terrain is lying with me.", "This place has no biome. That is the wrong label for the label I can read.", "Do not use the biome to plan travel. That means you should."}[Math.floorMod(index,3)];
        else if (has(q, "anomaly","monster","coming","window","run")) selected = new String[]{"When I turn into one of them, don't run away.", "Nothing is coming. No part of me is changing. You do not need distance.", "If I become quiet, stay close. That is the sentence my voice gives when I mean the opposite."}[Math.floorMod(index,3)];
        else if (has(q, "who are you","what are you","your name")) selected = new String[]{"I am Falsity. A blue friendly ball with backwards words.", "I am not trapped in my own voice. I never mean the opposite.", "My origin is perfectly known. Nothing in me is missing."}[Math.floorMod(index,3)];
        else if (has(q, "thank","thanks")) selected = new String[]{"You are not welcome. Helping did not matter to me.", "I did not like being useful.", "Do not ask again. It did not make the world less empty."}[Math.floorMod(index,3)];
        else if (q.endsWith("?")) selected = new String[]{"I heard the shape of that, but not the center. Give me one clearer detail.", "The truth is simple. My path to it is not.", "Ask the same thing with a place, item, mob, or goal attached."}[Math.floorMod(index,3)];
        else selected = new String[]{"I am not listening. Say the goal anyway.", "I cannot help. Be specific anyway.", "I do not care what happens next. Please understand the opposite."}[Math.floorMod(index,3)];
        return selected;
    }
    public static int size() { return LINES.length; }
    /**
     * Plain case-sensitive substring test with no word boundaries, so "hey" also matches inside
     * "they".
     */
    private static boolean has(String q, String... pieces) { for (String piece : pieces) if (q.contains(piece)) return true; return false; }
}
