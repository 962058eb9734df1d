/*
 * Builds spannable texts for the playback queue: a "queue from" line whose trailing name is a
 * bold, non-underlined link, optionally followed by a chevron icon, and hint texts for restarting
 * or creating a queue that mix a link with inline icons. Taps are passed to the three listener
 * interfaces at the end, which callers implement. Each queue link covers the last
 * queueName.length() characters of the formatted message. The hint spans use fixed character
 * offsets into literal strings, so editing those strings means recounting the offsets.
 */
package app.support2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.player.data.TrackInfo;

import java.util.HashMap;
import java.util.Map;

import app.search4.DrawableSpan;

public class QueueSpans {
    /**
     * Uses a fixed queue name rather than track data; tapping it calls onRadioSelected.
     */
    public static SpannableString createRadioSpan(Context context, final RadioClickListener radioClickListener) {
        String queueName = "Acme Streaming";
        String invertMessage = String.format(context.getString(R.string.queue_from_talrevia_name), queueName);
        SpannableString queueSpan = new SpannableString(invertMessage);
        // The link covers the last queueName.length() characters, which is the name only when the
        // format string ends with the name.
        queueSpan.setSpan(new ClickableSpan() {
            // Keeps the link color but drops the underline and draws fake bold instead.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }

            @Override
            public void onClick(View widget) {
                radioClickListener.onRadioSelected();
            }
        }, invertMessage.length() - queueName.length(), invertMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return queueSpan;
    }
    /**
     * Returns null when there is no track or no name to show; a null queueName falls back to the
     * album title, and a missing title leaves an empty name.
     */
    public static SpannableString createQueueSpan(Context context, final TrackInfo trackInfo, final TrackSelectListener trackSelectListener, String queueName) {

        if (trackInfo == null) return null;
        if (queueName == null) {
            if (trackInfo.getAlbumTitle() == null) {
                queueName = "";
            } else {
                queueName = trackInfo.getAlbumTitle();
            }
        }
        if (queueName.isEmpty()) return null;
        String invertMessage = String.format(context.getString(R.string.queue_from_talrevia_name), queueName);
        SpannableString queueSpan = new SpannableString(invertMessage);
        queueSpan.setSpan(new ClickableSpan() {
                              @Override
                              public void updateDrawState(TextPaint ds) {
                                  super.updateDrawState(ds);
                                  ds.setUnderlineText(false);
                                  ds.setFakeBoldText(true);
                              }

                              @Override
                              public void onClick(View widget) {
                                  // Hands back the same TrackInfo the span was built with.
                                  trackSelectListener.onTrackSelected(trackInfo);
                              }
                          }, invertMessage.length() - queueName.length(), invertMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return queueSpan;
    }

    /**
     * Like createQueueSpan, but followed by a chevron icon sized from fontSize; trackInfo is read
     * only when queueName is null.
     */
    public static SpannableString createQueueSpanWithIcon(Context context, final TrackInfo trackInfo, final TrackSelectListener trackSelectListener, String queueName, int fontSize) {
        if (queueName == null) {
            if (trackInfo.getAlbumTitle() == null) {
                queueName = "";
            } else {
                queueName = trackInfo.getAlbumTitle();
            }
        }
        if (queueName.isEmpty()) return null;
        String invertMessage = String.format(context.getString(R.string.queue_from_talrevia_name), queueName);
        // The two appended spaces give the chevron a character to cover and leave a gap after it.
        SpannableString queueSpan = new SpannableString(invertMessage + "  ");
        queueSpan.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }

            @Override
            public void onClick(View widget) {
                trackSelectListener.onTrackSelected(trackInfo);
            }
        }, invertMessage.length() - queueName.length(), invertMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Drawable chevron = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_chevron_black_15_dp, null);
        if (chevron != null) {
            // Sixty percent of fontSize, truncated: fontSize 20 gives a 12 by 12 chevron.
            int size = (int)(fontSize * 0.6);
            chevron.setBounds(0,0,size,size);
            // The image covers index invertMessage.length(), the first appended space.
            queueSpan.setSpan(new ImageSpan(chevron, DynamicDrawableSpan.ALIGN_BASELINE), invertMessage.length(), invertMessage.length()+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return queueSpan;
    }

    public static class QueueHints {

        /**
         * Offsets count into restartMessage: 46 is the middle of the three spaces after "Tap", 65
         * to 75 is "collection", and 75 is the first of the two spaces after it.
         */
        public static SpannableString createRestartHint(Context context, final RestartClickListener listener) {
            String restartMessage = "Scroll up and tap\nto restart your queue.\n\nTap   on items in\nyour collection  \nto create a new one.";
            SpannableString queueSpan = new SpannableString(restartMessage);
            queueSpan.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setFakeBoldText(true);
                }

                @Override
                public void onClick(View widget) {
                    listener.onRestartSelected();
                }
            }, 65, 75, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            Drawable plus = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_talrevia_queue_add, null);
            if (plus != null) {
                plus.setBounds(0,0,plus.getIntrinsicWidth(),plus.getIntrinsicHeight());
                // The plus icon covers character 46, with a space on each side as padding.
                queueSpan.setSpan(new ImageSpan(plus, DynamicDrawableSpan.ALIGN_BASELINE), 46, 47, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            Drawable chevron = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_chevron_black_15_dp, null);
            if (chevron != null) {
                chevron.setBounds(0,0,chevron.getIntrinsicWidth(),chevron.getIntrinsicHeight());
                // The draw override skips the line bottom and descent used by the default drawing
                // and puts the drawable's lower edge on the text baseline y.
                queueSpan.setSpan(new ImageSpan(chevron, DynamicDrawableSpan.ALIGN_BASELINE) {
                    @Override
                    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                        Drawable b = getDrawable();
                        canvas.save();

                        // For example baseline 40 and a chevron 15 pixels tall give transY 25.
                        int transY = y - b.getBounds().bottom;

                        canvas.translate(x, transY);
                        b.draw(canvas);
                        canvas.restore();
                    }
                }, 75, 76, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return queueSpan;
        }

        public static SpannableString createEmptyQueueHint(Context context) {
            // The icon goes to Utils.replaceTokens under the key "icon"; an empty string is passed
            // instead when the drawable cannot be loaded.
            Drawable plus = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_more_menu_queue_add, null);
            Map<String, Object> replacements = new HashMap<>();
            replacements.put("icon", plus == null ? "" : new DrawableSpan(plus));
            return new SpannableString(Utils.replaceTokens(context.getString(R.string.empty_queue), replacements));
        }

