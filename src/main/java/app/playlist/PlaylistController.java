/*
 * Runs playlist operations for the UI: delete, save, visibility change, loading a fan's public
 * playlists or a single playlist, and image upload. Each operation hands its work to an
 * AsyncRequestTask on the shared thread pool. The task's doInBackground builds a PlaylistApi
 * request and calls it, and its onPostExecute turns the response or the stored mThrowable into a
 * single listener callback. Delete, save and visibility update ModelController only after the
 * server succeeds, or at once when remoteSyncEnabled is false. Delete and visibility also update
 * it at once when the playlist has no server id. Delete, fan-list, save and visibility calls
 * report an IOException right away when the network is down.
 */
package app.playlist;

import app.download.ErrorResponse;
import app.image.ImageUploads;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.FanPlaylistData;
import com.mivevex.tellato.playlist.data.FanPlaylistsResponse;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.tellato.playlist.data.PlaylistDeleteResponse;
import com.mivevex.tellato.playlist.data.PlaylistSaveResponse;
import com.mivevex.tellato.playlist.data.PlaylistVisibilityResponse;
import com.mivevex.tellato.playlist.data.WelleLia;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.android.settings.model.MakeImageResponse;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.network.exception.UploadException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import util.AsyncRequestTask;
import util.StringUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.List;

/**
 * Fetches, modifies and saves Playlists, locally and through the playlist API
 */
public class PlaylistController {
	public static final BCLog LOG = BCLog.BANDCAMP_LOG;
	public static BCLog getLog() {
		return LOG;
	}

	public static final PlaylistController instance = new PlaylistController();
	public static PlaylistController getInstance() {
		return instance;
	}

	/**
	 * Static and shared by all callers. When false, delete, save and visibility take their
	 * local-only branch, but the network check still runs first. Being a Boolean object, it is
	 * unboxed at each check.
	 */
	public static Boolean remoteSyncEnabled = true;
	public static boolean verbose = false;

	// file size limit used for playlist images upload processing
	public static int MAX_IMAGE_BYTES = 1024 * 1024 * 5;

	public interface FanPlaylistsListener {
		void onPlaylistsLoaded(List<FanPlaylistData> playlists);
		void onError(Throwable throwable);
	}

	public interface SaveListener {
		void onSaved(long playlistId);
		void onError(Throwable throwable);
	}

	public interface DeleteListener {
		void onDeleted(long playlistId);
		void onError(Throwable throwable);
	}

	/**
	 * The second argument always receives the isPrivate value that was requested.
	 */
	public interface VisibilityListener {
		void onVisibilityChanged(long playlistId, boolean isPrivate);
		void onError(Throwable throwable);
	}

	public interface ImageUploadListener {
		/**
		 * uploadImage passes either the image id and hash with a null throwable, or null id and
		 * hash together with a throwable.
		 */
		void onImageUploaded(Long imageId, String imageHash, Throwable throwable);
	}

	public interface PlaylistLoadListener {
		/**
		 * Called with a null playlist and a throwable on failure, or with the loaded playlist and
		 * a null throwable on success.
		 */
		void onPlaylistLoaded(WelleLia playlist, Throwable throwable);
	}


