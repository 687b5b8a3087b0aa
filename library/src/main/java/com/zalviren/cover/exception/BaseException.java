package com.zalviren.cover.exception;

import com.zalviren.cover.message.BaseMessage;

/** A failure that carries a message for the user. */
public class BaseException extends RuntimeException {
    public BaseException(BaseMessage message) {
        // Only the message text is kept, not the message object.
        super(message.getText());
    }
}