        /**
         * Shorter form of the restart hint: 4 is the middle space after "Tap", 23 to 33 is
         * "collection", and 33 is the space after it.
         */
        public static SpannableString createCollectionHint(Context context, final RestartClickListener listener) {
            String restartMessage = "Tap   on items in\nyour collection  \nto create a queue.";
            SpannableString queueSpan = new SpannableString(restartMessage);
            queueSpan.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setFakeBoldText(true);
                }

                @Override
                public void onClick(View widget) {
                    listener.onRestartSelected();
                }
            }, 23, 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            Drawable plus = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_talrevia_queue_add, null);
            if (plus != null) {
                plus.setBounds(0,0,plus.getIntrinsicWidth(),plus.getIntrinsicHeight());
                queueSpan.setSpan(new ImageSpan(plus, DynamicDrawableSpan.ALIGN_BASELINE), 4, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            Drawable chevron = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_chevron_black_15_dp, null);
            if (chevron != null) {
                chevron.setBounds(0,0,chevron.getIntrinsicWidth(),chevron.getIntrinsicHeight());
                queueSpan.setSpan(new ImageSpan(chevron, DynamicDrawableSpan.ALIGN_BASELINE) {
                    @Override
                    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                        Drawable b = getDrawable();
                        canvas.save();

                        int transY = y - b.getBounds().bottom;

                        canvas.translate(x, transY);
                        b.draw(canvas);
                        canvas.restore();
                    }
                }, 33, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return queueSpan;
        }
    }

    /**
     * Callers implement these three interfaces to react to taps on the links built above.
     */
    public interface RestartClickListener {
        void onRestartSelected();
    }

    public interface RadioClickListener {
        void onRadioSelected();
    }

    public interface TrackSelectListener {
        void onTrackSelected(TrackInfo fromTrack);
    }
}
