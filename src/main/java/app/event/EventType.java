/*
 * Declares three enum constants, OPEN, MIDPOINT and EXIT_STORY, with no fields or behaviour.
 */
package app.event;

public enum EventType {
    OPEN,
    MIDPOINT,
    EXIT_STORY
}
