package com.wellevex.djhaninglagudayak;

/**
 * Styleable attribute sets read by the app's custom views.
 */
final class StyleResources {

    static final class StyleableIds {
        // adjust, heightRatio, relativeTo, widthRatio: the indices 0 to 3 the view reads.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
