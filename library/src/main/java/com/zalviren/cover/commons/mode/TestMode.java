package com.zalviren.cover.commons.mode;

import com.zalviren.cover.commons.reflect.ClassReference;

/**
 * The class annotations a kind of test is written with. A test class carries one leading
 * annotation, which can take the place of a controllers or a classes annotation.
 */
public enum TestMode {
    /**
     * The only constant. These three annotations are the ones SpringTestRegistry maps from
     * SpringTestType, so a change to one set of names must also be made in the other.
     */
    DEFAULT(new ClassReference("org.springframework.boot.test.context", "SpringBootTest"),
            new ClassReference("org.springframework.boot.test.autoconfigure.web.servlet", "WebMvcTest"),
            new ClassReference("org.springframework.test.context", "ContextConfiguration"));

    private final ClassReference leading;
    private final ClassReference controllers;
    private final ClassReference classes;

    TestMode(ClassReference leading, ClassReference controllers, ClassReference classes) {
        this.leading = leading;
        this.controllers = controllers;
        this.classes = classes;
    }

    public ClassReference leadingAnnotation() {
        return leading;
    }

    /** The annotation whose {@code controllers} value lists controllers under test. */
    public ClassReference controllersAnnotation() {
        return controllers;
    }

    /** The annotation whose {@code classes} value lists the configuration classes. */
    public ClassReference classesAnnotation() {
        return classes;
    }
}
