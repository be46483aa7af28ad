package com.cyvolor.ajah43;

/** The attribute sets the library views read, indexed as the views read them. */
final class ViewAttrs {
  static final class Styleable {
    /** 0 aspectMode, 1 heightRatio, 2 parentId, 3 widthRatio. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
