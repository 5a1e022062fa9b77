package com.valdania.b2c.ui.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Tints the overscroll edge and glow of scrolling views. The framework's EdgeEffect loads the
 * drawables "overscroll_edge" and "overscroll_glow" from the context's resources; the wrapper
 * hands out resources that return those two drawables tinted with the given colour. Where the
 * platform has no such drawables, the resources are passed through unchanged.
 */
public class EdgeEffectOverride {

    public static Context createContextWrapper(Context base, int color) {
        return new EdgeEffectContext(base, color);
    }

    private static class EdgeEffectContext extends ContextWrapper {
        private final int mColor;
        private Resources mResources;

        EdgeEffectContext(Context base, int color) {
            super(base);
            mColor = color;
        }

        @Override
        public Resources getResources() {
            if (mResources == null) {
                Resources base = super.getResources();
                Resources system = Resources.getSystem();
                int edgeId = system.getIdentifier("overscroll_edge", "drawable", "android");
                int glowId = system.getIdentifier("overscroll_glow", "drawable", "android");
                mResources = base;
                if (edgeId != 0 || glowId != 0) {
                    try {
                        mResources = new EdgeEffectResources(base, edgeId, glowId, mColor);
                    } catch (RuntimeException e) {
                        // The plain resources keep the activity working, only untinted.
                        e.printStackTrace();
                    }
                }
            }
            return mResources;
        }
    }

    /**
     * Resources over the same assets and configuration as the wrapped ones.
     */
    private static class EdgeEffectResources extends Resources {
        private final int mEdgeId;
        private final int mGlowId;
        private final int mColor;

        @SuppressWarnings("deprecation")
        EdgeEffectResources(Resources base, int edgeId, int glowId, int color) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
            mEdgeId = edgeId;
            mGlowId = glowId;
            mColor = color;
        }

        @SuppressWarnings("deprecation")
        @Override
        public Drawable getDrawable(int id) throws NotFoundException {
            return tint(id, super.getDrawable(id));
        }

        @Override
        public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
            return tint(id, super.getDrawable(id, theme));
        }

        private Drawable tint(int id, Drawable drawable) {
            if (drawable != null && id != 0 && (id == mEdgeId || id == mGlowId)) {
                // Mutated so the tint stays off the drawable shared through the resource cache.
                drawable = drawable.mutate();
                drawable.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
            }
            return drawable;
        }
    }
}
