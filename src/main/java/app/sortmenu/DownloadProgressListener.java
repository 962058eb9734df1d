package app.sortmenu;

/**
 * Told by a download badge when the alpha of its progress changes, so the item around it can fade
 * its content to match.
 */
public interface DownloadProgressListener {
    void onAlphaChanged(float alpha);
}
