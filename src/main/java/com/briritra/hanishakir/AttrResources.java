package com.briritra.hanishakir;

/**
 * Attribute sets of the app's own views.
 */
final class AttrResources {

    private AttrResources() {
    }

    static final class Styleable {
        /** aspectMode, heightRatio, targetViewId, widthRatio, in that order. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
