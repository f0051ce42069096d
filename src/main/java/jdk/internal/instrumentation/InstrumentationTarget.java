/*
 * Gives the dotted or slash-separated name of the JDK class whose loading triggers copying of the
 * annotated instrumentor's methods into it.
 */
package jdk.internal.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the class that an instrumentor's methods are copied into.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InstrumentationTarget {
    String value();
}
