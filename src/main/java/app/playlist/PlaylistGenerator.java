/*
 * Builds random playlists from the user's collection without saving them. generatePlaylist picks a
 * size from 3 to 50, capped by the number of collection items. generatePlaylistOfSize then fetches
 * the collection again, pools the tracks of playlistable items, shuffles the pool and keeps the
 * first size tracks. Title and description are drawn from shuffled fixed word lists.
 */
package app.playlist;

import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.shared.util.BCLog;
import collection.order.CollectionSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates Playlists from the collection's tracks with random titles and descriptions
 */
public class PlaylistGenerator {

	public PlaylistGenerator() { }


	public Playlist generatePlaylist() {
		// Fetched only to test for emptiness and to cap the size; generatePlaylistOfSize fetches
		// the collection again itself.
		ArrayList<CollectionItem> collection = ModelController.getInstance().getCollectionItems(CollectionSort.ALPHABETICAL_ARTIST);
		if (collection.isEmpty()) {
			BCLog.BANDCAMP_LOG.error("ERROR: no collection tracks to generate playlist with");
			return null;
		}
		// default: choose a random sized playlist between 3 and 50 items
		int size = (int)((Math.random() * 48) + 3);
		// except don't exceed the number of collection items
		size = Math.min(size, collection.size());
		return generatePlaylistOfSize(size);
	}


	public Playlist generatePlaylistOfSize(int size) {
		ArrayList<CollectionItem> collection = ModelController.getInstance().getCollectionItems(CollectionSort.ALPHABETICAL_ARTIST);
		List<CollectionTrack> trackPool = new ArrayList<CollectionTrack>();
		if (collection.isEmpty()) {
			BCLog.BANDCAMP_LOG.error("ERROR: no collection tracks to generate playlist with");
			return null;
		}
		// Only playlistable items add tracks; if none qualify, the pool is empty and the result is
		// a playlist with no tracks, not null.
		for (CollectionItem item : collection) {
			if (item.isPlaylistable()) {
				trackPool.addAll(item.getTracks());
			}
		}
		List<CollectionTrack> tracks = new ArrayList<CollectionTrack>();

		Collections.shuffle(trackPool);
		// Both bounds are checked, so a size above the pool size takes the whole pool and a size
		// of zero or less takes nothing. After the shuffle, this is a random subset in random
		// order.
		for (int i = 0; i < size && i < trackPool.size(); ++i) {
			tracks.add(trackPool.get(i));
		}

		// Seconds since the epoch, rounded to the nearest second; the same value is passed in both
		// constructor positions that receive created.
		long created = Math.round(System.currentTimeMillis() / 1000.0d);
		return new Playlist(0l, null, randomTitle(), randomDescription(), null, created, created, tracks, 0, null, true, null);
	}

	public final String randomTitle() {
		List<String> part1 = new ArrayList<String>();
		part1.add("Totally");
		part1.add("Really");
		part1.add("Absolutely");
		part1.add("Undeniably");
		part1.add("Unbelievably");
		part1.add("Unquestionably");

		part1.add("Favorite");
		part1.add("Some");
		Collections.shuffle(part1);

		List<String> part2 = new ArrayList<String>();
		part2.add("Fun");
		part2.add("Cool");
		part2.add("Awesome");
		part2.add("Chill");
		part2.add("Deep");
		part2.add("Cromulent");
		Collections.shuffle(part2);

		List<String> part3 = new ArrayList<String>();
		part3.add("Summer Bangers");
		part3.add("Slow Jams");
		part3.add("Remixes");
		part3.add("Covers");
		part3.add("Deep Cuts");
		part3.add("B-Sides");
		part3.add("Hits");
		part3.add("Guilty Pleasures");
		Collections.shuffle(part3);

		// One entry from each shuffled list, joined by single spaces, for example 'Really Chill
		// Hits'. Since each list is shuffled, index 1 is as random as index 0, and part2 and part3
		// both have more than two entries.
		return part1.get(0) + " " + part2.get(1) + " " + part3.get(1);
	}

	public final String randomDescription() {
		List<String> description = new ArrayList<String>();
		description.add("Lorem ipsum dolor sit amet, consectetur adipiscing elit. Ut nec dolor eu magna tincidunt sagittis eget eu enim. Curabitur volutpat iaculis eros, vel pharetra quam aliquet eu.");
		description.add("Mauris tempor, nulla et bibendum mollis, augue tellus maximus nisl, posuere hendrerit nisi urna sit amet quam. Duis accumsan odio ut justo tincidunt pretium. Donec at velit eu velit cursus eleifend quis a odio. Phasellus sed massa quis orci ornare iaculis. Praesent placerat nunc eu dapibus ornare.");
		description.add("Curabitur ultricies elementum nulla, ut blandit quam euismod nec. In ullamcorper et turpis id finibus. Quisque eget purus molestie, sollicitudin odio ornare, fermentum nisl.");
		description.add("Nullam iaculis massa sapien, eget blandit massa finibus ut. Aliquam pellentesque malesuada sem, vel faucibus turpis finibus at. Proin dictum sodales diam egestas lobortis.");
		Collections.shuffle(description);

		// Returns one of the four fixed filler paragraphs, chosen at random by the shuffle.
		return description.get(0);
	}

}
