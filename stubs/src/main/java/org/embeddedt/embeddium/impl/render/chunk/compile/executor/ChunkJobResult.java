// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.render.chunk.compile.executor;

public class ChunkJobResult<T> {
    public static class Success<T> extends ChunkJobResult<T> {
        private final T output;

        public Success(T output) {
            this.output = output;
        }

        public T output() { return output; }
    }
}
