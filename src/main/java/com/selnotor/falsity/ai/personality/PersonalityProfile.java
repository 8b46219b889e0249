/*
 * Holds the companion's ten personality traits; every change method ends with clamp, which keeps
 * each trait within 0..100. The defaults start trusting and curious, with low suspicion and
 * aggressiveness.
 */
package com.selnotor.falsity.ai.personality;

public class PersonalityProfile {
    public int trust = 72;
    public int curiosity = 78;
    public int attachment = 55;
    public int honesty = 76;
    public int aggressiveness = 4;
    public int empathy = 80;
    public int patience = 68;
    public int suspicion = 6;
    public int confidence = 45;
    public int independence = 25;

    public void clamp(){ trust=clamp(trust); curiosity=clamp(curiosity); attachment=clamp(attachment); honesty=clamp(honesty); aggressiveness=clamp(aggressiveness); empathy=clamp(empathy); patience=clamp(patience); suspicion=clamp(suspicion); confidence=clamp(confidence); independence=clamp(independence); }
    /**
     * The drift is keyed on the day number, and each call adds it again: +1 curiosity from day 2,
     * +1 independence from day 4, +1 suspicion from day 8, and -1 patience from day 12.
     */
    public void driftForDay(int day){ curiosity += day>=2?1:0; independence += day>=4?1:0; suspicion += day>=8?1:0; patience -= day>=12?1:0; clamp(); }
    /**
     * A message ending in "?" raises curiosity by 2 instead of 1.
     */
    public void applyConversation(String text){ trust++; attachment++; curiosity += text.endsWith("?")?2:1; suspicion--; clamp(); }
    public void applyIgnoredTime(){ attachment--; patience--; independence++; clamp(); }
    /**
     * From the defaults, four attacks bring trust from 72 to 0. Aggressiveness needs nine attacks,
     * going from 4 to 76, to reach the hostile threshold of 75.
     */
    public void applyAttack(){ trust -= 18; empathy -= 4; suspicion += 22; aggressiveness += 8; independence += 4; clamp(); }
    private static int clamp(int v){ return Math.max(0, Math.min(100,v)); }
}
