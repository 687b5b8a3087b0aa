package com.zalviren.cover.events;

/**
 * Something that happened during a run, handed to listeners.
 */
public interface Event {
}
