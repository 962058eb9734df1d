package app.support.banner;

import com.mivevex.android.support.model.Banner;

/**
 * Container object that allows modification of the Banner object by reference.
 */
public class BannerHolder {
    /**
     * Callers may replace this field, and everyone holding this same holder then sees the new
     * banner.
     */
    public Banner banner;

    public BannerHolder(Banner banner) {
        this.banner = banner;
    }
}
