// Stand-in for JEI's JeiPlugin annotation: only what nexus_systems uses.
package mezz.jei.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a JEI plugin class; JEI's host finds it by this annotation and constructs it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JeiPlugin {
}
