package com.zalviren.combiner.command;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A code generation command specifying content and its location,
 * enabling test support code generation.
 */
public final class CodeGenerationCommand {
    /** The location into which the code should be inserted. */
    @JsonProperty("location")
    public final CodeGenerationLocation location;
    /** The code to add. */
    @JsonProperty("content")
    public final String content;

    @JsonCreator
    CodeGenerationCommand(
        @JsonProperty("location") final CodeGenerationLocation location,
        @JsonProperty("content") final String content) {
        // Both fields are stored as given; neither is checked for null, so a command read from
        // JSON without "location" or "content" keeps null there.
        this.location = location;
        this.content = content;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Uses instanceof rather than getClass, which is sound here only because the class is
        // final and cannot be subclassed.
        if (!(o instanceof CodeGenerationCommand)) return false;
        final CodeGenerationCommand that = (CodeGenerationCommand) o;
        // Equality covers location and content together, so two commands with the same text for
        // different locations stay distinct, e.g. in a set.
        return Objects.equals(location, that.location) && Objects.equals(
            content,
            that.content);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal commands always hash alike.
        return Objects.hash(location, content);
    }

    @Override
    public String toString() {
        return "CodeGenerationCommand{" +
               "location=" + location +
               ", content='" + content + '\'' +
               '}';
    }

    /**
     * Smart constructor for defining a command to be placed in the class segment of
     * a test file.
     * @param content the content to insert into the class segment
     * @return a command specifying that `content` should be placed in the class
     * segment
     */
    public static CodeGenerationCommand classCommand(String content) {
        // Each factory fixes one basic location; content goes in unaltered, so any syntax it needs
        // (a semicolon, an "@") must already be in the string.
        return new CodeGenerationCommand(BasicCodeGenerationLocation.CLASS, content);
    }

    /**
     * Smart constructor for defining a command to be placed in the import list
     * of a test file.
     * @param content the content to insert into the import list
     * @return a command specifying that `content` should be placed in the import list
     */
    public static CodeGenerationCommand importCommand(String content) {
        return new CodeGenerationCommand(BasicCodeGenerationLocation.IMPORT, content);
    }

    /**
     * Smart constructor for defining a command to be placed in static list
     * of a test file.
     * @param content the content to insert into the static import list
     * @return a command specifying that `content` should be placed in the static import list
     */
    public static CodeGenerationCommand staticImportCommand(String content) {
        return new CodeGenerationCommand(BasicCodeGenerationLocation.STATIC_IMPORT, content);
    }

    /**
     * Smart constructor for defining a command to be placed in the class annotation
     * of a test file.
     * @param content the content to insert as a class annotation
     * @return a command specifying that `content` should be placed in the class
     * annotation
     */
    public static CodeGenerationCommand classAnnotationCommand(String content) {
        return new CodeGenerationCommand(BasicCodeGenerationLocation.CLASS_ANNOTATION, content);
    }

    /**
     * Smart constructor for defining a command to be placed as the superclass
     * of a particular test file.
     * @param content the content to insert as a superclass specification
     * @return a command specifying that `content` is a superclass of the test class
     */
    public static CodeGenerationCommand superclassCommand(String content) {
        // A superclass command carries only the type to extend, not an "extends" keyword, going by
        // its documentation.
        return new CodeGenerationCommand(BasicCodeGenerationLocation.SUPERCLASS,
            content);
    }


    /**
     * Smart constructor for defining a command to be placed as a field
     * of a particular test file.
     * @param content the content to insert as a field
     * @return a command specifying that `content` is a field which should be
     * added to an existing test file
     */
    public static CodeGenerationCommand fieldCommand(String content) {
        return new CodeGenerationCommand(BasicCodeGenerationLocation.FIELD, content);
    }

    /**
     * Smart constructor for defining a command to be placed as a statement inside a test method.
     * @param content the content to insert as a statement
     * @return a command specifying that `content` is a statement which should be placed
     * in a test method body.
     */
    public static CodeGenerationCommand testMethodCommand(String content) {
        // The content is one statement for a test method body rather than a whole method
        // declaration.
        return new CodeGenerationCommand(BasicCodeGenerationLocation.TEST_METHOD,
            content);
    }
}
