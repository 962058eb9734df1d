/*
 * Collects Android UI helpers: dp/sp-to-pixel conversion, child-view lookups, message, confirm and
 * text-input dialogs, action bar custom views, chevron and icon spans, snackbars, share and
 * navigation intents for RootActivity, view-tag parsing, URL opening and window-inset adjustment.
 * An instance holds the TellaTo application singleton, which supplies resources and serves as a
 * fallback context when a caller passes none. The constructor starts loadMonimation, which shares
 * one pending load between callers and forgets it one second after it resolves. The snackbar
 * helpers find a snackbar_hook view in a TrackingActivity and show nothing when that view is
 * absent. The intent builders put a data type under ContentTypeRegistry.dataTypeKey plus ids that
 * getBandIDFromIntent and other readers take back out by the same extra names.
 */
package com.mivevex.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Browser;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.widget.ChevronView;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.snackbar.Snackbar;

import app.collection.menu.TalreviaActions;

import app.data.ContentTypeRegistry;

import api.Controllers;

import app.collection.model.ItemIds;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import androidx.core.content.res.ResourcesCompat;

import app.support2.LayoutMetrics;

import org.xmlpull.v1.XmlPullParserException;

import player.queue.SourceTrackQueue;

import app.search4.DrawableSpan;

import app.stats.StatsController;

import util.StringUtils;

import androidx.core.util.Pair;

import app.ui.common.TrackingActivity;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.content.ContextCompat;

public class ViewUtils {
    /**
     * Shared UI logger used for the debug, warn and exception messages below.
     */
    private final static BCLog       log = BCLog.UI_LOG;
    /**
     * Captured once per instance; dpToPx, spToPx, the chevron drawable and the monimation load
     * read resources from it, and the talrevia intent builders fall back to it when the context is
     * null.
     */
    private final TellaTo             app = TellaTo.getInstance();

    /**
     * Starting the load here means a later loadMonimation call made within one second of the
     * result returns the same promise instead of parsing again. A null drawable reaches the
     * listener when parsing failed or memory ran out, so that case is logged as an error.
     */
    public ViewUtils() {
        loadMonimation().addSuccessListener(new Promise.SuccessListener<Drawable>() {
            @Override
            public void onSuccess(Drawable drawable) {
                if (drawable != null) {
                    log.debug("Monimation loaded.");
                } else {
                    log.error("Monimation not loaded.");
                }
            }
        });
    }

    /**
     * showConfirmDialog calls onPositive from OK and onNegative from Cancel; showMessageDialog
     * uses only onPositive and accepts a null listener.
     */
    public interface ConfirmListener {
        void onPositive();
        void onNegative();
    }

    /**
     * showInputDialog calls onSubmit with the field's text from the positive button and onCancel
     * from the Cancel button.
     */
    public interface InputListener {
        void onSubmit(String text);

        void onCancel();
    }

