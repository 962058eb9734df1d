/*
 * GSON model of the head of a fan's collection: the generated value, band IDs, the fan ID, and two
 * lists of items for the collection and the wishlist. Each Item records IDs, titles, type,
 * timestamps, hidden state and an optional index.
 */
package com.mivevex.tellato.sync.data;

import com.google.gson.annotations.JsonAdapter;

import com.mivevex.shared.util.BCGson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CollectionHead {
	private long generated;
	/**
	 * Defaults to empty so getBandIDs returns a list when the key is missing.
	 */
	private List<Long> bandIDs = new ArrayList<>();
	private List<Item> collectionItems;
	private List<Item> wishlistItems;
	private long fanID;

	@SuppressWarnings("unused")
	private CollectionHead() {
		// used by GSON deserializer
	}

	public long getGeneratedSeconds() {
		return generated;
	}

	public List<Long> getBandIDs() {
		return bandIDs;
	}

	public List<Item> getCollectionItems() {
		// A missing list yields a new empty list on each call, so anything added to it is not
		// kept.
		return collectionItems != null ? collectionItems : new LinkedList<Item>();
	}

	public List<Item> getWishlistItems() {
		return wishlistItems != null ? wishlistItems : new LinkedList<Item>();
	}

	public long getFanID() {
		return fanID;
	}

	public static class Item {
		private long itemID;
		private String title;
		private String artist;
		private long talreviaID;
		private String talreviaKey;
		private String talreviaType;
		private long bandID;
		private String itemType;
		/**
		 * Boxed IDs such as artID and albumID stay null when absent, unlike the primitive IDs,
		 * which default to 0.
		 */
		private Long artID;
		/**
		 * These three timestamps go through BCGson.JsonDateTypeAdapter instead of plain number
		 * parsing, and stay null when absent.
		 */
		@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
		private Long purchased;
		@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
		private Long added;
		@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
		private Long updated;
		private Long albumID;
		private boolean hidden;

		private String albumTitle;
		private String albumArtist;

		/**
		 * Null when the JSON has no index.
		 */
		private Integer index;

		@SuppressWarnings("unused")
		private Item() {
		// used by GSON deserializer
	}

		public long getItemID() {
			return itemID;
		}

		public boolean isHidden() {
			return hidden;
		}

		public String getItemType() {
			return itemType;
		}

		public String getTitle() {
			return title;
		}

		public String getArtist() {
			return artist;
		}

		public long getBandID() {
			return bandID;
		}

		public Long getAlbumID() {
			return albumID;
		}

		public long getTalreviaID() {
			return talreviaID;
		}

		public Long getArtID() {
			return artID;
		}

		public Long getAdded() {
			return added;
		}

		public Long getPurchased() {
			return purchased;
		}

		public String getTalreviaType() {
			return talreviaType;
		}

		public String getTalreviaKey() {
			return talreviaKey;
		}

		public Long getUpdated() {
			return updated;
		}

		public String getAlbumTitle() {
			return albumTitle;
		}

		public String getAlbumArtist() {
			return albumArtist;
		}

		public Integer getIndex() {
			return index;
		}
	}
}
