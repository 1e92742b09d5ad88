/*
 * Immutable set of placement options for a banner: the parent view id, the child index to insert
 * at, top and bottom offsets, and a list of classes it is limited to. Values are collected on the
 * nested Builder and taken over field by field in the private constructor, so build is the only
 * way to get an instance.
 */
package io.emma.android.model;

import java.util.ArrayList;
import java.util.List;

public class EMMABannerParams {

    private final int indexIntoParent;

    private final List<Class<?>> limitedTo;

    private final int offsetBottom;

    private final int offsetTop;

    private final int parentViewId;

    private EMMABannerParams(final Builder builder) {
        parentViewId = builder.parentViewId;
        indexIntoParent = builder.indexIntoParent;
        offsetTop = builder.offsetTop;
        offsetBottom = builder.offsetBottom;
        limitedTo = builder.limitedTo;
    }

    public int getIndexIntoParent() {
        return indexIntoParent;
    }

    public List<Class<?>> getLimitedTo() {
        return limitedTo;
    }

    public int getOffsetBottom() {
        return offsetBottom;
    }

    public int getOffsetTop() {
        return offsetTop;
    }

    public int getParentViewId() {
        return parentViewId;
    }

    /**
     * Options that are never set keep their defaults: index 0, an empty class list, and -1 for
     * both offsets and the parent view id.
     */
    public static class Builder {

        private int indexIntoParent = 0;

        private List<Class<?>> limitedTo = new ArrayList<>();

        private int offsetBottom = -1;

        private int offsetTop = -1;

        private int parentViewId = -1;

        /**
         * Each call creates a new instance from the builder's current values.
         */
        public EMMABannerParams build() {
            return new EMMABannerParams(this);
        }

        public Builder setIndexIntoParent(final int indexIntoParent) {
            this.indexIntoParent = indexIntoParent;
            return this;
        }

        /**
         * Stores the list reference as given, and a null replaces the default empty list.
         */
        public Builder setLimitedTo(final List<Class<?>> limitedTo) {
            this.limitedTo = limitedTo;
            return this;
        }

        public Builder setOffsetBottom(final int offsetBottom) {
            this.offsetBottom = offsetBottom;
            return this;
        }

        public Builder setOffsetTop(final int offsetTop) {
            this.offsetTop = offsetTop;
            return this;
        }

        public Builder setParentViewId(final int parentViewId) {
            this.parentViewId = parentViewId;
            return this;
        }
    }
}
