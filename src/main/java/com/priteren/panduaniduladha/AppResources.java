package com.priteren.panduaniduladha;

/**
 * Resources that the app's views reach by a fixed name.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class Styleable {
        /**
         * Indices: 0 dimensionToMatch, 1 heightRatio, 2 parentId, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
