/*
 * Builds the Android alert dialogs, bottom sheets and toasts shown when an action on an item fails
 * or needs confirmation, and works out which queue action applies from the player's state. Callers
 * pass an error enum, a download denial reason or a duplicate result, and each static method maps
 * it to string resources and button listeners. The create methods return a built dialog for the
 * caller to show, or null on a null context, while the show methods display the dialog themselves.
 * getQueueAction, isCurrentTrack and showClearQueueDialog all read the shared PlayerController
 * instance and its queue. The QueueAction they produce feeds getQueueActionLabel and the two icon
 * methods.
 */
package app.talrevia.access;

import api.Controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.collection.model.ItemIds;
import app.ui.base.ConfirmBottomSheet;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.shared.util.BCLog;

import java.util.Locale;

import player.queue.TrackQueue;
import util.StringUtils;

/** builds and maintains alerts and such related to talrevia access */
public class TalreviaAlerts {

	/** errors that can occur when acting on a talrevia */
	public enum TalreviaActionError {
		CANT_QUEUE_NO_AUDIO,
		CANT_QUEUE_OFFLINE,
		CANT_SHARE,
		CANT_SHARE_OFFLINE,
		CANT_DL_PREORDER,
		CANT_DL_NO_AUDIO,
		CANT_ADD_TO_PLAYLIST_TRACK_EXCEEDS_LIMIT,
		CANT_ADD_TO_PLAYLIST_TRACKS_EXCEED_LIMIT,
		CANT_ADD_TO_PLAYLIST_ALBUM_EXCEEDS_LIMIT,
		CANT_ADD_TO_PLAYLIST_QUEUE_EXCEEDS_LIMIT,
		CANT_DELETE_PLAYLIST_OFFLINE,
		CANT_REMOVE_TRACK_OFFLINE,
		CANT_SAVE_PLAYLIST_OFFLINE,
		CANT_CREATE_PLAYLIST_OFFLINE,
		CANT_ADD_PLAYLIST_PREORDER,
		CANT_MAKE_PLAYLIST_PUBLIC,
		CANT_MAKE_PLAYLIST_PRIVATE,
		GENERIC_PLAYLIST_SAVE_ERROR,
		CANT_UNKNOWN_ERROR
	}

	/** how to add a talrevia to the queue */
	public enum QueueAction {
		START,
		ADD,
		ADD_AGAIN,
		SHUFFLE
	}

	/** callback when confirming queue actions */
	public interface ConfirmCallback {
		/**
		 * Receives true when the caller should go on and replace the queue, or false when the user
		 * cancelled the clear-queue dialog.
		 */
		void onResult(boolean addToQueue);
	}

	/**
	 * Sorts an item key into a single track, an album or several tracks, so the private-to-public
	 * texts can pick matching wording.
	 */
	public enum TalreviaType {
		TRACK,
		TRACKS,
		ALBUM;

		/**
		 * Tests for the track form first, then the album form; any key that matches neither falls
		 * to TRACKS.
		 */
		public static TalreviaType forTalreviaKey(String talreviaKey) {
			if (ItemIds.isTrackId(talreviaKey)) {
				return TRACK;
			}
			if (ItemIds.isAlbumId(talreviaKey)) {
				return ALBUM;
			}
			return TRACKS;
		}
	}


	/** returns the label to use for this queue action */
	public static int getQueueActionLabel(QueueAction action) {
		// Switching on a null action throws NullPointerException. Each listed constant returns
		// inside the switch, so the trailing return is reached only by a constant not listed here.
		switch (action) {
			case ADD_AGAIN:
				return R.string.label_queue_add_again;
			case ADD:
				return R.string.label_queue_add;
			case START:
				return R.string.label_queue_start;
			case SHUFFLE:
				return R.string.label_queue_shuffle;
		}
		return R.string.label_queue_add;
	}

	/** creates alerts for actions taken by users */
	public static AlertDialog createFailureDialog(Context context, TalreviaActionError actionError) {
		return createFailureDialogWithExtra(context, actionError, null);
	}

