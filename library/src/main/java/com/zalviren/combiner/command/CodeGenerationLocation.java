package com.zalviren.combiner.command;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Type representing locations where code can be placed within a test source file. These differ
 * not only by lexical position but by their semantic meaning (e.g. code can be placed inside or
 * outside a test method but statements can only exist inside of the test method).
 *
 * In JSON the serialization of the basic code generation locations would be:
 *
 * ```json
 * {
 *     "BasicCodeGenerationLocation": "import"
 * }
 * ```
 */
@JsonSubTypes(
    @JsonSubTypes.Type(
        value = BasicCodeGenerationLocation.class
)
)
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    defaultImpl = BasicCodeGenerationLocation.class,
    include = JsonTypeInfo.As.WRAPPER_OBJECT
)
public interface CodeGenerationLocation {
}
