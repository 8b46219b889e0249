/*
 * Mutable record of one observation with fractional coordinates, game time, day and an importance
 * score.
 */
package com.selnotor.falsity.ai.memory;

import java.util.UUID;

public class ObservationRecord {
	/**
	 * Each new instance, from either constructor, gets a fresh random UUID string.
	 */
	public String id = UUID.randomUUID().toString();
	public String description = "";
	public String type = "world";
	public String dimension = "";
	public double x;
	public double y;
	public double z;
	public long gameTime;
	public int day;
	public int importance = 30;
	public ObservationRecord() {}
	public ObservationRecord(String description, String type, long gameTime, int day) { this.description = description; this.type = type; this.gameTime = gameTime; this.day = day; }
}