	/** creates a failure alert; some error types use the extra data in their text */
	public static AlertDialog createFailureDialogWithExtra(Context context, TalreviaActionError actionError, Object extraData) {
		// Returns null instead of a dialog when context is null, so callers must check the result
		// before showing it.
		if (context == null) {
			BCLog.UI_LOG.warn("TalreviaAlert: null context, bailing");
			return null;
		}

		String title;
		String message;

		// actionError must not be null, because a switch on a null enum throws
		// NullPointerException.
		switch (actionError) {

			case CANT_ADD_TO_PLAYLIST_TRACK_EXCEEDS_LIMIT:
				title = context.getString(R.string.talrevia_action_failed_title_playlist_add_track);
				// All four limit messages show Playlist.MAXIMUM_TRACK_COUNT (500). Locale.US keeps
				// the number in ASCII digits whatever the device locale.
				message = String.format(Locale.US, context.getString(R.string.talrevia_action_failed_message_playlist_add_track), Playlist.MAXIMUM_TRACK_COUNT);
				break;
			case CANT_ADD_TO_PLAYLIST_TRACKS_EXCEED_LIMIT:
				title = context.getString(R.string.talrevia_action_failed_title_playlist_add_tracks);
				message = String.format(Locale.US, context.getString(R.string.talrevia_action_failed_message_playlist_add_tracks), Playlist.MAXIMUM_TRACK_COUNT);
				break;
			case CANT_ADD_TO_PLAYLIST_ALBUM_EXCEEDS_LIMIT:
				title = context.getString(R.string.talrevia_action_failed_title_playlist_add_album);
				message = String.format(Locale.US, context.getString(R.string.talrevia_action_failed_message_playlist_add_album), Playlist.MAXIMUM_TRACK_COUNT);
				break;
			case CANT_ADD_TO_PLAYLIST_QUEUE_EXCEEDS_LIMIT:
				// Only this case reads extraData, which fills the title's format argument. It must
				// be an Integer or null, since any other type fails the cast with
				// ClassCastException.
				title = String.format(Locale.US, context.getString(R.string.talrevia_action_failed_title_playlist_add_queue), (Integer) extraData);
				message = String.format(Locale.US, context.getString(R.string.talrevia_action_failed_message_playlist_add_queue), Playlist.MAXIMUM_TRACK_COUNT);
				break;
			case CANT_ADD_PLAYLIST_PREORDER:
				title = context.getString(R.string.talrevia_action_failed_title_preorder);
				message = context.getString(R.string.talrevia_action_failed_message_add_preorder_to_playlist);
				break;
			case CANT_QUEUE_NO_AUDIO:
				title = context.getString(R.string.talrevia_action_failed_title_queue_no_audio);
				message = context.getString(R.string.talrevia_action_failed_message_queue);
				break;
			case CANT_QUEUE_OFFLINE:
				title = context.getString(R.string.talrevia_action_failed_title_queue_offline);
				message = context.getString(R.string.talrevia_action_failed_message_queue);
				break;
			case CANT_SHARE:
				title = context.getString(R.string.talrevia_action_failed_title_share);
				message = context.getString(R.string.talrevia_action_failed_message_share);
				break;
			case CANT_SHARE_OFFLINE:
				title = context.getString(R.string.talrevia_action_failed_title_share_offline);
				message = context.getString(R.string.talrevia_action_failed_message_share);
				break;
			case CANT_DL_PREORDER:
				title = context.getString(R.string.talrevia_action_failed_title_preorder);
				message = context.getString(R.string.talrevia_action_failed_message_preorder);
				break;
			case CANT_DL_NO_AUDIO:
				title = context.getString(R.string.talrevia_action_failed_title_no_audio);
				message = context.getString(R.string.talrevia_action_failed_message_no_audio);
				break;
			case CANT_DELETE_PLAYLIST_OFFLINE:
				title = context.getString(R.string.talrevia_action_failed_title_playlist_delete_offline);
				message = context.getString(R.string.talrevia_action_failed_message_playlist_delete_offline);
				break;
			case CANT_SAVE_PLAYLIST_OFFLINE:
				title = context.getString(R.string.talrevia_action_failed_title_playlist_save_offline);
				message = context.getString(R.string.talrevia_action_failed_message_playlist_save_offline);
				break;
			// Creating a playlist offline reuses the save-offline title and message, so both
			// errors read the same to the user.
			case CANT_CREATE_PLAYLIST_OFFLINE:
				title = context.getString(R.string.talrevia_action_failed_title_playlist_save_offline);
				message = context.getString(R.string.talrevia_action_failed_message_playlist_save_offline);
				break;
			case CANT_REMOVE_TRACK_OFFLINE:
				title = context.getString(R.string.talrevia_action_failed_title_delete_track_offline);
				message = context.getString(R.string.talrevia_action_failed_message_delete_track_offline);
				break;
			case CANT_MAKE_PLAYLIST_PUBLIC:
				// Both visibility failures share the generic save-failure title and differ only in
				// their message.
				title = context.getString(R.string.talrevia_action_save_playlist_failed_title_other);
				message = context.getString(R.string.talrevia_action_failed_message_playlist_make_public_failed);
				break;
			case CANT_MAKE_PLAYLIST_PRIVATE:
				title = context.getString(R.string.talrevia_action_save_playlist_failed_title_other);
				message = context.getString(R.string.talrevia_action_failed_message_playlist_make_private_failed);
				break;
			case GENERIC_PLAYLIST_SAVE_ERROR:
				title = context.getString(R.string.talrevia_action_save_playlist_failed_title_other);
				message = context.getString(R.string.talrevia_action_save_playlist_failed_message_other);
				break;
			// default is grouped with CANT_UNKNOWN_ERROR, so any constant not matched above falls
			// back to the generic texts.
			default:
			case CANT_UNKNOWN_ERROR:
				title = context.getString(R.string.talrevia_action_failed_title_other);
				message = context.getString(R.string.talrevia_action_failed_message_other);
				break;
		}

		// The dialog is built but not shown, and its single neutral button only dismisses it.
		return new AlertDialog.Builder(context, R.style.DialogTheme)
			.setTitle(title)
			.setMessage(message)
			.setNeutralButton(context.getString(R.string.got_it), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
	}

	/**
	 * Returns the confirm-button text for adding private items to a public playlist; TRACKS and
	 * anything unmatched share the plural wording.
	 */
	public static int getPrivateToPublicConfirmText(TalreviaType talreviaType) {
		switch (talreviaType) {
			case TRACK:
				return R.string.playlist_add_private_track_to_public_confirm;
			case ALBUM:
				return R.string.playlist_add_private_album_to_public_confirm;
			default:
				return R.string.playlist_add_private_tracks_to_public_confirm;
		}
	}

	/**
	 * Title counterpart of getPrivateToPublicConfirmText, using the same three-way choice.
	 */
	public static int getPrivateToPublicTitle(TalreviaType talreviaType) {
		switch (talreviaType) {
			case TRACK:
				return R.string.playlist_add_private_track_to_public_title;
			case ALBUM:
				return R.string.playlist_add_private_album_to_public_title;
			default:
				return R.string.playlist_add_private_tracks_to_public_title;
		}
	}

	/**
	 * context must be non-null, as it is read at once without a guard. The confirm text is paired
	 * with the caller's onClick, while the cancel text gets a null listener.
	 */
	public static ConfirmBottomSheet createPrivateToPublicDialog(Context context, TalreviaType talreviaType, View.OnClickListener onClick) {
		String title = context.getString(getPrivateToPublicTitle(talreviaType));
		String message = context.getString(R.string.playlist_add_private_to_public_message);
		String confirm = context.getString(getPrivateToPublicConfirmText(talreviaType));
		String cancel = context.getString(R.string.playlist_add_private_to_public_cancel);
		return new ConfirmBottomSheet(context, title, message, confirm, onClick, cancel, null);
	}

	/** creates alerts to use when download requests fail */
	public static AlertDialog createDownloadDeniedDialog(Context context, AudioCache.DownloadDenialReason denialReason, Long totalDownloadByteSize, DialogInterface.OnClickListener confirmClicked, DialogInterface.OnClickListener cancelClicked) {
		if (context == null) {
			BCLog.UI_LOG.warn("TalreviaAlert: null context, bailing");
			return null;
		}

		// Each reason fills only the fields it needs, and the fields left null decide below which
		// builder calls happen.
		String title = null;
		String message = null;
		String confirmText = null;
		String cancelText = null;
		// The size is formatted once up front. With a null byte size, alertSize stays null and is
		// passed as a null format argument in the cases that use it.
		String alertSize = totalDownloadByteSize == null ? null : StringUtils.formatBytes(totalDownloadByteSize);

		switch (denialReason) {

			// Offline gets no title and no confirm button, only a message and a dismiss label.
			case DENIED_OFFLINE:
				message = context.getString(R.string.util_label_offline_alert);
				cancelText = context.getString(R.string.dismiss_capitalized);
				break;

			case DENIED_LIMITED_STORAGE:
				title = context.getString(R.string.download_failed_title_low_storage);
				// The second argument is the cache's free space, read when the dialog is built, so
				// the message can show both the requested size and the space left.
				Object[] args = new Object[] {alertSize, StringUtils.formatBytes(AudioCache.getInstance().getAvailableBytes())};
				message = String.format(Locale.US, context.getString(R.string.download_failed_message_low_storage), args);
				confirmText = context.getString(R.string.download_failed_confirm_download);
				cancelText = context.getString(R.string.cancel_capital);
				break;

			case DENIED_MOBILE_DOWNLOAD:
				title = context.getString(R.string.download_failed_title_mobile);
				message = String.format(Locale.US, context.getString(R.string.download_failed_alert_message_mobile_DL_playlists_automatic_download), alertSize);
				confirmText = context.getString(R.string.download_failed_confirm_download);
				cancelText = context.getString(R.string.cancel_capital);
				break;

			case DENIED_NO_STORAGE:
				// This variant uses the automatic-download wording for the no-storage and mobile
				// cases and an OK label here, where createDownloadDeniedAlert uses the plain texts
				// and a cancel label.
				title = context.getString(R.string.download_failed_alert_title_no_storage_playlists_automatic_download);
				message = String.format(Locale.US, context.getString(R.string.download_failed_alert_message_no_storage_playlists_automatic_download), alertSize);
				confirmText = context.getString(R.string.download_failed_confirm_settings);
				cancelText = context.getString(R.string.dialog_string_ok);
				break;

			default:
				title = context.getString(R.string.download_failed_title_error);
				message = context.getString(R.string.download_failed_message_error);
				cancelText = context.getString(R.string.dismiss_capitalized);
				break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		// The title and positive button are added only when set, so offline alerts have neither
		// and the generic error has no positive button.
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		if (confirmText != null) {
			builder.setPositiveButton(confirmText, confirmClicked);
		}
		// The neutral button runs the caller's cancelClicked, unlike createDownloadDeniedAlert,
		// which attaches its own dismiss listener.
		builder.setNeutralButton(cancelText, cancelClicked);
		return builder.create();
	}

	/**
	 * Builds the key form of the playing track by prefixing "t" to its ID and compares it with
	 * talreviaKey; for example, ID 42 gives "t42". With no current track it returns false.
	 */
	public static boolean isCurrentTrack(String talreviaKey) {
		TrackInfo currentTrack = PlayerController.getInstance().getCurrentTrack();
		return currentTrack != null && ("t" + currentTrack.getTrackID()).equals(talreviaKey);
	}

	/** toast for failing to load a talrevia */
	public static void showTalreviaLoadError(Context context, String itemType) {
		if (context == null) {
			BCLog.UI_LOG.warn("TalreviaAlert: null context, bailing");
			return;
		}

		// albums and tracks get their own message, anything else a generic one
		int msgId;
		// itemType must be non-null because equals is called on it. The comparisons are exact, so
		// "A" or "album" gets the generic message.
		if (itemType.equals("a")) {
			msgId = R.string.talrevia_label_load_error_album;
		} else if (itemType.equals("t")) {
			msgId = R.string.talrevia_label_load_error_track;
		} else {
			msgId = R.string.talrevia_label_load_error_item;
		}

		Toast toast = Toast.makeText(context, msgId, Toast.LENGTH_SHORT);
		// Anchors the toast at the bottom centre, raised by 100 dp converted to pixels through the
		// view utilities.
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) Controllers.getViewUtils().dpToPx(100.0F));
		toast.show();
	}

