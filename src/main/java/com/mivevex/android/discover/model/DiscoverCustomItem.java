/*
 * Shared base for custom discover items: it holds the id, display order, type and deleted flag,
 * and round-trips them through JSON with keys chosen by each subclass through the abstract key
 * getters. Subclasses supply the names and the key names. toJSON writes the common fields plus
 * those names, and the JSON constructor reads them back. getItemsForDisplay keeps the items with a
 * non-negative order and sorts them by order. Equality and hashing use only the id and type.
 */
package com.mivevex.android.discover.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for custom discover items
 *
 */
public abstract class DiscoverCustomItem implements Comparable<DiscoverCustomItem>{

	private final Type mType;
	/**
	 * A negative order hides the item from getItemsForDisplay.
	 */
	private int mOrder;
	private final long mId;
	private boolean mIsDeleted;

	public enum Type {
		PRECANNED("p"),
		CUSTOM("c");

		private final String mTypeValue;

		private Type(String typeValue) {
			mTypeValue = typeValue;
		}

		/**
		 * Only "c" maps to CUSTOM; any other value, or a missing key, maps to PRECANNED.
		 */
		public static Type valueOfJSON(String value) {
			if ("c".equals(value)) {
				return CUSTOM;
			} else {
				return PRECANNED;
			}
		}

		public String getValue() {
			return mTypeValue;
		}

		@Override
		public String toString() {
			return getValue();
		}
	}

	/**
	 * Null input yields an empty list. Otherwise the result is a new list sorted ascending by
	 * order through compareTo, e.g. orders 2, -1 and 0 give the items with 0 and then 2.
	 */
	public static List<DiscoverCustomItem> getItemsForDisplay(Collection<DiscoverCustomItem> allItems) {
		if (allItems == null) {
			return new ArrayList<DiscoverCustomItem>();
		}
		List<DiscoverCustomItem> list = new ArrayList<DiscoverCustomItem>(allItems.size());
		for (DiscoverCustomItem item : allItems) {
			if (item.getOrder() >= 0) {
				list.add(item);
			}
		}
		Collections.sort(list);
		return list;
	}

	public DiscoverCustomItem() {
		mType = Type.CUSTOM;
		mId = -1;
	}

	public DiscoverCustomItem(long id, int order) {
		mType = Type.CUSTOM;
		mId = id;
		mOrder = order;
	}

	public DiscoverCustomItem(JSONObject jsonObj) {
		// These are subclass overrides called before the subclass fields are set, so they must not
		// depend on instance state.
		mType = Type.valueOfJSON(jsonObj.optString(getTypeJSONKey()));
		// A missing id or order reads as 0.
		mId = jsonObj.optLong(getIDJSONKey());

		mOrder = jsonObj.optInt("order");

		// A missing "deleted" key or a JSON null counts as not deleted.
		mIsDeleted = !jsonObj.isNull("deleted") && jsonObj.optBoolean("deleted");
	}

	@SuppressWarnings("boxing")
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		try {
			json.put("order", getOrder());
			json.put(getTypeJSONKey(), getType().getValue());
			json.put(getIDJSONKey(), getID());
			json.put(getNameJSONKey(), getName());
			json.put(getNormNameJSONKey(), getNormName());
			// Custom items carry the deleted flag. A deleted precanned item instead gets order -1,
			// so once read back it is left out of getItemsForDisplay.
			if (mType == Type.CUSTOM) {
				json.put("deleted", isDeleted());
			} else if (isDeleted()) {
				json.put("order", -1);
			}
		} catch (JSONException e) {
			// put throws a checked exception, which is rethrown unchecked so callers need no
			// handling.
			throw new RuntimeException(e);
		}
		return json;
	}

	public static JSONArray toJSON(Collection<DiscoverCustomItem> items) {
		JSONArray jsonArray = new JSONArray();

		for (DiscoverCustomItem item : items) {
			jsonArray.put(item.toJSON());
		}
		return jsonArray;
	}

	public abstract String getIDJSONKey();

	public abstract String getTypeJSONKey();

	public abstract String getNameJSONKey();

	public abstract String getNormNameJSONKey();

	public long getID() {
		return mId;
	}

	abstract public String getName();

	public abstract String getNormName();

	public int getOrder() {
		return mOrder;
	}

	public boolean isDeleted() {
		return mIsDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		mIsDeleted = isDeleted;
	}

	public void setOrder(int order) {
		mOrder = order;
	}

	public Type getType() {
		return mType;
	}

	@Override
	public boolean equals(Object other) {
		// Null or non-item values fall back to identity comparison, which returns false for them.
		if (other == null || !(other instanceof DiscoverCustomItem)) {
			return super.equals(other);
		}
		DiscoverCustomItem otherItem = (DiscoverCustomItem) other;
		return (otherItem.getID() == getID() && otherItem.getType() == getType());
	}

	@Override
	public int hashCode() {
		long id = getID();
		// Folds the 64-bit id into an int as Long.hashCode does, then adds the type's hash, e.g.
		// id 5 gives 155 plus the type's hash.
		return 31 * (int) (id ^ (id >>> 32)) + getType().hashCode();
	}

	@Override
	public int compareTo(DiscoverCustomItem other) {
		// Compares orders only, so two items with equal order compare as 0 even when their ids
		// differ.
		if (getOrder() < other.getOrder()) {
			return -1;
		} else if (getOrder() > other.getOrder()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the value that will be used in the attribute/value selector that identifies a filter
	 */
	public abstract String getSelectorValue();
}
