package com.datastax.bdp.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the plugins that must be set up, and enabled, before the annotated one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DsePlugin {
    Class<? extends AbstractPlugin>[] dependsOn() default {};
}