	/** creates an alert for making a playlist public while it holds private items */
	public static ConfirmBottomSheet createMakePublicWithPrivateDialog(Context context, String talreviaId, int trackCount, boolean isPrivateTalrevia, View.OnClickListener onClick) {
		String title = context.getString(R.string.playlist_make_public_with_private_title);
		// No locale is given here, so trackCount is formatted with the device's default locale,
		// unlike the Locale.US limit messages.
		String message = String.format(context.getString(R.string.playlist_make_public_with_private_message), trackCount);
		String cancel = context.getString(R.string.playlist_make_public_with_private_edit);
		// The confirm label depends on whether the item being added is itself private.
		String confirm = context.getString(isPrivateTalrevia ? R.string.playlist_make_public_with_private_share : R.string.playlist_make_public_with_private_confirm);
		// The edit label takes the first button slot and opens the playlist editor for talreviaId.
		// The caller's onClick goes with the confirm label in the second slot.
		return new ConfirmBottomSheet(context, title, message, cancel, v -> TellaTo.getInstance().openOwnedPlaylist(talreviaId, true), confirm, onClick);
	}

	/** returns the action to take when adding a talrevia to queue */
	public static QueueAction getQueueAction(String talreviaKey) {
		// Decision order: no queue gives START. A queue that is active or resumable and not
		// exhausted gives SHUFFLE when shuffle is on, ADD_AGAIN when the key is the playing track,
		// and otherwise ADD. Any other queue, such as an exhausted one, goes back to START.
		PlayerController playerController = PlayerController.getInstance();
		TrackQueue queue = playerController.getQueue();
		if (queue == null) {
			return QueueAction.START;
		}
		if ((queue.isActive() || queue.isResumable()) && !queue.isExhausted()) {
			// Shuffle is checked before the current-track test, so the playing track under shuffle
			// still gives SHUFFLE.
			if (playerController.isShuffleEnabled()) {
				return QueueAction.SHUFFLE;
			}
			if (isCurrentTrack(talreviaKey)) {
				// the item is the track currently playing
				return QueueAction.ADD_AGAIN;
			}
			return QueueAction.ADD;
		}
		return QueueAction.START;
	}