    /**
     * Ratio of physical pixels to dp for the given context; at 2.0, 10dp spans 20px.
     */
    public static float getDisplayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Uses the app's display metrics rather than a caller's context and returns an unrounded
     * float; at density 2.0, 16dp gives 32.0, which callers cast or round themselves.
     */
    public float dpToPx(float dpValue)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, app.getResources().getDisplayMetrics());
    }

    /**
     * SP scaling also applies the user's font scale, so at density 2.0 and font scale 1.15, 14sp
     * gives 32.2px; getSuperscriptString truncates this to an int size.
     */
    public float spToPx(float spValue)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, app.getResources().getDisplayMetrics());
    }

    /**
     * Finds a view by id in the specified view and sets its visibility.
     *
     * @param view the view to be searched
     * @param id the id of the view to be found
     * @param visibility the visibility to apply
     */
    public void setVisibility(View view, int id, int visibility) {
        // findViewById checks the view itself and its descendants; a missing id is logged at debug
        // level and otherwise ignored, so callers can share one helper across layouts that lack
        // some views.
        View childView = view.findViewById(id);
        if (childView != null) {
            childView.setVisibility(visibility);
        } else {
            log.debug("setVisibility: missing view", id, "in view", view.toString());
        }
    }

    /**
     * Finds a view by id in the specified view and hooks up an onClick listener to it.
     *
     * @param view the view to be searched
     * @param id the id of the view to be found
     */
    public void setClickListener(View view, int id, View.OnClickListener listener) {
        // Same lookup as setVisibility; a missing child only logs, so the listener is silently not
        // attached.
        View childView = view.findViewById(id);
        if (childView != null) {
            childView.setOnClickListener(listener);
        } else {
            log.debug("setClickListener: missing view", id, "in view", view.toString());
        }
    }

    /**
     * Sets text on a descendant TextView; a missing view or a view of another type is logged and
     * left untouched.
     */
    public void setText(View view, int id, CharSequence text) {

        View childView = view.findViewById(id);
        if (childView == null) {
            log.debug("setText: missing view", id, "in view", view.toString());
        } else if (childView instanceof TextView) {
            // A null text becomes an empty string, so the field is cleared rather than left
            // showing earlier content.
            if (text == null) {
                text = "";
            }


            ((TextView) childView).setText(text);
        } else {
            log.debug("setText: view", id, "is not a TextView in view", view.toString());
        }
    }


    /**
     * Message from a string resource, no title and no listener; the returned dialog is already
     * showing.
     */
    public AlertDialog showMessageDialogRes(Context context, int resId) {
        return showMessageDialog(context, context.getString(resId), null, null);
    }

    /**
     * One OK button; the listener may be null and only its onPositive is used. The title is set
     * only when given. The dialog is shown before it is returned, so the caller gets a live dialog
     * it can dismiss.
     */
    public AlertDialog showMessageDialog(Context context, final String message, final String title, final ConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setMessage(message)
                .setPositiveButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onPositive();
                        }
                    }
                }
        );
        if (title != null) builder.setTitle(title);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Same dialog as showMessageDialog with a title and no OK callback.
     */
    public AlertDialog showTitledMessageDialog(Context context, final String message, final String title) {
        return showMessageDialog(context, message, title, null);
    }

    /**
     * Resolves the message resource and delegates to showConfirmDialog, so the same non-null
     * listener rule applies.
     */
    public AlertDialog showConfirmDialogRes(Context context, int resId, final ConfirmListener listener) {
        return showConfirmDialog(context, context.getString(resId), listener);
    }

    /**
     * Both buttons call the listener directly, so it must be non-null. Dismissing with the back
     * key calls neither callback, since no cancel listener is set.
     */
    public AlertDialog showConfirmDialog(Context context, final String message, final ConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setMessage(message)
                .setPositiveButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onPositive();
                    }
                })
                .setNegativeButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // onNegative runs before the dialog is cancelled, so it sees the dialog
                        // still open.
                        listener.onNegative();
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Passes a null button id, so the positive button gets the default dialog_string_set label.
     */
    public AlertDialog showInputDialogWithText(final Context context, int messageResId, final String initialValue, InputListener listener) {
        return showInputDialog(context, messageResId, null, initialValue, listener);
    }

    /**
     * Builds the input field in code; an initial value is selected in full so typing replaces it.
     */
    public AlertDialog showInputDialog(final Context context, int messageResId, Integer buttonResId, final String initialValue,
                       final InputListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        final EditText input = new EditText(context);
        if (initialValue != null) {
            input.setText(initialValue);
            input.selectAll();
        }

        // A null button id means the default "set" label; any other id is used as the positive
        // button's text resource.
        if (buttonResId == null) {
            buttonResId = R.string.dialog_string_set;
        }

        // Kept for the show and dismiss listeners below, which raise and lower the soft keyboard
        // for the field.
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // setCancelable(true) lets the back key or an outside tap close the dialog without
        // onCancel; only the Cancel button calls it. onSubmit receives whatever is typed,
        // including an empty string.
        builder.setMessage(messageResId).setCancelable(true).setView(input)
               .setPositiveButton(buttonResId, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       String text = input.getText().toString();
                       listener.onSubmit(text);
                   }
               }).setNegativeButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        listener.onCancel();
                    }
                }).create();

        // Listeners are attached before show() so the show callback fires for this display.
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // Focus and the keyboard are requested once the dialog is on screen, when the
                // field has a window to receive input.
                input.requestFocus();
                inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT, null);
            }
        });

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                // Runs on every dismissal path (OK, Cancel, back key, outside tap) so the keyboard
                // does not stay up after the dialog closes.
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        alert.show();
        return alert;
    }

    /**
     * After the fan's account is deleted, the screen that deleted it closes.
     */
    public void onAccountDeleted(Activity activity) {
        // A null activity is ignored.
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Hides the keyboard only when some view in the activity has focus; a RuntimeException from
     * the lookup or the manager is logged and swallowed.
     */
    public void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            View view = activity.getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (RuntimeException e) {
            log.warnException(e, "problem trying to dismiss keyboard, ignoring");
        }
    }

    /**
     * Resolves the title through app resources and delegates to setupActionBar.
     */
    public View setupActionBarRes(AppCompatActivity toolbarActivity, int resId, int titleResId) {
        return setupActionBar(toolbarActivity, resId, app.getResources().getString(titleResId));
    }

    /**
     * Returns the inflated custom view, or null when the activity is null or has no support action
     * bar. The built-in title is hidden and the layout is centered as a custom view; the title is
     * written only if the layout holds a TextView with id action_bar_title.
     */
    public View setupActionBar(AppCompatActivity toolbarActivity, int resId, CharSequence title) {
        if (toolbarActivity == null) {
            return null;
        }

        ActionBar actionBar = toolbarActivity.getSupportActionBar();
        log.debug("ViewUtils.setupActionBar 1");

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);

            // The second argument is a mask, so only DISPLAY_SHOW_CUSTOM is switched on and the
            // other display flags keep their values.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

            log.debug("ViewUtils.setupActionBar 2", actionBar.toString());
            // Inflated with no parent, so the root's own layout params are dropped; the centered
            // LayoutParams passed to setCustomView take their place.
            View view = toolbarActivity.getLayoutInflater().inflate(resId, null);

            if (view != null) {
                log.debug("ViewUtils.setupActionBar 3");

                actionBar.setCustomView(view, new ActionBar.LayoutParams(
                        Gravity.CENTER
                ));

                if (title != null) {
                    log.debug("ViewUtils.setupActionBar 4");
                    View titleView = view.findViewById(R.id.action_bar_title);
                    if (titleView instanceof TextView) {
                        TextView textView = (TextView) titleView;
                        textView.setText(title);
                    }
                }
            }

            return view;
        }

        return null;
    }

    /**
     * Chevron tinted with the white color resource.
     */
    public void addChevron(TextView textView, String direction) {
        addChevronWithColor(textView, direction, R.color.white);
    }

    /**
     * The chevron is a square 85% of the text size, truncated to int; text size 40px gives 34x34
     * bounds. The image is drawn with ALIGN_BASELINE so it sits on the text baseline.
     */
    public void addChevronWithColor(TextView textView, String direction, int colorRes) {
        Drawable chevron = new ChevronView.ChevronDrawable(app, colorRes, direction);
        chevron.setBounds(0, 0, (int)(textView.getTextSize() * 0.85), (int)(textView.getTextSize() * 0.85));
        ImageSpan imageSpan = new ImageSpan(chevron, ImageSpan.ALIGN_BASELINE);
        SpannableString statusText;

        // Add nbsp's between image and text
        CharSequence textViewText = textView.getText();

        // Two non-breaking spaces are added and the image covers one of them, leaving the other as
        // a gap. For "right" with text "Next", the string is 6 long and the image covers 5 to 6;
        // any other direction string puts the image at 0 to 1 before the gap at index 1.
        if (direction.equals("right")) {
            statusText = new SpannableString(textViewText + "\u00A0\u00A0");
            statusText.setSpan(imageSpan, statusText.length() - 1, statusText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            statusText = new SpannableString("\u00A0\u00A0" + textViewText);
            statusText.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        textView.setText(statusText);
    }

    /**
     * The URL is the body, wrapped in newlines, and the text goes in the subject only when
     * non-null. A non-null intent is returned in every case.
     */
    public Intent createShareIntent(String url, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "\n" + url + "\n");

        if (text != null) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, text);
        }

        return sendIntent;
    }

    /**
     * Non-TrackingActivity contexts are skipped because showQueueSnackbar casts to that type. The
     * message fills in a downloads or collection label depending on the source.
     */
    public void showCollectionQueuedSnackbar(Context context, SourceTrackQueue.Source source) {
        if (!(context instanceof TrackingActivity)) {
            return;
        }

        String message = context.getString(R.string.label_snackbar_collection_queued,
                context.getString(getQueuedLabelRes(source)));

        showQueueSnackbar(context, message);
    }

    /**
     * The key is resolved in order: collection item, then track id, then playlist query id;
     * anything else logs a warning and shows nothing. A track or playlist not found in the model
     * also shows nothing.
     */
    public void showItemQueuedSnackbar(Context context, String itemKey) {
        if (!(context instanceof TrackingActivity) || itemKey == null) {
            return;
        }

        ModelController model = ModelController.getInstance();
        CollectionItem item = model.getCollectionItem(itemKey);
        String title, artist;
        if (item != null) {
            title = item.getTitle();
            artist = item.getArtist();
        } else if (ItemIds.isTrackId(itemKey)) {
            // The characters after the first are parsed as a decimal long, so a one-character
            // prefix followed by "42" looks up track 42; a non-numeric remainder makes parseLong
            // throw NumberFormatException.
            CollectionEntry trackItem = model.getCollectionTrack(Long.parseLong(itemKey.substring(1)));
            if (trackItem == null) {
                log.warn("showItemQueuedSnackbar: collection track not found for key", itemKey);
                return;
            }
            title = trackItem.getTitle();
            artist = trackItem.getArtist();
        } else if (ItemIds.isQueryId(itemKey)) {
            CollectionEntry playlist = model.getPlaylistEntry(itemKey);
            if (playlist == null) {
                log.warn("showItemQueuedSnackbar: playlist not found for key", itemKey);
                return;
            }
            title = playlist.getTitle();
            // Playlists have no artist, so an empty string stands in for it.
            artist = "";
        } else {
            log.warn("showItemQueuedSnackbar: collection item not found for key", itemKey);
            return;
        }

        // Shuffle state is read when the snackbar is built, so the wording matches the player at
        // that moment.
        boolean shuffleOn = PlayerController.getInstance().isShuffleEnabled();

        String message;
        // The formatted strings take title and artist as arguments; the fallback strings are
        // fetched without arguments. The shuffle flag picks the wording in both branches.
        if (StringUtils.anyEmpty(title, artist)) {
            message = context.getString(shuffleOn
                    ? R.string.label_snackbar_item_queued_shuffle_fallback
                    : R.string.label_snackbar_item_queued_fallback);
        } else {
            message = context.getString(shuffleOn
                    ? R.string.label_snackbar_item_queued_shuffle
                    : R.string.label_snackbar_item_queued, title, artist);
        }

        showQueueSnackbar(context, message);
    }

    /**
     * The playlist-created, addition and made-private snackbars share showSnackbar and differ only
     * in the text resource.
     */
    public void showPlaylistCreatedSnackbar(Context context, String playlistName, String playlistKey) {
        showSnackbar(context, playlistName, playlistKey, R.string.label_snackbar_playlist_created);
    }

    public void showPlaylistAdditionSnackbar(Context context, String playlistName, String playlistKey) {
        showSnackbar(context, playlistName, playlistKey, R.string.label_snackbar_playlist_addition);
    }

    public void showPlaylistPrivateSnackbar(Context context, String playlistName, String playlistKey) {
        showSnackbar(context, playlistName, playlistKey, R.string.label_snackbar_playlist_made_private);
    }

    /**
     * Casts the context to TrackingActivity, so it must be one; a null context or a missing
     * snackbar_hook shows nothing. An empty or null name is replaced by "Playlist". The SHARE
     * action shares the talrevia for playlistKey and then dismisses.
     */
    public void showPlaylistPublicSnackbar(Context context, String playlistName, final String playlistKey) {
        if (context != null) {
            View parent = ((TrackingActivity) context).findViewById(R.id.snackbar_hook);
            if (parent != null) {
                String playlistNameToUse = StringUtils.isEmpty(playlistName) ? "Playlist" : playlistName;
                String snackBarText = context.getString(R.string.label_snackbar_playlist_made_public, playlistNameToUse);

                SpannableString builder = new SpannableString(snackBarText);

                Drawable emoji = ResourcesCompat.getDrawable(context.getResources(), R.drawable.playlist_public_icon_white, null);
                if (emoji != null) {
                    // The span covers index 0 to 1, so the first character of the formatted string
                    // is drawn as the public-playlist icon.
                    builder.setSpan(new DrawableSpan(emoji), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                final Snackbar snackbar = Snackbar.make(parent, builder, Snackbar.LENGTH_SHORT);
                TextView snackbarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                // Zero extra spacing with a multiplier of 1, which is the plain line height.
                snackbarText.setLineSpacing(0, 1);
                snackbarText.setTextSize(14);

                // Overrides the LENGTH_SHORT given to make(); the value is in milliseconds, so the
                // snackbar stays for 7 seconds.
                snackbar.setDuration(7000);
                snackbar.setActionTextColor(context.getResources().getColor(R.color.bc_blue500));

                snackbar.setAction("SHARE", v -> {
                    TalreviaActions.shareTalrevia(playlistKey, true, context);
                    snackbar.dismiss();
                });

                snackbar.show();
            }
        }
    }

    /**
     * Shared by the created, addition and private snackbars. The context must be a
     * TrackingActivity because of the cast. Tapping anywhere on the snackbar view opens the owned
     * playlist by key and dismisses it.
     */
    private void showSnackbar(Context context, String playlistName, final String playlistKey, int snackbarTextId) {
        if (context != null) {
            View parent = ((TrackingActivity) context).findViewById(R.id.snackbar_hook);
            if (parent != null) {
                String playlistNameToUse = playlistName == null || playlistName.isEmpty() ? "Playlist" : playlistName;

                String snackBarText = context.getString(snackbarTextId, playlistNameToUse);
                // The text goes through Utils.formatLinkText with the bcLink color before display.
                CharSequence textWithSuperscriptView = Utils.formatLinkText(snackBarText, null, ContextCompat.getColor(context, R.color.bcLink));

                final Snackbar snackbar = Snackbar.make(parent, textWithSuperscriptView, Snackbar.LENGTH_SHORT);
                View snackBarView = snackbar.getView();
                TextView snackbarText = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                snackbarText.setLineSpacing(6, 1);
                snackbarText.setTextSize(14);
                snackbar.setDuration(7000);

                snackBarView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        TellaTo.getInstance().openOwnedPlaylistByKey(playlistKey);
                                                        snackbar.dismiss();
                                                    }
                                                }
                );

                snackbar.show();
            }
        }
    }

    /**
     * Callers have already checked that the context is a TrackingActivity. A tap anywhere on the
     * snackbar enables the playback service, records the "queue_snackbar_tap" event and dismisses.
     */
    private void showQueueSnackbar(Context context, String message) {
        View parent = ((TrackingActivity) context).findViewById(R.id.snackbar_hook);
        if (parent == null) {
            return;
        }

        final Snackbar snackbar = Snackbar.make(parent,
                Utils.formatLinkText(message, null, ContextCompat.getColor(context, R.color.bcLink)), Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        TextView snackbarTextView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        snackbarTextView.setLineSpacing(6, 1);
        snackbarTextView.setTextSize(14);
        // As in the playlist snackbars, 7000 ms replaces LENGTH_SHORT.
        snackbar.setDuration(7000);
        snackbarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TellaTo.getInstance().enablePlaybackService();
                StatsController.getInstance().recordEvent("queue_snackbar_tap");
                snackbar.dismiss();
            }
        });

        snackbar.show();
    }

    /**
     * DOWNLOADS maps to the downloads label; every other source falls to the collection label.
     */
    private int getQueuedLabelRes(SourceTrackQueue.Source source) {
        int resId;
        switch(source) {
            case DOWNLOADS:
                resId = R.string.label_snackbar_downloads;
                break;
            default:
                resId = R.string.label_snackbar_collection;
        }
        return resId;
    }

    /**
     * The chooser gets the share dialog title. The stats event is recorded once the chooser has
     * been started, before the user picks a target.
     */
    public void startShare(Context context, String url, String subject, String statsEventKey) {
        Intent shareIntent = createShareIntent(url, subject);
        if (shareIntent != null) {
            context.startActivity(Intent.createChooser(shareIntent,
                    context.getString(R.string.util_share_dialog_title)));

            StatsController.getInstance().recordEvent(statsEventKey);
        }
    }

    // Appends the given text as a superscript of the given size (in sp) to the string resource
    public SpannableStringBuilder getSuperscriptString(Context context, int stringResId, String superscript, float textSizeSp) {
        // A null context yields an empty builder instead of throwing, with a warning naming the
        // resource id.
        if (context == null) {
            BCLog.UI_LOG.warn("Received null context, cannot superscript string with resource ID: " + stringResId);
            return new SpannableStringBuilder("");
        }
        String baseText = context.getString(stringResId);
        // Spans start where the base text ends; base "Tracks" (6 chars) plus "2" gives spans over
        // 6 to 7. The size span takes pixels, so textSizeSp goes through spToPx and is truncated
        // to an int.
        int start = baseText.length();
        String fullText = baseText + superscript;
        int end = fullText.length();
        SpannableStringBuilder builder = new SpannableStringBuilder(fullText);
        builder.setSpan(new SuperscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan((int) Controllers.getViewUtils().spToPx(textSizeSp)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Exactly 1 uses the singular string; 0 and every other count format x_tracks with the number.
     */
    public String getTrackCountText(Context context, int trackCount) {
        return trackCount == 1 ?
                context.getString(R.string.one_track) :
                String.format(context.getString(R.string.x_tracks), trackCount);
    }

    /**
     * Joins the count text and Utils.formatDuration's output through the x_comma_y pattern;
     * isDownloaded is passed on to the duration formatter.
     */
    public String getTrackSummary(Context context, int trackCount, float totalDuration, boolean isDownloaded) {
        String trackCountText = getTrackCountText(context, trackCount);

        String formattedDuration = Utils.formatDuration(totalDuration, isDownloaded);

        return String.format(context.getString(R.string.x_comma_y),
                trackCountText,
                formattedDuration);
    }

    /**
     * Sums track durations as a float; an empty list gives a count of 0 and a duration of 0.
     */
    public String getAlbumSummary(Context context, List<CollectionTrack> tracks, boolean isDownloaded) {
        int trackCount = tracks.size();
        float totalDuration = 0;
        for (CollectionTrack track : tracks) {
            totalDuration += track.getDuration();
        }

        return this.getTrackSummary(context, trackCount, totalDuration, isDownloaded);
    }

    /**
     * SINGLE_TOP makes an existing RootActivity at the top of the stack receive the intent through
     * onNewIntent instead of a new instance. getBandIDFromIntent reads the same "band_id" extra.
     */
    public Intent createBandIntent(Context context, long bandId, String tabTag) {
        Intent intent = new Intent(context, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey,
                "band");
        intent.putExtra("band_id", bandId);
        intent.putExtra("tab_tag", tabTag);

        return intent;
    }

    /**
     * Same RootActivity routing as createBandIntent with data type "fan" and the id under
     * "fan_id".
     */
    public Intent createFanIntent(Context context, long fanId) {
        Intent intent = new Intent(context, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "fan");
        intent.putExtra("fan_id", fanId);

        return intent;
    }

    /**
     * Null when no load is pending or cached. Calls made while a load runs, or within one second
     * after it resolves, get the same promise; after the main-thread reset, the next call parses
     * the drawable again.
     */
    private Promise<Drawable> monimationPromise = null;
    public Promise<Drawable> loadMonimation() {
        if (monimationPromise != null) {
            return monimationPromise;
        }
        monimationPromise = new Promise<>();
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    // Parsed off the main thread. A parse error, I/O error or out-of-memory
                    // resolves the promise with null, so listeners such as the constructor's still
                    // run.
                    Drawable monimationDrawable = Drawable.createFromXml(app.getResources(), app.getResources().getXml(R.drawable.loading_breakdance));
                    monimationPromise.resolve(monimationDrawable);
                } catch (XmlPullParserException |OutOfMemoryError|IOException e) {
                    monimationPromise.resolve(null);
                }

                // The reset is posted to the main looper 1000 ms after resolution, which is the
                // window during which callers reuse the result.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        monimationPromise = null;
                    }
                }, 1000);
                return null;
            }
        }.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                return monimationPromise;
    }

    /**
     * The hint string's "icon" token is mapped to a DrawableSpan of the add-to-playlist image, or
     * to an empty string when the drawable is missing, and Utils.replaceTokens builds the result.
     */
    public Spanned getPlaylistHintText(Context context) {
        Drawable playlistAddToImage = ResourcesCompat.getDrawable(
                context.getResources(),
                R.drawable.playlist_add_to,
                null);

        HashMap<String, Object> textPartMap = new HashMap<>();

        if (playlistAddToImage != null) {
            textPartMap.put("icon", new DrawableSpan(playlistAddToImage));
        } else {
            textPartMap.put("icon", "");
        }

        String hintText = context.getString(R.string.once_you_have_created_your_playlist_with_icon);

        return Utils.replaceTokens(hintText, textPartMap);
    }

    /**
     * A null context falls back to the app. Unlike the band and fan intents, no SINGLE_TOP flag is
     * added. A trackID of -1 leaves out "initialTrackID"; "play" is always written.
     */
    public Intent createTalreviaIntent(Context context, String talreviaType, long talreviaID, long trackID, boolean playOnLaunch) {
        if (context == null) {
            context = app;
        }

        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey,
                "talrevia");
        intent.putExtra("talreviaType", talreviaType);
        intent.putExtra("talreviaID", talreviaID);

        if (trackID != -1) {
            intent.putExtra("initialTrackID", trackID);
        }

        intent.putExtra("play", playOnLaunch);
        return intent;
    }

    public Intent buildTalreviaIntent(Context context, char talreviaType, long talreviaID, Long trackID) {
        // The type char becomes a one-character string, a null trackID becomes -1 so no initial
        // track extra is added, and playback does not start on launch.
        return createTalreviaIntent(context, String.valueOf(talreviaType), talreviaID, trackID != null ? trackID : -1, false);
    }

    /**
     * An intent for the preview of a talrevia the fan does not own, with the referrer that
     * UnownedTalreviaFragment reads under "referrer_from".
     */
    public Intent buildLimitedTalreviaIntent(Context context, Long bandID, char talreviaType, long talreviaID, String referrer) {
        // A null context falls back to the app and a null bandID is stored as -1L; "referrer_from"
        // is added only for a non-empty referrer.
        Intent intent = new Intent(context != null ? context : app, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "talrevia_preview");
        intent.putExtra("talreviaType", String.valueOf(talreviaType));
        intent.putExtra("talreviaID", talreviaID);
        intent.putExtra("bandID", bandID != null ? bandID : -1L);
        if (!StringUtils.isEmpty(referrer)) {
            intent.putExtra("referrer_from", referrer);
        }
        return intent;
    }

    /**
     * Filled by getItemTags. key is the raw view tag, type its first character and id the decoded
     * rest; getTagKey rebuilds type followed by id, so type "x" with id 12 gives "x12".
     */
    public static class TalreviaTag {
        public String key;
        public String type;
        public Long id;
        public Long featuredTrackId;
        public Long bandId;
        public String talreviaTitle;
        public String talreviaArtist;
        public Long talreviaArtId;
        public List<Long> talreviaArtIds;
        public Boolean isPreorder;
        public String getTagKey() { return type + id; }
    }

    public String getTalreviaTag(View v) {
        // The tag stored under item_tag_talrevia_id wins. The view's default tag is used only when
        // it is null. A non-String tag throws ClassCastException here.
        String keyTag = (String)v.getTag(R.id.item_tag_talrevia_id);
        if (keyTag == null) {
            keyTag = (String)v.getTag();
        }
        return keyTag;
    }

    /**
     * Returns null when the view has no key tag or when that tag is not a String. Every optional
     * tag is read in its own try block, so a bad value there nulls only that field.
     */
    public TalreviaTag getItemTags(View v) {
        try {
            String keyTag = getTalreviaTag(v);
            if (keyTag == null) {
                return null;
            }
            Long featuredTrackId;
            try {
                Object trackIdTag = v.getTag(R.id.item_tag_featured_track_id);
                // instanceof already rejects null. equals(-1l) compares against a Long, so a
                // stored -1 is treated as no featured track.
                if (trackIdTag instanceof Long && trackIdTag != null && !trackIdTag.equals(-1l)) {
                    featuredTrackId = (Long)trackIdTag;
                } else {
                    featuredTrackId = null;
                }
            } catch (RuntimeException e) {
                log.debugException(e, "problem looking up featured track ID:", e.getMessage());
                featuredTrackId = null;
            }
            Long bandId;
            try {
                Object bandIdTag = v.getTag(R.id.item_tag_band_id);
                if (bandIdTag instanceof Long && bandIdTag != null && !bandIdTag.equals(-1l)) {
                    bandId = (Long)bandIdTag;
                } else {
                    bandId = null;
                }
            } catch (RuntimeException e) {
                log.debugException(e, "problem looking up band ID:", e.getMessage());
                bandId = null;
            }
            String talreviaTitle;
            try {
                talreviaTitle = (String)v.getTag(R.id.item_tag_talrevia_title);
            } catch (RuntimeException e) {
                log.debugException(e, "problem looking up talrevia title:", e.getMessage());
                talreviaTitle = null;
            }
            String talreviaArtist;
            try {
                talreviaArtist = (String)v.getTag(R.id.item_tag_talrevia_artist);
            } catch (RuntimeException e) {
                log.debugException(e, "problem looking up talrevia artist:", e.getMessage());
                talreviaArtist = null;
            }
            Long talreviaArtId;
            try {
                // A wrong tag type throws ClassCastException, a RuntimeException, so this inner
                // catch handles it; the outer ClassCastException catch is reached only from
                // getTalreviaTag.
                talreviaArtId = (Long)v.getTag(R.id.item_tag_talrevia_art_id);
            } catch (RuntimeException e) {
                log.debugException(e, "problem looking up talrevia art id:", e.getMessage());
                talreviaArtId = null;
            }
            List<Long> talreviaArtIds;
            try {
                // The cast checks only that the tag is a List; its element types are not checked
                // at runtime.
                talreviaArtIds = (List<Long>)v.getTag(R.id.item_tag_talrevia_art_ids);
            } catch (RuntimeException e) {
                log.debugException(e, "problem looking up talrevia art IDs:", e.getMessage());
                talreviaArtIds = null;
            }
            Boolean isPreorder;
            try {
                isPreorder = (Boolean)v.getTag(R.id.item_tag_talrevia_is_preorder);
            } catch (RuntimeException e) {
                log.debugException(e, "problem looking up talrevia isPreorder:", e.getMessage());
                isPreorder = null;
            }

            TalreviaTag tags = new TalreviaTag();
            tags.key = keyTag;
            // The key needs at least one character after the type; a key of length 1 makes
            // Long.decode fail on an empty string.
            tags.type = keyTag.substring(0, 1);
            // Long.decode also accepts hex with "0x" or "#" and treats a leading zero as octal, so
            // "x012" gives id 10. A non-numeric remainder throws NumberFormatException, which the
            // ClassCastException catch does not handle.
            tags.id = Long.decode(keyTag.substring(1));
            tags.bandId = bandId;
            tags.featuredTrackId = featuredTrackId;
            tags.talreviaTitle = talreviaTitle;
            tags.talreviaArtist = talreviaArtist;
            tags.talreviaArtId = talreviaArtId;
            tags.talreviaArtIds = talreviaArtIds;
            tags.isPreorder = isPreorder;
            return tags;
        } catch (ClassCastException e) {
            log.warnException(e, "ViewUtils: bogus view tags.");
            return null;
        }
    }

    public void openUrl(Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Toast.makeText(context, context.getString(R.string.util_error_bad_url), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike openUrl, the URL is used exactly as given. Browser.EXTRA_APPLICATION_ID tags the
     * request with this app's package name, and launch failures show the same bad-URL toast.
     */
    public void openUrlInBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Toast.makeText(context, context.getString(R.string.util_error_bad_url), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a TrackingActivity with a snackbar_hook shows anything. The text is replaced with the
     * icon version built by Utils.replaceTokens, with the "icon" token mapped to the no-connection
     * drawable paired with 54. The 7000 ms duration replaces LENGTH_INDEFINITE.
     */
    public void showOfflineSnackbar(Context context) {
        if (context instanceof TrackingActivity) {
            View msgSource = ((TrackingActivity)context).findViewById(R.id.snackbar_hook);
            if (msgSource != null) {
                Snackbar snackbar = Snackbar.make(msgSource, R.string.util_label_offline_snackbar, Snackbar.LENGTH_INDEFINITE);
                TextView snackbarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                snackbarText.setTextSize(14);
                HashMap<String, Object> textPartMap = new HashMap<>();
                textPartMap.put("icon", new Pair<>(ContextCompat.getDrawable(context, R.drawable.ic_info_no_connection), 54));
                snackbarText.setText(Utils.replaceTokens(context.getString(R.string.util_label_offline_snackbar_with_icon), textPartMap));
                snackbar.setDuration(7000);
                snackbar.show();
            }
        }
    }

    /**
     * A null context shows nothing; the dismiss button has no listener, so it only closes the
     * dialog.
     */
    public void showOfflineAlert(Context context) {
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setMessage(R.string.util_label_offline_alert)
                .setPositiveButton(R.string.dismiss_capitalized, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Turns on fitsSystemWindows and installs a listener that trims the system bottom and top
     * insets before they are applied.
     */
    public void applyBottomInsets(View rootView) {
        rootView.setFitsSystemWindows(true);

        ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {

            // Both sizes are read once per applyBottomInsets call, when the listener is created;
            // getDimension's float is truncated to whole pixels.
            final int switcherHeight = (int) rootView.getResources().getDimension(R.dimen.switcher_height);
            final int statusBarHeight = LayoutMetrics.getStatusBarHeight(rootView.getContext());

            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                log.debug("insets being applied with bottom value", insets.getSystemWindowInsetBottom(),
                        "and res value", view.getContext().getResources().getDimension(R.dimen.switcher_height));
                // switcherHeight is subtracted only when bottom is positive. For example, bottom 180
                // with switcherHeight 150 gives 30, and bottom 100 gives -50, which is clamped to 0 in
                // the return.
                int bottom = insets.getSystemWindowInsetBottom();
                if (bottom > 0) {
                    bottom = bottom - switcherHeight;
                }

                // Handled like the bottom: a top inset of 80 with a status bar height of 80
                // becomes 0, and a top of 0 stays 0.
                int top = insets.getSystemWindowInsetTop();
                if (top > 0) {
                    top = top - statusBarHeight;
                }

                // make sure top and bottom are never below zero.
                return insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), Math.max(0, top), insets.getSystemWindowInsetRight(), Math.max(0, bottom));
            }
        });
    }

    /**
     * The band id that an intent opening a band page carries in its "band_id" extra; 0 when it has none.
     */
    public long getBandIDFromIntent(Intent intent) {
        // Reads the extra that createBandIntent writes; an intent without it gives 0.
        return intent.getLongExtra("band_id", 0);
    }
}
