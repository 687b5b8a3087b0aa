package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.BaseMessage;

import java.util.ArrayList;
import java.util.List;

/** The problems found while parsing Java source, one line each. */
public final class CombinedJavaParsingMessage extends BaseMessage {
    /** How serious a problem is. */
    public enum Severity { ERROR, WARNING, INFO }

    private final List<String> problems = new ArrayList<>();

    /**
     * Returns this so calls chain; problems keep the order they were added in.
     */
    public CombinedJavaParsingMessage withProblem(Severity severity, String message) {
        problems.add(severity + ": " + message);
        return this;
    }

    @Override
    public String getText() {
        // With no problems, the text is the header line alone, with no trailing newline.
        return "Java parsing failed:" + (problems.isEmpty() ? "" : "\n" + String.join("\n", problems));
    }
}