	/** menu icons for queue actions */
	public static int getQueueMenuIcon(QueueAction queueAction) {
		// ADD and ADD_AGAIN share one icon; only their labels from getQueueActionLabel differ.
		switch (queueAction) {
			case START:
				return R.drawable.ic_more_menu_queue_start;
			case SHUFFLE:
				return R.drawable.ic_more_menu_queue_shuffle;
			case ADD_AGAIN:
			case ADD:
			default:
				return R.drawable.ic_more_menu_queue_add;
		}
	}

	/** and talrevia icons as well */
	public static int getQueueTalreviaIcon(QueueAction queueAction) {
		// Same mapping as getQueueMenuIcon, but using the item-screen drawables.
		switch (queueAction) {
			case START:
				return R.drawable.ic_talrevia_queue_start;
			case SHUFFLE:
				return R.drawable.ic_talrevia_queue_shuffle;
			case ADD_AGAIN:
			case ADD:
			default:
				return R.drawable.ic_talrevia_queue_add;
		}
	}

	/** confirm clearing the queue to play from the collection */
	public static void showClearQueueCollectionDialog(Context context, final ConfirmCallback callback) {
		// Reuses the owned-play title with a collection-specific message; showClearQueueDialog
		// decides whether the dialog appears at all.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.DialogTheme)
			.setTitle(R.string.queue_clear_alert_owned_play_title)
			.setMessage(R.string.queue_clear_alert_collection_play_message);
		showClearQueueDialog(context, callback, alertBuilder);
	}

