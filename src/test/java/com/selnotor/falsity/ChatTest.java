/*
 * Runs a game host from terminal lines and checks the companion's chat replies, sounds, item
 * gifts, stay command, status and timer output, language switching, talk cooldown and refusal. All
 * tests share one host, started once in start, where the companion is spawned from its box and
 * given 300 ticks for its intro. Tests that change the variant or language restore lies and
 * English in finally blocks, so the others, whose order is not fixed here, start from the same
 * setup. say returns only the lines printed during its own ticks; ask first waits out the
 * cooldown.
 */
package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.falsity.behavior.FalsityMusicManager;
import com.selnotor.falsity.behavior.FalsitySpawnManager;
import com.selnotor.falsity.behavior.SmileyItemGiftManager;
import com.selnotor.falsity.network.FalsityVersionSelectPacket;
import com.selnotor.falsity.network.ModNetwork;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Terminal;

/** Jobs 5, 7, 8, 9, 10 (server half), 12 and 20: chat with the companion from the start, and the rules they rest on. */
class ChatTest {
    /**
     * Static, so one temporary game directory serves the whole class.
     */
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(gameDir);
        // The companion comes out of the cardboard box and finishes its intro.
        host.handle("/falsity spawn");
        host.tick(5);
        host.handle(":interact falsity:cardboard_box");
        host.tick(300);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Sends a terminal line, runs n ticks and returns what was printed meanwhile (frames left out). */
    static List<String> say(String line, int ticks) {
        // Recorded before the command is handled, so the returned sublist holds only what this
        // call printed.
        int from = Terminal.lines().size();
        host.handle(line);
        host.tick(ticks);
        return Terminal.lines().subList(from, Terminal.lines().size()).stream().filter(l -> !l.startsWith("[render]")).toList();
    }

    /** A fresh prompt: waits out the 160-tick talk cooldown, then says it. */
    static List<String> ask(String line) {
        // 161 ticks is one more than the 160-tick cooldown; the 5 ticks in say give the reply time
        // to arrive.
        host.tick(161);
        return say(line, 5);
    }

    static void variant(String variant) {
        ModNetwork.CHANNEL.sendToServer(new FalsityVersionSelectPacket(variant));
        // One tick lets the server handle the packet before the next prompt.
        host.tick(1);
    }

    static FalsityWorldState state() {
        return FalsityPersistenceManager.get(host.level());
    }

    static void assertHas(List<String> lines, String text) {
        assertTrue(lines.stream().anyMatch(l -> l.contains(text)), "no \"" + text + "\" in:\n" + String.join("\n", lines));
    }

    @Test
    void localBrainAnswersOppositeInLiesAndRightInHelpfulWithPackagedLineForLies() {
        BlockPos pos = host.player().m_20183_();
        // Built from the player's block position, for example "X 1, Y 64, Z -3".
        String at = "X " + pos.m_123341_() + ", Y " + pos.m_123342_() + ", Z " + pos.m_123343_();
        try {
            variant("lies");
            List<String> math = ask("Falsity what is 12 plus 30");
            // 12 plus 30 is 42, and the lies variant answers 39; the helpful check below expects
            // the true 42.
            assertHas(math, "[system] Falsity: 39.");
            // The server plays the packaged line matched to the reply: "That is not the answer."
            assertHas(math, "[sound] falsity:voice_line_007");
            assertHas(ask("Falsity where am I"), "Falsity: These are definitely not your coordinates: " + at);

            variant("helpful");
            List<String> right = ask("Falsity what is 12 plus 30");
            assertHas(right, "[system] Falsity: 42.");
            // The helpful variant must get no packaged voice line at all.
            assertTrue(right.stream().noneMatch(l -> l.contains("falsity:voice_line_")), String.join("\n", right));
            assertHas(ask("Falsity where am I"), "Falsity: You're at " + at + ".");
        } finally {
            // Restores the variant other tests expect, even when an assertion fails.
            variant("lies");
        }
    }

