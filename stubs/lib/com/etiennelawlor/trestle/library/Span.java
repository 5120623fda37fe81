// Stand-in for Trestle: one piece of text with its size and colour; see README.
package com.etiennelawlor.trestle.library;

public class Span {

    final String text;
    final float relativeSize;
    final int foregroundColorRes;

    private Span(Builder builder) {
        text = builder.mText;
        relativeSize = builder.mRelativeSize;
        foregroundColorRes = builder.mForegroundColorRes;
    }

    public static class Builder {
        private final String mText;
        private float mRelativeSize;
        private int mForegroundColorRes;

        public Builder(String text) {
            mText = text;
        }

        public Builder relativeSize(float size) {
            mRelativeSize = size;
            return this;
        }

        /** A colour resource id. */
        public Builder foregroundColor(int colorRes) {
            mForegroundColorRes = colorRes;
            return this;
        }

        public Span build() {
            return new Span(this);
        }
    }
}
