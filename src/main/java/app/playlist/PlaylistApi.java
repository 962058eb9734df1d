/*
 * Builds, without sending, the POST requests for the playlist endpoints under /api/playlist. Each
 * method asks the inherited createRequest for a request typed to its response class. It then puts
 * its arguments into a small map, hands the map to usePostGsonParams and sets whether OAuth is
 * used. The caller runs call() on the returned request, which PlaylistController does on a
 * background thread. Requests that change playlists or read owned ones use OAuth; the public fan
 * list and the by-id load do not, and the by-slug load follows the login state.
 */
package app.playlist;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.playlist.data.FanPlaylistsResponse;
import com.mivevex.tellato.playlist.data.PlaylistData;
import com.mivevex.tellato.playlist.data.PlaylistDeleteResponse;
import com.mivevex.tellato.playlist.data.PlaylistInfoResponse;
import com.mivevex.tellato.playlist.data.PlaylistSaveData;
import com.mivevex.tellato.playlist.data.PlaylistSaveResponse;
import com.mivevex.tellato.playlist.data.PlaylistVisibilityResponse;
import com.mivevex.tellato.playlist.data.WelleLia;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.android.settings.model.MakeImageResponse;
import com.mivevex.shared.network.data.UploadModule;

import java.util.HashMap;
import java.util.Map;

public class PlaylistApi extends TellaToAPI {

	/**
	 * Created when the class loads, with the base path handed to TellaToAPI; getInstance() returns
	 * this same object to every caller.
	 */
	public static final PlaylistApi instance = new PlaylistApi("/api/playlist");
	public static PlaylistApi getInstance() {
		return instance;
	}

	public PlaylistApi(String apiPath) {
		super(apiPath);
	}

	@Override
	public int getVersion() {
		return 1;
	}

	public GsonRequest<PlaylistDeleteResponse> deletePlaylist(final long playlistId) {
		// Expects the server id, not the local one; DeleteTask looks that id up in ModelController
		// before calling this. Each map here is sized to the number of entries it receives.
		final GsonRequest<PlaylistDeleteResponse> request = createRequest("delete", PlaylistDeleteResponse.class);
		final Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("playlist_id", Long.valueOf(playlistId));
		request.usePostGsonParams(params);
		request.setUseOAuth(true);
		return request;
	}

	public GsonRequest<FanPlaylistsResponse> fetchFanPlaylists(final long fanId) {
		// OAuth is turned off for this public listing of another fan's playlists.
		final GsonRequest<FanPlaylistsResponse> request = createRequest("fan_public_playlists", FanPlaylistsResponse.class);
		final Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("fan_id", Long.valueOf(fanId));
		request.usePostGsonParams(params);
		request.setUseOAuth(false);
		return request;
	}

	public GsonRequest<PlaylistData> fetchPlaylistDetails(final long playlistId) {
		final GsonRequest<PlaylistData> request = createRequest("app_owned_playlist_details", PlaylistData.class);
		final Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("playlist_id", Long.valueOf(playlistId));
		request.usePostGsonParams(params);
		request.setUseOAuth(true);
		return request;
	}

	public GsonRequest<PlaylistInfoResponse> fetchPlaylistUpdates(final String newerToken, final String olderToken) {
		// Both paging tokens go into the map even when null, since HashMap accepts null values;
		// how a null is encoded is left to usePostGsonParams.
		final GsonRequest<PlaylistInfoResponse> request = createRequest("fetch", PlaylistInfoResponse.class);
		final Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("newer_than_token", newerToken);
		params.put("older_than_token", olderToken);
		request.usePostGsonParams(params);
		request.setUseOAuth(true);
		return request;
	}

	public GsonRequest<MakeImageResponse> makeImage(final UploadModule.UploadResponse upload) {
		final GsonRequest<MakeImageResponse> request = createRequest("make_image", MakeImageResponse.class);
		final Map<String, Object> params = new HashMap<String, Object>(1);
		// The whole upload response is sent back as a single parameter.
		// PlaylistController.uploadImage calls this only when that response does not report an
		// error.
		params.put("upload_response", upload);
		request.usePostGsonParams(params);
		request.setUseOAuth(true);
		return request;
	}

	public GsonRequest<PlaylistSaveResponse> savePlaylist(final PlaylistSaveData data) {
		final GsonRequest<PlaylistSaveResponse> request = createRequest("save", PlaylistSaveResponse.class);
		final Map<String, Object> params = new HashMap<String, Object>(1);
		// Takes data that is already converted; SaveTask builds it with
		// Playlist.toPlaylistSaveData on its background thread.
		params.put("playlist", data);
		request.usePostGsonParams(params);
		request.setUseOAuth(true);
		return request;
	}
	public GsonRequest<PlaylistVisibilityResponse> setVisibility(final long playlistId, boolean isPrivate) {
		final GsonRequest<PlaylistVisibilityResponse> request = createRequest("set_visibility", PlaylistVisibilityResponse.class);
		final Map<String, Object> params = new HashMap<String, Object>(2);
		// The primitive long and boolean are autoboxed to Long and Boolean, giving the same map
		// values as the explicit Long.valueOf used in the other methods.
		params.put("playlist_id", playlistId);
		params.put("is_private", isPrivate);
		request.usePostGsonParams(params);
		request.setUseOAuth(true);
		return request;
	}

	public GsonRequest<WelleLia> loadPlaylist(long playlistId) {
		final GsonRequest<WelleLia> request = createRequest("load_playlist_for_app", WelleLia.class);
		final Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("playlist_id", playlistId);
		request.usePostGsonParams(params);
		// Loads by id without OAuth, unlike fetchPlaylistDetails, which sends the same playlist_id
		// to a different endpoint with OAuth on.
		request.setUseOAuth(false);
		return request;
	}

	public GsonRequest<WelleLia> loadPlaylistBySlug(String playlist_username, String playlist_slug) {
		final GsonRequest<WelleLia> request = createRequest("load_playlist_by_slug_for_app", WelleLia.class);
		final Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("username", playlist_username);
		params.put("slug", playlist_slug);
		request.usePostGsonParams(params);
		// The login state is read once, when the request is built; logging in or out afterwards
		// does not change a request that already exists.
		request.setUseOAuth(Login.getInstance().isLoggedIn());
		return request;
	}

}
