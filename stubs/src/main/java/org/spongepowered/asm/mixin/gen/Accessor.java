// Stand-in for SpongePowered Mixin (host, not served): the annotations and callback types the mixins use; no Mixin runtime applies them.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Accessor {
    String value() default "";
    boolean remap() default true;
}
