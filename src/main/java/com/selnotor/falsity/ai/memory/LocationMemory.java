/*
 * Mutable record of a remembered place with whole-number coordinates, visit count and the game
 * time of the last visit.
 */
package com.selnotor.falsity.ai.memory;

public class LocationMemory {
	public String id = "";
	public String name = "";
	public String type = "unknown";
	public String emotion = "neutral";
	public String dimension = "";
	public int x;
	public int y;
	public int z;
	public int visits = 0;
	public long lastVisitGameTime = 0L;
}
