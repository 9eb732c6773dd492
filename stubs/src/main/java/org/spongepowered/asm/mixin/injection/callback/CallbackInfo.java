// Stand-in for SpongePowered Mixin (host, not served): the annotations and callback types the mixins use; no Mixin runtime applies them.
package org.spongepowered.asm.mixin.injection.callback;

/** What an injected handler gets: it may cancel the target method when the injection is cancellable. */
public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public String getId() { return name; }
    public boolean isCancellable() { return cancellable; }
    public boolean isCancelled() { return cancelled; }

    public void cancel() {
        if (!cancellable) {
            throw new IllegalStateException("The injection on " + name + " is not cancellable");
        }
        cancelled = true;
    }
}
