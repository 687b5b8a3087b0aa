package com.zalviren.cover.message;

/** A message for the user. */
public abstract class BaseMessage {
    /** The message as text. */
    public abstract String getText();

    @Override
    public String toString() {
        // Lets a message be concatenated or logged directly as its text.
        return getText();
    }
}
