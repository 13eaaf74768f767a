/*
 * Marks a static game test method and carries its structure template, batch name, timeout in ticks
 * and whether it is required.
 */
package dev.nexus.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String template() default "empty";

    String batch() default "defaultBatch";

    int timeoutTicks() default 100;

    boolean required() default true;
}
