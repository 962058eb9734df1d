/*
 * Builds rows of selectable discover items, either in this LinearLayout or in any ViewGroup handed
 * to the static helpers. importXml clears the target and reads an XML resource whose root element
 * may supply a label and a default tap event. It inflates one item per element that has both a
 * value and a label, and splices any custom items in right after the first one. Each item
 * registers its label with DiscoverController and, when tapped, records its stats event before
 * calling the caller's listener. selectValue checks the items whose value matches and can scroll
 * the match into view; the instance methods pass this as the target.
 */
package com.mivevex.android.discover;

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

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.DiscoverController;
import com.mivevex.android.model.discover.DiscoverCustomItem;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.Utils;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class DiscoverSelector extends LinearLayout {

    /**
     * Shared switch for verbose selector logging; DiscoverSelectorDeux reads it too.
     */
    public static Boolean DEBUG_SELECTOR = false;
    String key;

    public DiscoverSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray res = context.obtainStyledAttributes(attrs,
                R.styleable.DiscoverSelector, 0, 0);

        // Index 1 of the DiscoverSelector styleable; TypedArray.getString gives null when the
        // attribute is absent.
        key = res.getString (1);

        res.recycle();
    }


    public DiscoverSelector(Context context, String key) {
        super(context);
        this.key = key;
    }

    public void addLabel (String label, LayoutInflater layoutInflater) {
        addLabel (this, label, layoutInflater);
    }

    public DiscoverSelectorItem addItem (String key, String value, String label, boolean isCustom, LayoutInflater layoutInflater, final OnClickListener onClick) {
        // A position of -1 makes ViewGroup.addView append the item at the end.
        return addItem (key, value, label, isCustom, layoutInflater, onClick, -1);
    }

    public DiscoverSelectorItem addItem (String key, String value, String label, boolean isCustom, LayoutInflater layoutInflater, final OnClickListener onClick, int position) {
        return addItem (this, key, value, label, null, isCustom, layoutInflater, onClick, position);
    }

    public void selectValue (CharSequence value) {
        selectValue (value, false);
    }

    /**
     * Every item whose value equals value is checked and all others unchecked. TextUtils.equals
     * treats two nulls as equal, so a null value checks the items that have no value.
     */
    public void selectValue (CharSequence value, boolean autoScroll) {
        // total number of views
        int n = this.getChildCount();

        // go through all views
        for (int i = 0; i < n; i++) {
            // get the view at this index
            View v = this.getChildAt(i);

            // if it's a selector item
            if (v instanceof DiscoverSelectorItem) {
                final DiscoverSelectorItem dsItem = (DiscoverSelectorItem) v;
                final CharSequence dsItemValue = dsItem.getValue();

                // check it if the values are the same (or both null)
                boolean checked = TextUtils.equals(value, dsItemValue);
                dsItem.setChecked (checked);

                // if we aren't the checked one, we're done here
                if (!checked) continue;

                // if we're the checked one, and autoscroll is turned on,
                // scroll to this item
                if (autoScroll) {
                    // Posted so the scroll runs after the next layout pass, when the item has real
                    // width and height.
                    dsItem.post (new Runnable() {
                        @Override
                        public void run() {
                            Rect rect = new Rect(0, 0, dsItem.getWidth(), dsItem.getHeight());
                            rect.inset(-8, 0); // expand rect to make sure a little of the next
                                               // item shows
                            dsItem.requestRectangleOnScreen(rect);
                        }
                    });
                }
            }
        }
    }

    /**
     * Same as the full form, with no custom items and no custom key.
     */
    public void importXml (int resourceId, String key, LayoutInflater layoutInflater, final OnClickListener onClick) {
        importXml(resourceId, key, layoutInflater, onClick, null, null);
    }

    public void importXml (int resourceId, String key, LayoutInflater layoutInflater, final OnClickListener onClick, String custKey, List<DiscoverCustomItem> customItems) {
        importXml(this, resourceId, key, layoutInflater, onClick, custKey, customItems);
    }

    //
    // static methods usable with any ViewGroup as target
    //

    public static void addLabel (ViewGroup target, String label, LayoutInflater layoutInflater) {
        TextView tv = (TextView) layoutInflater.inflate(R.layout.discover_controls_label, null);
        tv.setText(label);
        // Index 0 puts the label before any items already present.
        target.addView(tv, 0);
    }

    public static DiscoverSelectorItem addItem (ViewGroup target, String key, String value, String label, String event, boolean isCustom, LayoutInflater layoutInflater, final OnClickListener onClick) {
        return addItem (target, key, value, label, event, isCustom, layoutInflater, onClick, -1);
    }

    /**
     * Inflates either the canned or the custom item layout, wires its click handling and inserts
     * it at position, where -1 means the end.
     */
    public static DiscoverSelectorItem addItem (ViewGroup target, String key, String value, String label, String event, boolean isCustom, LayoutInflater layoutInflater, final OnClickListener onClick, int position) {

        DiscoverSelectorItem rb;
        if (!isCustom) {
            rb = (DiscoverSelectorItem) layoutInflater.inflate(R.layout.discover_controls_item, null);
        }
        else {
            if (DEBUG_SELECTOR) BCLog2.d("Adding custom item:", key, value, label);
            rb = (DiscoverSelectorItem) layoutInflater.inflate(R.layout.discover_controls_item_custom, null);
        }
        rb.setup(key, value, label, isCustom);
        final String event_ = event;
        rb.setOnClickListener(new OnClickListener() {
           public void onClick(View v) {
               // A null event skips stats recording, but the caller's listener still runs.
               if(event_ != null) {
                   PlayerApplication app = (PlayerApplication) v.getContext().getApplicationContext();
                   app.stats().recordEvent(event_);
               }

               if (onClick != null) {
                   onClick.onClick(v);
               }
           }
        });

        // Keys g and u both register their labels under t; for example, key u with value rock is
        // recorded as setLabel with t, rock and the label.
        boolean isTag = key.equals("g") || key.equals("u");
        String normal = isTag ? "t" : key;
        DiscoverController.setLabel(normal, value, label);

        target.addView(rb, position);
        return rb;
    }

    /**
     * Replaces the target's children with the items described by the XML resource. A parse error
     * is only logged, and any items added before it stay in place.
     */
    public static void importXml (ViewGroup target, int resourceId, String key, LayoutInflater layoutInflater, final OnClickListener onClick, String custKey, List<DiscoverCustomItem> customItems) {

        // get some access to the xml resources
        XmlResourceParser xmlParser = target.getResources().getXml(resourceId);

        // kill all preexisting items in selector
        target.removeAllViews();

        // Once set, by the root's parentValue attribute or by any item's event attribute, the
        // event stays in force for all following items because nothing resets it.
        String event = null;

        try {
            boolean addedCustomItems = false;
            while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, so only start and end tags named discover or
                // item reach the branches below.
                String currentName = xmlParser.getName();
                if (DEBUG_SELECTOR && BCLog.on())
                    BCLog.d("importXML tag name: " + currentName);
                if ("discover".equals(currentName)) {
                    int attrCount = xmlParser.getAttributeCount();
                    if (DEBUG_SELECTOR && BCLog.on())
                        BCLog.d("DiscoverSelector: root element attribute count: " + attrCount);
                    for (int i = 0; i < attrCount; i++) {
                        String attrKey = xmlParser.getAttributeName(i);
                        String attrValue = xmlParser.getAttributeValue(i);
                        if (DEBUG_SELECTOR && BCLog.on())
                            BCLog.d("DiscoverSelector: root attribute: " + attrKey + ", "
                                    + attrValue);
                        if ("label".equals(attrKey)) {
                            addLabel(target, attrValue, layoutInflater);
                        } else if ("parentValue".equals(attrKey)) {
                            event = "discover_subgenre_tap";
                        }
                    }
                } else if ("item".equals(currentName)) {
                    String value = null;
                    String label = null;

                    // On an item end tag the XmlPullParser contract returns -1 here, so no
                    // attributes are read, value and label stay null, and the element is skipped
                    // rather than added twice.
                    int attrCount = xmlParser.getAttributeCount();
                    if (DEBUG_SELECTOR && BCLog.on())
                        BCLog.d("DiscoverSelector: item attribute count: " + attrCount);
                    for (int i = 0; i < attrCount; i++) {
                        String attrKey = xmlParser.getAttributeName(i);
                        String attrValue = xmlParser.getAttributeValue(i);
                        if (DEBUG_SELECTOR && BCLog.on())
                            BCLog.d("DiscoverSelector: item attribute: " + attrKey + ", "
                                    + attrValue);
                        if ("value".equals(attrKey)) {
                            value = attrValue;
                        } else if ("label".equals(attrKey)) {
                            label = attrValue;
                        } else if ("event".equals(attrKey)) {
                            event = attrValue;
                        }
                    }

                    if (value == null || label == null) {
                        if (DEBUG_SELECTOR && BCLog.on())
                            BCLog.w("DiscoverSelector: skipping item, missing attribute: " + value
                                    + ", " + label);
                    } else {
                        String valueKey;
                        // value "0" of the "gn" selector is filed under the "l" key
                        if (value.equals("0") && key.equals("gn")) {
                            valueKey = "l";
                        } else {
                            valueKey = key;
                        }
                        addItem(target, valueKey, value, label, event, false, layoutInflater, onClick);

                        // Custom items go in once, directly after the first canned item; with XML
                        // items a, b, c and custom items x, y the order is a, x, y, b, c.
                        if (!addedCustomItems) {
                            if (customItems != null) {
                                // Custom items use custKey when given, otherwise the selector key;
                                // the gn to l remapping above does not apply to them.
                                String itemKey = custKey != null ? custKey : key;
                                if (BCLog.on())
                                    BCLog.d("DiscoverSelector: inserting items: "
                                            + Utils.join(customItems, ","));
                                int candy = customItems.size();
                                for (int j = 0; j < candy; j++) {
                                    addItem(target,
                                            itemKey,
                                            customItems.get(j).getSelectorValue(),
                                            customItems.get(j).getName().toLowerCase(),
                                            null,
                                            true,
                                            layoutInflater,
                                            onClick);
                                }
                            }
                            // Set even when customItems is null, so this block runs only for the
                            // first added item.
                            addedCustomItems = true;
                        }
                    }
                }

            }
        } catch (Exception e) {
            // don't bother telling the user
            BCLog.w("DiscoverSelector: problem importing XML: " + e.getMessage());
        } finally {
            // Closed in finally so the resource parser is released whether parsing ends normally
            // or throws.
            xmlParser.close();
        }
    }

}
