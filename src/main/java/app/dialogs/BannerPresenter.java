/*
 * Interface to show a banner and attach a SupportController listener.
 */
package app.dialogs;

import com.mivevex.android.support.model.Banner;

import com.mivevex.android.support.SupportController;

public interface BannerPresenter {
    void show(Banner banner);
    void attach(SupportController listener);
}
