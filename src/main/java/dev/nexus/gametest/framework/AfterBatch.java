package dev.nexus.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method run with the test level when the named batch's environment is torn down.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterBatch {
    /**
     * Must equal the tests' batch name exactly; the lookup is case-sensitive.
     */
    String batch();
}
