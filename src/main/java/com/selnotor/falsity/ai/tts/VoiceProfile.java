/*
 * Holds the settings for one spoken voice as public, mutable fields, with defaults for a curious,
 * friendly voice. The static presets each build a fresh instance from those defaults and override
 * only the mood-related fields, while gender, age, stability, accent and the interrupt flag keep
 * their defaults. warning() layers on top of suspicious() rather than on the defaults. copy()
 * gives callers an independent instance that they can change without altering the one it came
 * from.
 */
package com.selnotor.falsity.ai.tts;

public class VoiceProfile
{
	public String gender = "Male";
	public String age = "Young Adult";
	public String tone = "Friendly";
	public String emotion = "Curious";
	public String pitch = "Medium";
	/**
	 * Relative pitch factor where 1.00 is the baseline; the presets range from 0.90 for warning to
	 * 1.02 for playful.
	 */
	public float pitchMultiplier = 1.00F;
	public double speed = 1.00D;
	/**
	 * Defaults to 0, and every preset sets it back to 0.
	 */
	public int sapiRate = 0;
	/**
	 * None of the presets or copy() changes this value, so every profile built here keeps true.
	 */
	public boolean interruptCurrentSpeech = true;
	public String stability = "High";
	public String expressiveness = "Medium";
	public String accent = "Neutral American English";
	public String style = "Falsity sample-matched young male voice. Soft, curious, slightly artificial, medium pitch, friendly, and carrying a lonely contradiction under the words.";
	public String deliveryDirective = "sample-matched, soft, clear, young male, slightly artificial, curious, friendly, broken-voice, opposite-speech";

	/**
	 * Each call returns a new object, so changing the result never affects other callers or later
	 * calls.
	 */
	public static VoiceProfile suspicious()
	{
		VoiceProfile profile = new VoiceProfile();
		profile.tone = "Cautious";
		profile.emotion = "Cautious";
		profile.pitch = "Lower";
		profile.pitchMultiplier = 0.92F;
		profile.speed = 1.00D;
		profile.sapiRate = 0;
		profile.expressiveness = "Low Medium";
		profile.style = "Suspicious sample-matched Falsity voice. Lower, careful, observant, still friendly underneath, as if the curse is forcing the wrong words out.";
		profile.deliveryDirective = "sample-matched suspicious, quiet, observant, lower male, analytical, cursed-opposite-warning";
		return profile;
	}

	/**
	 * Starts from suspicious() rather than the defaults, so tone stays "Cautious" and
	 * expressiveness stays "Low Medium" while emotion, pitch, multiplier, style and directive are
	 * replaced.
	 */
	public static VoiceProfile warning()
	{
		VoiceProfile profile = suspicious();
		profile.emotion = "Warning";
		profile.pitch = "Low";
		profile.pitchMultiplier = 0.90F;
		profile.speed = 1.00D;
		profile.sapiRate = 0;
		profile.style = "Warning voice based on the bundled reference. Young male voice trying to protect the player while the sentence comes out backwards.";
		profile.deliveryDirective = "sample-matched warning, low, careful, restrained, protective-through-opposites";
		return profile;
	}

	public static VoiceProfile bored()
	{
		VoiceProfile profile = new VoiceProfile();
		profile.tone = "Dry";
		profile.emotion = "Bored";
		profile.pitch = "Medium";
		profile.pitchMultiplier = 0.96F;
		profile.speed = 1.00D;
		profile.sapiRate = 0;
		profile.expressiveness = "Low";
		profile.style = "Bored sample-matched Falsity voice. Minimal effort, dry, short, still young male and artificial, hiding worry behind flat words.";
		profile.deliveryDirective = "sample-matched bored, flat, brief, tired, cursed-voice, withheld-concern";
		return profile;
	}

	public static VoiceProfile playful()
	{
		VoiceProfile profile = new VoiceProfile();
		profile.tone = "Playful";
		profile.emotion = "Happy Excited";
		profile.pitch = "Medium High";
		profile.pitchMultiplier = 1.02F;
		profile.speed = 1.00D;
		profile.sapiRate = 0;
		profile.expressiveness = "High";
		profile.style = "Happy sample-matched male Falsity voice. Brighter, friendly, curious, and excited, but still unable to say exactly what he means.";
		profile.deliveryDirective = "sample-matched happy, excited, quick start, bright, soft, slightly artificial, friendly-opposite-speech";
		return profile;
	}

	/**
	 * Alias that returns exactly what playful() builds.
	 */
	public static VoiceProfile happyExcited()
	{
		return playful();
	}

	/**
	 * Copies all 14 fields one by one, so any field added to the class must also be added here or
	 * the copy will silently fall back to the default; the String values are shared, which is
	 * harmless because Strings are immutable.
	 */
	public VoiceProfile copy()
	{
		VoiceProfile profile = new VoiceProfile();
		profile.gender = gender;
		profile.age = age;
		profile.tone = tone;
		profile.emotion = emotion;
		profile.pitch = pitch;
		profile.pitchMultiplier = pitchMultiplier;
		profile.speed = speed;
		profile.sapiRate = sapiRate;
		profile.interruptCurrentSpeech = interruptCurrentSpeech;
		profile.stability = stability;
		profile.expressiveness = expressiveness;
		profile.accent = accent;
		profile.style = style;
		profile.deliveryDirective = deliveryDirective;
		return profile;
	}
}