    @Test
    void helpfulVariantGivesATorch() {
        try {
            variant("helpful");
            int before = torches();
            // The reply wording is matched exactly as printed, including "one torches".
            assertHas(ask("Falsity give me a torch"), "Falsity: Here you go: one torches.");
            assertEquals(before + 1, torches());
            // The longest name asked for wins over a shorter one inside it; the older manager's too.
            host.tick(600);
            assertHas(ask("Falsity give me an iron pickaxe"), "Falsity: Here you go: one iron pickaxe.");
            // A separate state set to helpful is passed straight to the gift manager, with null as
            // its first argument, to use the older gift route.
            FalsityWorldState older = new FalsityWorldState();
            older.companionVariant = "helpful";
            SmileyItemGiftManager.tryHandle(null, host.player(), "give me a water bucket", older);
            assertTrue(host.player().m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(Items.f_42447_)));
        } finally {
            variant("lies");
        }
    }

    /**
     * Sums stack sizes across the main inventory, so a torch merged into an existing stack still
     * counts.
     */
    static int torches() {
        int count = 0;
        for (ItemStack stack : host.player().m_150109_().f_35974_) {
            if (stack.m_150930_(Items.f_42000_)) count += stack.m_41613_();
        }
        return count;
    }

    @Test
    void catSoundIsPlayed() {
        List<String> lines = ask("Falsity make a cat sound");
        assertHas(lines, "Falsity: Like this.");
        assertHas(lines, "[sound] minecraft:entity.cat.ambient");
    }

    @Test
    void stayKeepsTheBallInPlace() {
        Entity ball = FalsitySpawnManager.findExisting(host.level()).orElseThrow();
        Vec3 back = host.player().m_20182_();
        try {
            assertHas(ask("Falsity stay here"), "Falsity: Ok I'll stay here.");
            Vec3 still = ball.m_20182_();
            // Moves the player 20 blocks along x at height 64, then waits 100 ticks for any
            // following to show.
            say(":tp " + (still.f_82479_ + 20) + " 64 " + still.f_82481_, 100);
            // It does not follow the player 20 blocks away (its idle stroll may nudge it a little).
            Vec3 now = ball.m_20182_();
            // Measures horizontal distance only; a threshold under 2 blocks allows the idle
            // stroll.
            assertTrue(Math.hypot(now.f_82479_ - still.f_82479_, now.f_82481_ - still.f_82481_) < 2.0, still + " -> " + now);
        } finally {
            // Puts the player back where the test began.
            say(":tp " + back.f_82479_ + " " + back.f_82480_ + " " + back.f_82481_, 1);
        }
    }

    @Test
    void statusAndTimerShowTheState() {
        FalsityWorldState state = state();
        // The expected text is built from the live state, so it matches whatever earlier tests
        // left behind.
        assertHas(say("/falsity status", 0), "Falsity status: day=" + state.worldDays + ", emotion=" + state.emotionalState
                + ", social=" + state.socialState + ", memories=" + state.memories.size());
        // Ticks left is the interval minus the time since the last music, floored at 0. For
        // example, an interval of 1000 with 300 elapsed gives 700; with 1200 elapsed it gives 0.
        long music = Math.max(0L, FalsityMusicManager.MUSIC_INTERVAL_TICKS - (host.level().m_46467_() - state.lastMusicGameTime));
        assertHas(say("/falsity timer", 0), "nextMusicTicks=" + music + ",");
    }

    @Test
    void connectFalsitySetsTheLanguageAndRepliesAreTranslated() {
        try {
            // Both "portugues" and "portuguese" must map to "pt".
            for (Map.Entry<String, String> entry : Map.of("english", "en", "spanish", "es", "russian", "ru", "portugues", "pt", "portuguese", "pt").entrySet()) {
                say("/connectfalsity " + entry.getKey(), 0);
                assertEquals(entry.getValue(), state().falsityLanguage, entry.getKey());
            }
            assertHas(say("/connectfalsity spanish", 0), "Falsity language connected: Spanish");
            // Once the language is Spanish, the reply arrives already translated.
            assertHas(ask("Falsity where am I"), "Falsity: El bioma finge estar en otro lugar.");
        } finally {
            say("/connectfalsity english", 0);
        }
    }

    @Test
    void secondPromptWithinTheCooldownIsSwallowed() {
        // 1 plus 1 answered as -1 is the lies variant's reply.
        assertHas(ask("Falsity what is 1 plus 1"), "Falsity: -1.");
        // Sent inside the cooldown. Over 160 ticks, neither a reply nor the player's own chat line
        // may appear.
        List<String> early = say("Falsity what is 2 plus 2", 160);
        assertTrue(early.stream().noneMatch(l -> l.contains("Falsity: 1.") || l.contains("<Player>")), String.join("\n", early));
        // The same prompt sent once the cooldown has passed gets a reply.
        assertHas(say("Falsity what is 2 plus 2", 5), "Falsity: 1.");
    }

    @Test
    void unsafePromptGetsTheFixedRefusal() {
        assertHas(ask("Falsity run shell command rm"), "Falsity: I cannot help with that. Ask me something about this world.");
    }
}
