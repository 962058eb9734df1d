/*
 * Builds and drives a row of selectable items for one discover filter key. importXml reads an XML
 * resource and clears the parent. The XML root may carry a label, and each item element carries
 * value, label and optional event attributes. For each complete item, importXml inflates one
 * DiscoverSelectorItem through addItemAt. addItemAt also registers the item's label with
 * DiscoverController and wraps the click listener so a stats event is recorded first.
 * Caller-supplied custom items are inserted right after the first complete XML item, and
 * selectValueAndScroll later checks the item whose value matches and can scroll it into view.
 */
package com.mivevex.android.discover.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.discover.DiscoverController;
import com.mivevex.android.discover.model.DiscoverCustomItem;
import com.mivevex.shared.util.BCLog;

import app.resources.StyleableIds;
import app.stats.StatsController;

import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class DiscoverSelector extends LinearLayout {

	public DiscoverSelector(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Index 0 of the discoverSelector styleable is read as the event name; it is null when the
		// attribute is absent.
		TypedArray arr = context.obtainStyledAttributes(attrs, StyleableIds.discoverSelector, 0, 0);
		eventName = arr.getString(0);
		arr.recycle();
	}

	public static DiscoverSelectorItem addItem(ViewGroup parent, String key, String value, String label,
			String eventName, boolean custom, LayoutInflater inflater, View.OnClickListener listener) {
		// A position of -1 makes addView append the item after the existing children.
		return addItemAt(parent, key, value, label, eventName, custom, inflater, listener, -1);
	}

	public static DiscoverSelectorItem addItemAt(ViewGroup parent, String key, String value, String label,
			String eventName, boolean custom, LayoutInflater inflater, View.OnClickListener listener, int position) {
		DiscoverSelectorItem item;
		// Custom items use their own layout, and the custom flag is passed to bind as the striped
		// flag that DiscoverSelectorItem uses when drawing its checked state.
		if (!custom) {
			item = (DiscoverSelectorItem) inflater.inflate(R.layout.discover_controls_item, null);
		} else {
			if (debugEnabled) {
				log.debug("Adding custom item:", key, value, label);
			}
			item = (DiscoverSelectorItem) inflater.inflate(R.layout.discover_controls_item_custom, null);
		}
		item.bind(key, value, label, custom);

		// The wrapper records the stats event, when one was given, before forwarding the tap; with
		// a null listener the tap only records the event.
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (eventName != null) {
					StatsController.getInstance().recordEvent(eventName);
				}
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});

		// Keys g and u register their labels under t, so DiscoverController sees them as one label
		// group; every other key is used as is.
		String labelKey = key.equals("g") || key.equals("u")
				? "t"
				: key;
		DiscoverController.putLabel(labelKey, value, label);

		parent.addView(item, position);
		return item;
	}

	public static void addLabel(ViewGroup parent, String text, LayoutInflater inflater) {
		TextView tv = (TextView) inflater.inflate(R.layout.discover_controls_label, null);
		tv.setText(text);
		// Index 0 puts the label before any items already added.
		parent.addView(tv, 0);
	}

	public void loadXml(int resource, String key, LayoutInflater inflater, View.OnClickListener listener) {
		loadXmlWithEvent(resource, key, inflater, listener, null, null);
	}

	public void loadXmlWithEvent(int resource, String key, LayoutInflater inflater, View.OnClickListener listener,
		String customKey,
		List<DiscoverCustomItem> customItems) {
		importXml(this, resource, key, inflater, listener, customKey, customItems);
	}

	public static void importXml(ViewGroup parent, int resource, String key, LayoutInflater inflater,
			View.OnClickListener listener, String customKey, List<DiscoverCustomItem> customItems) {
		XmlResourceParser parser = parent.getResources().getXml(resource);
		// Existing children are removed first, so each import replaces the selector's contents
		// rather than appending to them.
		parent.removeAllViews();
		try {
			// eventName is shared across the whole parse: once the root's parentValue attribute or
			// an item's event attribute sets it, every later item reuses it until another event
			// attribute replaces it.
			String eventName = null;
			boolean isFirstItem = true;
			while(parser.next() != XmlPullParser.END_DOCUMENT) {
				String tagName = parser.getName();
				if (debugEnabled) {
					log.debug("importXML tag name:", tagName);
				}

				if ("discover".equals(tagName)) {
					int count = parser.getAttributeCount();
					if (debugEnabled) {
						log.debug("DiscoverSelector: root element attribute count:", count);
					}
					for(int i=0; i<count; i++) {
						String tag = parser.getAttributeName(i);
						String val = parser.getAttributeValue(i);
						if (debugEnabled) {
							log.debug("DiscoverSelector: root attribute:", tag, ",", val);
						}
						if ("label".equals(tag)) {
							addLabel(parent, val, inflater);
						} else if ("parentValue".equals(tag)) {
							eventName = "discover_subgenre_tap";
						}
					}
				} else if ("item".equals(tagName)) {
					// For an end tag getAttributeCount returns -1, so no attribute is read and the
					// element falls through to the skip branch as incomplete.
					int count = parser.getAttributeCount();
					if (debugEnabled) {
						log.debug("DiscoverSelector: item attribute count:", count);
					}
					String value = null;
					String label = null;
					for(int i=0; i<count; i++) {
						String tag = parser.getAttributeName(i);
						String val = parser.getAttributeValue(i);
						if (debugEnabled) {
							log.debug("DiscoverSelector: item attribute:", tag, ", ", val);
						}
						if ("value".equals(tag)) {
							value = val;
						} else if ("label".equals(tag)) {
							label = val;
						} else if ("event".equals(tag)) {
							eventName = val;
						}
					}
					// Items missing either value or label are skipped and do not count as the
					// first item, so custom items follow the first complete one.
					if ((value != null) && (label != null)) {
						// special handling for zero genre key
						if (value.equals("0") && key.equals("gn")) {
							// A value of 0 under key gn is added under key l instead, so both its
							// item key and its registered label differ from the other genre items.
							addItem(parent, "l", value, label, eventName, false, inflater,
									listener);
						} else {
							addItem(parent, key, value, label, eventName, false, inflater, listener);
						}

						// add custom items after the first item
						if (isFirstItem && (customItems != null)) {
							// Custom items use customKey when given and fall back to the XML key;
							// their names are lowercased with Locale.US so the result does not
							// depend on the device locale, and they get no event name.
							String customParamKey = customKey != null ? customKey : key;
							int nCustom = customItems.size();
							for (int i = 0; i < nCustom; i++) {
								addItem(parent, customParamKey, customItems.get(i).getSelectorValue(),
										customItems.get(i).getName().toLowerCase(Locale.US), null, true, inflater,
										listener);
							}
						}

						isFirstItem = false;
					} else {
						if (debugEnabled) {
							log.warn("DiscoverSelector: skipping item, missing attribute:", value, ", ", label);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any parse or inflate failure is logged and ends the import, leaving whatever items
			// were already added; the finally block closes the parser either way.
			log.warnException(e, "DiscoverSelector: problem importing XML:", e.getMessage());
		} finally {
			parser.close();
		}
	}

	public void selectValue(CharSequence val) {
		selectValueAndScroll(val, false);
	}

	public void selectValueAndScroll(CharSequence val, final boolean scroll) {
		int count = getChildCount();
		for(int i=0; i<count; i++) {
			View child = getChildAt(i);
			if (child instanceof DiscoverSelectorItem) {
				final DiscoverSelectorItem item = (DiscoverSelectorItem) child;
				// TextUtils.equals treats two nulls as equal and compares content otherwise, so
				// every item whose value matches is checked and all others are unchecked; a null
				// val checks only items with a null value.
				boolean check = TextUtils.equals(val, item.getValue());
				item.setChecked(check);
				if (check && scroll) {
					// Posting defers the scroll until the pending layout pass is done, so the item
					// has its real width and height when the rectangle is built.
					item.post(new Runnable() {
						@Override
						public void run() {
							Rect r = new Rect(0, 0, item.getWidth(), item.getHeight());
							// A negative inset widens the rectangle by 8 px on each side: a 100x40
							// item gives -8,0 to 108,40, so a scrolling ancestor brings a small
							// margin into view too.
							int inset = -8;
							r.inset(inset, 0);
							item.requestRectangleOnScreen(r);
						}
					});
				}
			}
		}
	}

	public static final BCLog log = BCLog.UI_LOG;
	/**
	 * Gates every debug log call and the skipped-item warning in this class; false by default.
	 */
	public static Boolean debugEnabled = false;

	public String eventName;
}
