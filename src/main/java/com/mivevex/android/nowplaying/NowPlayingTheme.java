/*
 * Derives a color theme for the now-playing panel from the current track's artwork and publishes
 * it to observers. The singleton registers with PlayerStateNotifier in its constructor. On
 * TRACK_CHANGED or QUEUE_CHANGED, updateTheme loads the artwork, extracts its colors
 * asynchronously and sends a ThemeEvent through its WeakObservable. lastArtId skips reloads for
 * unchanged art and drops stale results. Theme turns ImageColors results into ARGB ints and a
 * ColorStateList for link text.
 */
package com.mivevex.android.nowplaying;

import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import app.image.ImageColors;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.util.Observable;
import java.util.Observer;

public class NowPlayingTheme implements Observer {

    // Instance

    public static final NowPlayingTheme instance = new NowPlayingTheme();
    public static final BCLog log = BCLog.DATA_LOG;

    public static NowPlayingTheme getInstance() {
        return instance;
    }

    public final WeakObservable observable;
    public Theme currentTheme;
    /**
     * Art ID of the latest theme request, or 0 after a reset to the default theme.
     */
    public long lastArtId;

    public NowPlayingTheme() {
        observable = new WeakObservable("NowPlayingTheme.observable");
        PlayerStateNotifier.getInstance().getObservable().addObserver(this);
    }

    public Theme getCurrentTheme() {
        return this.currentTheme;
    }

    public WeakObservable getObservable() {
        return this.observable;
    }

    // Observer

    public void updateTheme() {
        TrackInfo track = PlayerController.getInstance().getCurrentTrack();
        // A track without art, or no track while a queue exists, keeps the previous theme.
        if (track == null || track.getArtID() == null) {
            // reset to the default theme only when there is no queue
            if (PlayerController.getInstance().getQueue() == null) {
                this.currentTheme = new Theme();
                this.lastArtId = 0;
                this.observable.notifyObservers(new NowPlayingTheme.ThemeEvent(this.currentTheme));
            }
        } else {
            Long artId = track.getArtID();
            log.debug("NowPlayingTheme", "Updating theme. Art ID:", artId, "Last Art ID:", lastArtId);
            // Consecutive tracks that share artwork trigger no reload.
            if (artId != lastArtId) {
                lastArtId = artId;

                Artwork.load(artId).addSuccessListener(bitmap -> ImageColors.extractAsyncDefault(bitmap, colors -> {
                    // Drops results for art that is no longer current. If art 10 is requested and
                    // then 11, colors for 10 arriving after the switch are discarded.
                    if (artId != lastArtId) {
                        return;
                    }
                    log.debug("NowPlayingTheme", "Notifying observers. Art ID:", artId);
                    this.currentTheme = new Theme(colors);
                    this.observable.notifyObservers(new NowPlayingTheme.ThemeEvent(this.currentTheme));
                }));
            }
        }
    }

    @Override
    public void update(Observable o, Object data) {
        if (data instanceof PlayerStateNotifier.NotificationType) {
            PlayerStateNotifier.NotificationType notificationType = (PlayerStateNotifier.NotificationType) data;
            // Other notification types leave the theme unchanged.
            if (notificationType == PlayerStateNotifier.NotificationType.TRACK_CHANGED
                    || notificationType == PlayerStateNotifier.NotificationType.QUEUE_CHANGED) {
                updateTheme();
            }
        }
    }

    // Event

    public static class ThemeEvent {
        public Theme theme;

        public ThemeEvent(Theme theme) {
            this.theme = theme;
        }

        public Theme getTheme() {
            return this.theme;
        }

        @Override
        public String toString() {
            return "NowPlayingThemeEvent{theme = " + this.theme + "}";
        }
    }

    // Theme

    public static class Theme {

        public int backgroundColor;

        public int primaryTextColor;

        public int pressedColor;

        public Theme(ImageColors.Result colors) {
            backgroundColor = toArgb(colors.getBackgroundColor());
            primaryTextColor = toArgb(colors.getPrimaryTextColor());
            pressedColor = toArgb(colors.getHighlightColor());
        }

        /**
         * Default theme, taken from ImageColors.defaultResult and used when there is no track art
         * and no queue.
         */
        public Theme() {
            ImageColors.Result colors = ImageColors.defaultResult();
            backgroundColor = toArgb(colors.getBackgroundColor());
            primaryTextColor = toArgb(colors.getPrimaryTextColor());
            pressedColor = toArgb(colors.getHighlightColor());
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public ColorStateList getTextColors() {
            // ColorStateList picks the first matching state set, so the order decides the color:
            // disabled uses bcTextLight, enabled and pressed uses pressedColor, and any other
            // enabled state uses the primary text color.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, // pressed
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}  // enabled
            };

            int[] colors = new int[]{
                    ContextCompat.getColor(TellaTo.getInstance(), R.color.bcTextLight),
                    getPressedColor(),
                    getPrimaryTextColor()
            };

            return new ColorStateList(states, colors);
        }

        public int getPressedColor() {
            return pressedColor;
        }

        public int getPrimaryTextColor() {
            return primaryTextColor;
        }

        public final int toArgb(ImageColors.BCSColor color) {
            // Each channel is scaled by 255 and floored, so 0.5 becomes 127. Alpha is always fully
            // opaque.
            int red = (int) Math.floor(255.0 * color.getRed());
            int blue = (int) Math.floor(255.0 * color.getBlue());
            int green = (int) Math.floor(255.0 * color.getGreen());
            int alpha = 255;
            return Color.argb(alpha, red, green, blue);
        }

        @Override
        public String toString() {
            return "Theme{backgroundColor = " + this.backgroundColor
                    + ", primaryTextColor = " + this.primaryTextColor + "}";
        }
    }
}
