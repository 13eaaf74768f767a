package dev.nexus.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method run with the test level when the named batch's environment is set up.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeforeBatch {
    /**
     * Must equal GameTest.batch() exactly; the method takes one ServerLevel argument.
     */
    String batch();
}
