/*
 * Enumerates the anomaly's behavior stages; NONE comes first, with ordinal zero.
 */
package com.selnotor.falsity.behavior;

public enum AnomalyStage {
    NONE,
    DISTANT_SIGHTING,
    WINDOW_OBSERVATION,
    FATAL_HELLO,
    BONE_CRACK_WARNING,
    CHASE,
    JUMPSCARE_RECOVERY
}
