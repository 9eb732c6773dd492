// Stand-in for SpongePowered Mixin (host, not served): the annotations and callback types the mixins use; no Mixin runtime applies them.
package org.spongepowered.asm.mixin.injection.callback;

/** A callback for a method with a result: setting a return value cancels the method with that value. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        super(name, cancellable);
        this.returnValue = returnValue;
    }

    public R getReturnValue() { return returnValue; }

    public void setReturnValue(R value) {
        cancel();
        returnValue = value;
    }
}
