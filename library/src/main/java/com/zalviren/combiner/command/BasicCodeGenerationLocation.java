package com.zalviren.combiner.command;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Enumeration providing a list of default places where code can be placed
 * within a test class.
 */
@JsonTypeName("BasicCodeGenerationLocation")
public enum BasicCodeGenerationLocation implements CodeGenerationLocation {
    /**
     * Placed inside the code of a test method.
     */
    @JsonProperty("test_method") TEST_METHOD,
    /**
     * Placed above the class declaration of a class.
     */
    @JsonProperty("class_annotation") CLASS_ANNOTATION,
    /**
     * Placed anywhere inside a class declaration.
     */
    @JsonProperty("class") CLASS,
    /**
     * To be merged with the set of import statements at the top of the test file.
     */
    @JsonProperty("import") IMPORT,
    /**
     * To be merged with the set of static import statements at the top of the test file.
     */
    @JsonProperty("static_import") STATIC_IMPORT,
    /**
     * To be used as a superclass of the test class.
     */
    @JsonProperty("superclass") SUPERCLASS,
    /**
     * To be added as a field of the test class.
     */
    @JsonProperty("field") FIELD;
}