	/**
	 * playlistId is the local id. With sync on and a known server id, DeleteTask deletes on the
	 * server first and removes the local copy only after that succeeds. Otherwise the playlist is
	 * removed locally at once, and onDeleted fires on the caller's thread before this returns.
	 */
	public void deletePlaylist(long playlistId, DeleteListener listener) {
		// check network connectivity
		if (!Platform.getNetwork().isConnected()) {
			if (listener != null) {
				// A bare IOException with no message marks the offline case. The check comes
				// before the local-only branch, so even a local-only delete reports this error
				// while offline.
				listener.onError(new IOException());
			}
			return;
		}

		Long serverPlaylistId = ModelController.getInstance().findPlaylistServerId(playlistId);
		if (remoteSyncEnabled && serverPlaylistId != null) {
			// remote sync
			final DeleteTask task = new DeleteTask(playlistId, listener);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			ModelController.getInstance().deletePlaylist(playlistId);
			if (listener != null) {
				listener.onDeleted(playlistId);
			}
		}
	}
	public void fetchFanPlaylists(final long fanId, final FanPlaylistsListener listener) {
		// check network connectivity
		if (!Platform.getNetwork().isConnected()) {
			if (listener != null) {
				listener.onError(new IOException());
			}
			return;
		}

		final AsyncRequestTask<FanPlaylistsResponse> task = new AsyncRequestTask<FanPlaylistsResponse>() {
			@Override
			public FanPlaylistsResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
				final GsonRequest<FanPlaylistsResponse> request = PlaylistApi.getInstance().fetchFanPlaylists(fanId);
				return request.call();
			}

			public void onPostExecute(final FanPlaylistsResponse response) {
				if (listener != null) {
					// mThrowable is the AsyncRequestTask field checked here; only when it is null
					// is the response read and its playlist list handed to the listener.
					if (mThrowable == null) {
						listener.onPlaylistsLoaded(response.getPlaylists());
					} else {
						listener.onError(mThrowable);
					}
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Unlike delete and visibility, this needs no server id. With sync on, every save goes through
	 * SaveTask, and the listener receives a local id on either path.
	 */
	public void savePlaylist(Playlist p, SaveListener listener) {
		// check network connectivity
		if (!Platform.getNetwork().isConnected()) {
			if (listener != null) {
				listener.onError(new IOException());
			}
			return;
		}

		if (remoteSyncEnabled) {
			// remote sync
			final SaveTask task = new SaveTask(p, listener);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// Local-only path: the id ModelController returns is unboxed from Long and passed
			// straight to onSaved on the caller's thread.
			Long localPlaylistId = ModelController.getInstance().savePlaylist(p);
			if (listener != null) {
				listener.onSaved(localPlaylistId);

			}
		}
	}

	public void setPlaylistVisibility(long playlistId, boolean isPrivate, VisibilityListener listener) {
		// check network connectivity
		if (!Platform.getNetwork().isConnected()) {
			if (listener != null) {
				listener.onError(new IOException());
			}
			return;
		}

		// The server id is looked up here only to choose a path; VisibilityTask looks it up again
		// on its own thread before it builds the request.
		Long serverPlaylistId = ModelController.getInstance().findPlaylistServerId(playlistId);
		if (remoteSyncEnabled && serverPlaylistId != null) {
			// remote sync
			final VisibilityTask task = new VisibilityTask(playlistId, isPrivate, listener);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			ModelController.getInstance().setPlaylistPrivate(playlistId, isPrivate);
			if (listener != null) {
				listener.onVisibilityChanged(playlistId, isPrivate);
			}
		}
	}

	/**
	 * Accepts keys of the form 'q' followed by a number, so 'q42' gives local id 42. A null key,
	 * 'q' alone or a key without the prefix is ignored, with no listener call. Long.decode also
	 * takes a sign and 0x, # or leading-0 prefixes, so 'q0x1F' gives 31 and 'q010' gives 8. A
	 * non-numeric remainder throws NumberFormatException to the caller.
	 */
	public void setVisibilityByKey(String key, boolean isPrivate, VisibilityListener listener) {
		if (key != null && key.length() > 1 && key.startsWith("q")) {
			setPlaylistVisibility(Long.decode(key.substring(1)), isPrivate, listener);
		}
	}


	/**
	 * Has no connectivity check, so a failure while offline reaches the listener through
	 * mThrowable like any other request error.
	 */
	public void loadPlaylist(final long playlist_id, final PlaylistLoadListener listener) {
		final AsyncRequestTask<WelleLia> task = new AsyncRequestTask<WelleLia>() {
			public WelleLia doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
				final GsonRequest<WelleLia> request = PlaylistApi.getInstance().loadPlaylist(playlist_id);
				return request.call();
			}

			@Override
			public void onPostExecute(WelleLia playlist) {
				if (listener == null) { return; }

				if (mThrowable != null) {
					listener.onPlaylistLoaded(null, mThrowable);
				} else {
					listener.onPlaylistLoaded(playlist, null);
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void loadPlaylistBySlug(final String username, final String slug, final PlaylistLoadListener listener) {
		// Rejects a username or slug that StringUtils.isEmpty reports as empty before any task
		// starts, and reports it synchronously with a plain Exception that quotes both values.
		if (StringUtils.isEmpty(username) || StringUtils.isEmpty(slug)) {
			if (listener != null) {
				listener.onPlaylistLoaded(null, new Exception("Invalid playlist username: '" + username + "' or slug: '" + slug + "'"));
			}
			return;
		}
		final AsyncRequestTask<WelleLia> task = new AsyncRequestTask<WelleLia>() {
			public WelleLia doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
				final GsonRequest<WelleLia> request = PlaylistApi.getInstance().loadPlaylistBySlug(username, slug);
				return request.call();
			}

			@Override
			public void onPostExecute(WelleLia playlist) {
				if (listener == null) { return; }

				if (mThrowable != null) {
					listener.onPlaylistLoaded(null, mThrowable);
				} else {
					listener.onPlaylistLoaded(playlist, null);
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Two network steps run back to back on one pool thread. First the image, processed under the
	 * MAX_IMAGE_BYTES limit, is uploaded as file.jpg with type image/jpeg. Then make_image is
	 * called with the upload response.
	 */
	public void uploadImage(final Object image, final ImageUploadListener listener) {
		AsyncRequestTask<ErrorResponse> task = new AsyncRequestTask<ErrorResponse>() {
			@Override
			public ErrorResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, UploadException.FileTooBig, InterruptedIOException, ProtocolException {
				byte[] processedImage = ImageUploads.processForUpload(image, MAX_IMAGE_BYTES);
				UploadModule.UploadResponse response = API.getInstance().getUploadModule().uploadFile("file", "file.jpg", "image/jpeg", processedImage).call();
				// An upload that reports an error is returned instead of thrown. It is not a
				// MakeImageResponse, so onPostExecute turns it into the 'Unexpected server
				// response' error and make_image is never called.
				if (response.isError()) {
					return response;
				}
				BCLog.API_LOG.debug("PlaylistController - uploaded image successfully, upload id", response.getID());
				final GsonRequest<MakeImageResponse> request = PlaylistApi.getInstance().makeImage(response);
				return request.call();
			}

			@Override
			public void onPostExecute(ErrorResponse response) {
				if (listener == null) { return; }

				if (mThrowable != null) {
					listener.onImageUploaded(null, null, mThrowable);

				} else if (response instanceof MakeImageResponse) {
					MakeImageResponse imageResponse = (MakeImageResponse) response;
					BCLog.API_LOG.debug("PlaylistController - made image successfully, image id", imageResponse.getImageId());
					listener.onImageUploaded(imageResponse.getImageId(), imageResponse.getImageHash(), null);

				} else {
					// Reached for an upload error response or any other result that is not a
					// MakeImageResponse, including null, since instanceof is false for null.
					listener.onImageUploaded(null, null, new HttpRequestException("Unexpected server response"));
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Converts the playlist on the background thread. After the server accepts it,
	 * savePlaylistData merges the response into the local model, and the listener gets the local
	 * id.
	 */
	public static class SaveTask extends AsyncRequestTask<PlaylistSaveResponse> {
		public SaveListener listener;
		public Playlist playlist;

		public SaveTask(Playlist p, SaveListener listener) {
			this.playlist = p;
			this.listener = listener;
		}

		/**
		 * The save data is built from the playlist here, so a failure in that conversion happens
		 * inside the task rather than in savePlaylist.
		 */
		public PlaylistSaveResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
			final GsonRequest<PlaylistSaveResponse> request = PlaylistApi.getInstance().savePlaylist(playlist.toPlaylistSaveData());
			return request.call();
		}

		public void onPostExecute(PlaylistSaveResponse response) {
			if (mThrowable != null) {
				if (listener != null) {
					listener.onError(mThrowable);
				}

			} else {
				// The server's id is only logged here; it reaches the model through
				// savePlaylistData, while the listener receives the local id.
				LOG.debug("SaveTask succeeded & responding with playlist id", response.getID());

				long localPlaylistId = ModelController.getInstance().savePlaylistData(playlist, response);

				if (listener != null) {
					listener.onSaved(localPlaylistId);
				}
			}
		}
	}

	public static class DeleteTask extends AsyncRequestTask<PlaylistDeleteResponse> {
		public DeleteListener listener;
		public long playlistId;

		public DeleteTask(long playlistId, DeleteListener listener) {
			this.playlistId = playlistId;
			this.listener = listener;
		}

		@Override
		public PlaylistDeleteResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
			// The server id is looked up again on the pool thread; if it is now missing, this
			// throws without sending any request.
			Long serverPlaylistId = ModelController.getInstance().findPlaylistServerId(playlistId);
			if (serverPlaylistId != null) {
				final GsonRequest<PlaylistDeleteResponse> request = PlaylistApi.getInstance().deletePlaylist(serverPlaylistId.longValue());
				return request.call();
			} else {
				throw new NullPointerException("no server id found for playlist " + playlistId);
			}
		}

		@Override
		public void onPostExecute(PlaylistDeleteResponse response) {
			if (mThrowable != null) {
				if (listener != null) {
					listener.onError(mThrowable);
				}
				return;
			}
			// The local copy is removed only after the server call finished without an error, so a
			// failed request leaves the playlist in the model.
			ModelController.getInstance().deletePlaylist(playlistId);
			if (listener != null) {
				listener.onDeleted(playlistId);
			}
		}
	}

	public static class VisibilityTask extends AsyncRequestTask<PlaylistVisibilityResponse> {
		public VisibilityListener listener;
		public long playlistId;
		public boolean isPrivate;

		public VisibilityTask(long playlistId, boolean isPrivate, VisibilityListener listener) {
			this.playlistId = playlistId;
			this.isPrivate = isPrivate;
			this.listener = listener;
		}

		@Override
		public PlaylistVisibilityResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
			Long serverPlaylistId = ModelController.getInstance().findPlaylistServerId(playlistId);
			if (serverPlaylistId != null) {
				// serverPlaylistId is unboxed to the long parameter of setVisibility here.
				final GsonRequest<PlaylistVisibilityResponse> request = PlaylistApi.getInstance().setVisibility(serverPlaylistId, isPrivate);
				return request.call();
			} else {
				throw new NullPointerException("no server id found for playlist " + playlistId);
			}
		}

		@Override
		public void onPostExecute(PlaylistVisibilityResponse response) {
			if (mThrowable != null) {
				if (listener != null) {
					listener.onError(mThrowable);
				}
			} else {
				// The local flag is set only after the server call succeeded, and the listener
				// gets the requested value rather than one read from the response.
				ModelController.getInstance().setPlaylistPrivate(playlistId, isPrivate);
				if (listener != null) {
					listener.onVisibilityChanged(playlistId, isPrivate);
				}
			}
		}
	}


}
