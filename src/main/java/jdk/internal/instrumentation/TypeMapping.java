/*
 * Names one pair of dotted class names, so that references to from in an instrumentor's copied
 * code point to to in the target instead.
 */
package jdk.internal.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a stand-in type of an instrumentor onto the real type when its methods are copied.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TypeMapping {
    String from();

    String to();
}
