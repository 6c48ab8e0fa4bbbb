package com.sun.tck.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation specifies that package is tested by tests
 * in the class. It is optional to specify child classes
 * under the package name and child test members under
 * the child classes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TestedAPI {
    String[] testedPackage();
    String[] testedClass() default {""};
    String[] testedMember() default {""};
}
