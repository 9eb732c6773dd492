// Stand-in for SpongePowered Mixin (host, not served): the annotations and callback types the mixins use; no Mixin runtime applies them.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    enum Shift { NONE, BEFORE, AFTER, BY }

    String value();
    String target() default "";
    Shift shift() default Shift.NONE;
    int ordinal() default -1;
    boolean remap() default true;
}
