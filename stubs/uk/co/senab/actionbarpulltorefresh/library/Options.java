/*
 * Stand-in for the actionbarpulltorefresh library (not served): how far to pull, and the header
 * shown while pulling.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public final class Options {
    final float scrollDistance;
    final int headerLayout;
    final DefaultHeaderTransformer headerTransformer;

    private Options(Builder builder) {
        scrollDistance = builder.scrollDistance;
        headerLayout = builder.headerLayout;
        headerTransformer = builder.headerTransformer;
    }

    public static Builder create() {
        return new Builder();
    }

    public static final class Builder {
        private float scrollDistance = 0.5f;
        /**
         * The library falls back to its own header layout and transformer; here these stay 0 and
         * null unless set, and the layout's setup then fails.
         */
        private int headerLayout;
        private DefaultHeaderTransformer headerTransformer;

        private Builder() { }

        /** The share of the layout's height to pull down before a release refreshes. */
        public Builder scrollDistance(float scrollDistance) {
            this.scrollDistance = scrollDistance;
            return this;
        }

        public Builder headerLayout(int headerLayout) {
            this.headerLayout = headerLayout;
            return this;
        }

        public Builder headerTransformer(DefaultHeaderTransformer headerTransformer) {
            this.headerTransformer = headerTransformer;
            return this;
        }

        public Options build() {
            return new Options(this);
        }
    }
}
