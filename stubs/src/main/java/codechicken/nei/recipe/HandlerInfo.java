// Stand-in for NotEnoughItems (host, not served): how a recipe handler's page is laid out.
package codechicken.nei.recipe;

public class HandlerInfo {
    public final int height;
    public final int maxRecipesPerPage;

    HandlerInfo(int height, int maxRecipesPerPage) {
        this.height = height;
        this.maxRecipesPerPage = maxRecipesPerPage;
    }

    public static class Builder {
        private int height = 65;
        private int maxRecipesPerPage = 2;

        public Builder setHeight(int height) { this.height = height; return this; }

        public Builder setMaxRecipesPerPage(int count) { maxRecipesPerPage = count; return this; }

        public HandlerInfo build() { return new HandlerInfo(height, maxRecipesPerPage); }
    }
}
