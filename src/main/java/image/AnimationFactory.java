package image;

import com.bumptech.glide.request.animation.GlideAnimation;

/**
 * An interface for building animations for loaded images.
 *
 * @param <R> The type of resource that will be loaded into the target.
 */
public interface AnimationFactory<R> {
    /**
     * Returns the animation for a loaded resource, given where it was loaded from.
     */
    GlideAnimation<R> createAnimation(boolean isFromMemoryCache, boolean isLoadedFromAlternateCacheKey);
}