	/** when adding duplicate items to a playlist */
	public static AlertDialog createDuplicatePlaylistDialog(Context context, Playlist.DuplicateCheckResult duplicates, DialogInterface.OnClickListener confirm, DialogInterface.OnClickListener confirmPartial) {
		if (context == null) {
			BCLog.UI_LOG.warn("TalreviaAlert: null context, bailing");
			return null;
		}

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.DialogTheme);
		alertBuilder.setTitle(context.getString(R.string.confirm_duplicate_add_to_playlist_title));
		// Each of SINGLE, PARTIAL and MULTIPLE selects its own message under the shared title.
		switch (duplicates) {
			case SINGLE:
				alertBuilder.setMessage(context.getString(R.string.confirm_duplicate_add_to_playlist_message_single));
				break;
			case PARTIAL:
				alertBuilder.setMessage(context.getString(R.string.confirm_duplicate_add_to_playlist_message_partial));
				break;
			case MULTIPLE:
				alertBuilder.setMessage(context.getString(R.string.confirm_duplicate_add_to_playlist_message_multiple));
				break;
		}
		alertBuilder.setPositiveButton(context.getString(R.string.confirm_duplicate_add_to_playlist_confirm), confirm);
		// Only a partial duplicate gets a third, negative button that runs confirmPartial. For
		// other results confirmPartial is never attached.
		if (duplicates == Playlist.DuplicateCheckResult.PARTIAL) {
			alertBuilder.setNegativeButton(context.getString(R.string.confirm_duplicate_add_to_playlist_confirm_partial), confirmPartial);
			alertBuilder.setNeutralButton(context.getString(R.string.cancel_capital), (dialog, which) -> dialog.dismiss());
		} else {
			alertBuilder.setNeutralButton(context.getString(R.string.cancel_capital), (dialog, which) -> dialog.dismiss());
		}
		return alertBuilder.create();
	}

	/** confirm adding duplicates to the queue */
	public static void showDuplicateQueueConfirm(Context context, String talreviaKey, DialogInterface.OnClickListener confirm) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.DialogTheme);
		// talreviaKey is matched as a bare type code, "t" for a track and "q" for a playlist. Any
		// other value, including a full key, gets the album message.
		if (talreviaKey.equals("t")) {
			alertBuilder.setMessage(R.string.queue_duplicate_confirm_alert_message_track);
		} else if (talreviaKey.equals("q")) {
			alertBuilder.setMessage(R.string.queue_duplicate_confirm_alert_message_playlist);
		} else {
			alertBuilder.setMessage(R.string.queue_duplicate_confirm_alert_message_album);
		}
		// The dialog is shown immediately, so nothing is returned to the caller.
		alertBuilder
			.setPositiveButton(R.string.queue_duplicate_confirm_alert_confirm, confirm)
			.setNeutralButton(R.string.cancel_capital, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}

	/** confirm making a playlist private */
	public static void showMakePrivateConfirm(Context context, DialogInterface.OnClickListener confirm) {
		// The confirm action goes on the negative button, next to a neutral cancel that only
		// dismisses.
		new AlertDialog.Builder(context, R.style.DialogTheme)
			.setTitle(R.string.playlist_confirm_make_private_title)
			.setMessage(R.string.playlist_confirm_make_private_message)
			.setNegativeButton(R.string.playlist_confirm_make_private_confirm, confirm)
			.setNeutralButton(R.string.cancel_capital, (dialog, which) -> dialog.dismiss())
			.show();
	}

	/** when sharing a private playlist */
	public static void showSharePrivateWarning(Context context, DialogInterface.OnClickListener confirm) {
		// Shown at once, with confirm on the positive button and a neutral cancel that only
		// dismisses.
		new AlertDialog.Builder(context, R.style.DialogTheme)
			.setTitle(R.string.playlist_share_when_private_title)
			.setMessage(R.string.playlist_share_when_private_message)
			.setPositiveButton(R.string.playlist_share_when_private_confirm, confirm)
			.setNeutralButton(R.string.cancel_capital, (dialog, which) -> dialog.dismiss())
			.show();
	}

	/** confirm clearing the queue to play an owned item */
	public static void showClearQueueOwnedDialog(Context context, final ConfirmCallback callback) {
		// Same flow as the collection variant, using the owned-play message.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.DialogTheme)
			.setTitle(R.string.queue_clear_alert_owned_play_title)
			.setMessage(R.string.queue_clear_alert_owned_play_message);
		showClearQueueDialog(context, callback, alertBuilder);
	}

	/**
	 * Takes a builder that already holds a title and message, and adds the buttons. The dialog
	 * appears only when a queue exists and is active. A merely resumable queue, or no queue, skips
	 * the dialog and calls callback.onResult(true) before this method returns; callback must be
	 * non-null in every path.
	 */
	public static void showClearQueueDialog(Context context, final ConfirmCallback callback, AlertDialog.Builder alertBuilder) {
		TrackQueue queue = PlayerController.getInstance().getQueue();
		if (queue != null && queue.isActive()) {
			alertBuilder.setNeutralButton(R.string.cancel_capital, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel reports false and Play reports true, each before the dialog is
					// dismissed.
					callback.onResult(false);
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.queue_clear_alert_play, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onResult(true);
					dialog.dismiss();
				}
			})
			.show();
			return;
		}
		callback.onResult(true);
	}

	/** confirm queue overwrite for not-owned items */
	public static void showClearQueueUnownedDialog(Context context, final ConfirmCallback callback) {
		// Has no title, only a message; the buttons and the show-or-skip choice come from
		// showClearQueueDialog.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.DialogTheme)
			.setMessage(R.string.queue_clear_alert_unowned_play_message);
		showClearQueueDialog(context, callback, alertBuilder);
	}

	/** creates a download denied alert whose cancel button just dismisses it */
	public static AlertDialog createDownloadDeniedAlert(Context context, AudioCache.DownloadDenialReason denialReason, Long totalDownloadByteSize, DialogInterface.OnClickListener confirmClicked) {
		// Same reason-to-text mapping as createDownloadDeniedDialog, and also returns null on a
		// null context.
		if (context == null) {
			BCLog.UI_LOG.warn("TalreviaAlert: null context, bailing");
			return null;
		}
		String title = null;
		String message = null;
		String confirmText = null;
		String cancelText = null;
		String alertSize = totalDownloadByteSize == null ? null : StringUtils.formatBytes(totalDownloadByteSize);

		switch (denialReason) {

			case DENIED_OFFLINE:
				message = context.getString(R.string.util_label_offline_alert);
				cancelText = context.getString(R.string.dismiss_capitalized);
				break;

			case DENIED_LIMITED_STORAGE:
				title = context.getString(R.string.download_failed_title_low_storage);
				Object[] args = new Object[] {alertSize, StringUtils.formatBytes(AudioCache.getInstance().getAvailableBytes())};
				message = String.format(Locale.US, context.getString(R.string.download_failed_message_low_storage), args);
				confirmText = context.getString(R.string.download_failed_confirm_download);
				cancelText = context.getString(R.string.cancel_capital);
				break;

			case DENIED_MOBILE_DOWNLOAD:
				title = context.getString(R.string.download_failed_title_mobile);
				// The mobile and no-storage cases use the plain texts here, and no-storage gets a
				// cancel label instead of OK.
				message = String.format(Locale.US, context.getString(R.string.download_failed_message_mobile), alertSize);
				confirmText = context.getString(R.string.download_failed_confirm_download);
				cancelText = context.getString(R.string.cancel_capital);
				break;

			case DENIED_NO_STORAGE:
				title = context.getString(R.string.download_failed_title_no_storage);
				message = String.format(Locale.US, context.getString(R.string.download_failed_message_no_storage), alertSize);
				confirmText = context.getString(R.string.download_failed_confirm_settings);
				cancelText = context.getString(R.string.cancel_capital);
				break;

			default:
				title = context.getString(R.string.download_failed_title_error);
				message = context.getString(R.string.download_failed_message_error);
				cancelText = context.getString(R.string.dismiss_capitalized);
				break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		if (confirmText != null) {
			builder.setPositiveButton(confirmText, confirmClicked);
		}
		// The neutral button closes the dialog itself, so callers pass only the confirm listener.
		builder.setNeutralButton(cancelText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

}
