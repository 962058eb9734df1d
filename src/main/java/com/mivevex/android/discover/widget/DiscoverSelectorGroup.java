/*
 * Keeps a stack of discover selector rows (genre, subgenre, location, format) and two follow
 * buttons in step with one DiscoverSpec. Taps on selector items, results from the add and edit
 * activities, and DiscoverController change callbacks all go through modifySpec or setSpec. Those
 * methods copy or replace the spec, then updateControls re-applies selections, row colors, row
 * visibility and follow state. Saved horizontal scroll offsets live in DiscoverController and win
 * over scrolling to the selection. Changes are announced to weakly held observers as events and to
 * a single SpecListener.
 */
package com.mivevex.android.discover.widget;

import api.Controllers;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.support2.PeekAnimation;
import app.stats.StatsController;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.DiscoverController;
import com.mivevex.android.discover.EditCustomGenresActivity;
import com.mivevex.android.discover.EditCustomLocationsActivity;
import com.mivevex.android.discover.model.DiscoverCustomGenre;
import com.mivevex.android.discover.model.DiscoverCustomItem;
import com.mivevex.android.discover.model.DiscoverCustomLocation;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.view.SearchTagsActivity;
import com.mivevex.android.widget.BCHorizontalScrollView;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.tellato.discover.data.GenreColors;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * View that manages a set of <code>DiscoverSelector</code>s for a given <code>DiscoverSpec</code>, configuring them
 * appropriately and reporting events with changes to the spec that synthesize input from multiple selectors.
 */
public class DiscoverSelectorGroup extends LinearLayout implements DiscoverController.DiscoverListener, MonkeyHandler {

    /**
     * Opens the add and edit activities for the group. It is only reached through the weak
     * reference in activityCallback, so the group never keeps its owner alive.
     */
    public interface ActivityResultListener {
        void startActivityForResult(Intent intent, int code);
    }

    /**
     * Receives each single-attribute change made by modifySpec, after the group has already
     * applied newSpec to its own selectors.
     */
    public interface SpecListener {
        void onSpecChanged(String attr, String value, DiscoverSpec newSpec);
    }


    // Posted when a collapsible selector row is shown or hidden
    public static class VisibilityEvent {
        /**
         * The visibility the row was set to. The show or hide animation itself is started by
         * PeekAnimation only when this differs from the previous state.
         */
        public final boolean visible;
        /**
         * True when the change came from toggleFormatsVisible or toggleLocationsVisible. It is
         * false when updateControls opens a row because of the spec.
         */
        public final boolean animated;

        public VisibilityEvent(boolean visible, boolean animated) {
            this.visible = visible;
            this.animated = animated;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isAnimated() {
            return animated;
        }
    }

    /**
     * Posted by setFormatsVisible only when the visibility actually changes, because that method
     * returns early otherwise.
     */
    public static class FormatsVisibilityEvent extends VisibilityEvent {
        public FormatsVisibilityEvent(boolean visible, boolean animated) {
            super(visible, animated);
        }
    }

    /**
     * Posted by setLocationsVisible on every call that finds a location container, even when the
     * visibility is unchanged.
     */
    public static class LocationsVisibilityEvent extends VisibilityEvent {
        public LocationsVisibilityEvent(boolean visible, boolean animated) {
            super(visible, animated);
        }
    }


    /**
     * Posted at the end of every setSpec call with a non-null spec. Observers read the new spec
     * from group.spec.
     */
    public static class SpecChangedEvent {
        public final DiscoverSelectorGroup group;
        public SpecChangedEvent(DiscoverSelectorGroup group) {
            this.group = group;
        }
    }

    /**
     * Posted each time setPinnedFollowVisibility(true) shows the pinned follow container.
     */
    public static class FollowPresentedEvent {
        public FollowPresentedEvent() { }
    }

    public static final BCLog LOG = BCLog.UI_LOG;
    public static boolean debugLogging = false;
    public static boolean debugAnimation = false;

    /**
     * Receives the event objects above. It is also handed to PeekAnimation whenever a row is
     * shown, hidden or hidden after layout.
     */
    public WeakObservable observers = new WeakObservable("DiscoverSelectorGroup");

    /**
     * The spec is treated as replaceable rather than edited in place: modifySpec edits a copy and
     * setSpec swaps the reference. initViews puts in an empty DiscoverSpec if none is set yet.
     */
    public DiscoverSpec spec;
    public ViewGroup genreScroll;
    public ViewGroup subgenreContainer;

    public DiscoverSelectorDeux genreSelector;
    public DiscoverSelector subgenreSelector;

    public DiscoverSelector secondaryGenreSelector;

    public ViewGroup locationContainer;
    public DiscoverSelector locationSelector;
    public ViewGroup formatContainer;
    public DiscoverSelector formatSelector;

    // Follow button inside this view (the pinned one), and a second one found among the parent views.
    public ViewGroup followContainer;
    public FollowButton followButton;

    public ViewGroup followContainerAlt;
    public FollowButton followButtonAlt;

    public boolean locationsVisible = false;
    public boolean formatsVisible = false;

    public DiscoverSelector legacyGenreSelector;
    public SpecListener handler;
    public TellaTo app;
    /**
     * Starts out empty, so the add and edit listeners do nothing until setOnStartActivityCallback
     * supplies a listener.
     */
    public WeakReference<ActivityResultListener> activityCallback = new WeakReference<>(null);
    /**
     * While true, onChanged skips updateControls and updateControls leaves the genre row's
     * background color untouched.
     */
    public boolean limitedInteraction = false;
    /**
     * Set by updateControls from spec.isFollowable(). It is true when the current spec cannot be
     * followed and both follow containers were hidden.
     */
    public boolean followHidden = false;

    public LayoutInflater inflater;

    // Xml resource currently loaded into the subgenre selector
    public int subgenreXmlId = -1;

    // Set when the genre and format selectors should scroll to their selected items
    public boolean rebindPending = false;

    // Null before the first spec; true while the first spec is applied, when background colors are set
    // without animation.
    public Boolean updatingFlag = null;

    // "id\tname" label of an extra item to show for the current spec's geoname id / tag
    public String selectedLocationLabel;
    public String selectedGenreLabel;
    // Set when the location selector should scroll to its selected item
    public boolean locationChanged;


    /**
     * Runs when DiscoverController reports a change. The work is posted so it happens on this
     * view's UI thread after the current work finishes. It reloads the genre items and the edit
     * buttons' state, and re-applies selections only when interaction is not limited.
     */
    @Override
    public void onChanged(DiscoverController dc) {
        post(new Runnable() {
            @Override
            public void run() {
                refreshGenreSelectors();
                if (!limitedInteraction) {
                    updateControls();
                }

                updateEditContainers();
            }
        });
    }

    /**
     * Called in response to result from {@link SearchTagsActivity} when adding a genre
     * @param data  JSON
     */
    public void onGenreAdded(Intent data) {
        DiscoverCustomGenre chosen;
        // Malformed JSON in the "tag" extra is rethrown as an unchecked RuntimeException, so a bad
        // result crashes rather than being ignored.
        try {
            JSONObject json = new JSONObject(data.getStringExtra("tag"));
            chosen = new DiscoverCustomGenre(json);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }

        if (debugLogging) LOG.debug("addGenre called with result ", chosen);
        // Nothing is stored when there is no new-style genre selector. The items are reloaded
        // before modifySpec, so the newly stored genre's item exists when its normalized name is
        // selected as the "t" value.
        if (genreSelector != null) {
            Controllers.getDiscoverController().addCustomGenre(chosen);
            refreshGenreSelectors();
            modifySpec("t", chosen.getNormName());
            // Brings the genre row back to its left edge after the selection change.
            if (genreScroll != null) {
                genreScroll.scrollTo(0, 0);
            }
            updateEditContainers();
        }
    }

    /**
     * Called in response to result from {@link SearchTagsActivity} when adding location
     * @param data JSON
     */
    public void onLocationAdded(Intent data) {
        String locJson = data.getStringExtra("location");
        DiscoverCustomLocation chosen;
        // As with genres, malformed JSON in the "location" extra becomes a RuntimeException.
        try {
            JSONObject json = new JSONObject(locJson);
            chosen = new DiscoverCustomLocation(json);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (debugLogging) LOG.debug("discover: addLocation", chosen.getName(), chosen.getID());

        // The selector is reloaded only when addCustomLocation returns true. The spec's "gn" is
        // set to the decimal ID either way; an ID of 42 becomes "42".
        if (locationSelector != null) {
            if (Controllers.getDiscoverController().addCustomLocation(chosen)) {
                refreshLocationSelector();
            }
            modifySpec("gn", "" + chosen.getID());
            if (locationContainer != null) {
                locationContainer.scrollTo(0, 0);
            }
            updateEditContainers();
        }
    }

    /**
     * Moves a view's background to newColor, fading from its current ColorDrawable color through
     * an ArgbEvaluator. The color is set directly while updatingFlag is null or true, which covers
     * initViews and the first setSpec, and also when the background is not a plain ColorDrawable.
     */
    public void animateBackground(final View view, int newColor) {
        // Until the first spec has been applied, colors are set directly
        if (updatingFlag == null || updatingFlag) {
            view.setBackgroundColor(newColor);
            return;
        }
        if ((view == genreScroll) && debugAnimation) LOG.debug("animating background to", Integer.toHexString(newColor));

        Drawable background = view.getBackground();
        if (!(background instanceof ColorDrawable)) {
            view.setBackgroundColor(newColor);
        }

        else {
            int oldColor = ((ColorDrawable)background).getColor();
            // An animation starts only when the color really changes and no animation toward
            // newColor was already recorded for this view. For example, a call for red while a red
            // animation is recorded takes the else branch and just sets red.
            if ((oldColor != newColor) && (!pendingColors.containsKey(view) || (pendingColors.get(view) != newColor))) {
                if ((view == genreScroll) && debugAnimation) LOG.debug("oldColor != newColor");
                // Records the target before starting, so repeated updateControls passes for the
                // same color do not stack animations.
                pendingColors.put(view, newColor);
                ValueAnimator colorAnimation = ValueAnimator.ofObject(
                        new ArgbEvaluator(), oldColor, newColor);

                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        view.setBackgroundColor((Integer) animator.getAnimatedValue());
                    }
                });
                colorAnimation.start();

            } else {
                // Same color, or already animating towards it.
                view.setBackgroundColor(newColor);
                if ((view == genreScroll) && debugAnimation) LOG.debug("oldColor = newColor or animating.");
            }
        }
    }

    /**
     * Animation target per view, written by animateBackground and read to detect a repeat request
     * for the same color.
     */
    public HashMap<View, Integer> pendingColors = new HashMap<>();



    /**
     * Called in response to result from {@link EditCustomGenresActivity}
     * @param data  JSON
     */
    public void onGenresEdited(Intent data) {
        List<DiscoverCustomItem> custom;
        try {
            // Malformed JSON in "updated_genres" is rethrown unchecked.
            JSONArray json = new JSONArray(data.getStringExtra("updated_genres"));
            custom = DiscoverCustomGenre.fromJSON(json);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (debugLogging) LOG.debug("editGenres: called with result ", custom);
        // The first element of the value returned by setCustomGenres is cast to the list of genres
        // that the edit removed.
        List<DiscoverCustomItem> deleted = (List<DiscoverCustomItem>) Controllers.getDiscoverController().setCustomGenres(custom).first;
        if (debugLogging) LOG.debug("editGenres: deleted genres detected ", deleted);
        // Items are reloaded before updateControls so that selecting the current value works
        // against the edited list.
        refreshGenreSelectors();
        updateControls();

        updateEditContainers();

        // If the currently selected tag was deleted, go back to all genres
        boolean actOnDeletion = false;
        // Compares each removed genre's normalized name with the spec's tag and stops at the first
        // match.
        for (DiscoverCustomItem item : deleted) {
            if (!item.getNormName().equals(spec.mTag)) continue;
            if (debugLogging) LOG.debug("editGenres: current spec deleted", spec.mTag);
            actOnDeletion = true;
            break;
        }
        // Falls back to "all" genres only for a tag-only spec whose tag was removed. A spec that
        // also names a genre keeps its selection.
        if ((spec.mTag != null) && (spec.mGenre == null) && actOnDeletion) {
            modifySpec("g", "all");
        }
        if (genreScroll != null) {
            genreScroll.scrollTo(0, 0);
        }
    }

    /**
     * Called in response to result from {@link EditCustomLocationsActivity}
     * @param data  JSON
     */
    public void onLocationsEdited(Intent data) {
        List<DiscoverCustomItem> custom;
        try {
            // Malformed JSON in "updated_locations" is rethrown unchecked.
            JSONArray json = new JSONArray(data.getStringExtra("updated_locations"));
            custom = DiscoverCustomLocation.fromJSON(json);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (debugLogging) LOG.debug("editLocations called with result ", custom);
        // As with genres, the first element of setCustomLocations' result holds the removed
        // locations.
        List<DiscoverCustomItem> deleted = (List<DiscoverCustomItem>) Controllers.getDiscoverController().setCustomLocations(custom).first;

        refreshLocationSelector();
        updateControls();
        updateEditContainers();

        boolean actOnDeletion = false;
        for (DiscoverCustomItem item : deleted) {
            // The spec holds the geoname id as a string, so each removed item's numeric ID is
            // compared in decimal text form.
            if (("" + item.getID()).equals(spec.mGeonameId)) {
                actOnDeletion = true;
                break;
            }
        }
        // Resets the location attribute "l" to "0" when the selected location was among those
        // removed.
        if ((spec.mGeonameId != null) && actOnDeletion) {
            modifySpec("l", "0");
        }
        if (locationContainer != null) {
            locationContainer.scrollTo(0, 0);
        }
    }

    /**
     * One listener serves every selector. Each DiscoverSelectorItem carries its own key and value,
     * such as "f" and "all", which go straight into modifySpec. Views that are not items are
     * ignored.
     */
    public OnClickListener genreItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof DiscoverSelectorItem) {
                DiscoverSelectorItem item = (DiscoverSelectorItem) v;
                CharSequence attr = item.getKey();
                CharSequence value = item.getValue();
                modifySpec(attr.toString(), value.toString());
            }
        }
    };

    /**
     * Opens SearchTagsActivity as a picker with "type" 1 and request code 1. It does nothing
     * outside an Activity context or without a live activity callback. When offline it shows an
     * alert instead.
     */
    public OnClickListener addGenreListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Context context = DiscoverSelectorGroup.this.getContext();
            if (context instanceof Activity) {
                // No network: show a message instead
                if (!Platform.getNetwork().isConnected()) {
                    Controllers.getViewUtils().showOfflineAlert(context);
                    return;
                }

                StatsController.getInstance().recordEvent("discover_add_custom_genre_tap");

                Activity activity = (Activity) DiscoverSelectorGroup.this.getContext();
                Intent intent = new Intent(activity, SearchTagsActivity.class);
                intent.setAction(Intent.ACTION_PICK);
                intent.putExtra("type", 1);
                ActivityResultListener listener = activityCallback.get();
                if (listener != null) {
                    listener.startActivityForResult(intent, 1);
                }
            }
        }
    };

    /**
     * Opens EditCustomGenresActivity with request code 3, using the tapped view's context, after
     * the same offline check.
     */
    public OnClickListener editGenresListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            if (context instanceof Activity) {
                // No network: show a message instead
                if (!Platform.getNetwork().isConnected()) {
                    Controllers.getViewUtils().showOfflineAlert(context);
                    return;
                }

                StatsController.getInstance().recordEvent("discover_edit_custom_genres_tap");

                Activity activity = (Activity) context;
                Intent intent = new Intent(activity, EditCustomGenresActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                ActivityResultListener listener = activityCallback.get();
                if (listener != null) {
                    listener.startActivityForResult(intent, 3);
                }
            }
        }
    };

    /**
     * Opens SearchTagsActivity with "type" 2 and request code 2, after the same offline check and
     * context test.
     */
    public OnClickListener addLocationListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = DiscoverSelectorGroup.this.getContext();
            if (context instanceof Activity) {
                // No network: show a message instead
                if (!Platform.getNetwork().isConnected()) {
                    Controllers.getViewUtils().showOfflineAlert(context);
                    return;
                }

                StatsController.getInstance().recordEvent("discover_add_custom_location_tap");

                Activity activity = (Activity) DiscoverSelectorGroup.this.getContext();
                Intent intent = new Intent(activity, SearchTagsActivity.class);
                intent.setAction(Intent.ACTION_PICK);
                intent.putExtra("type", 2);
                // Clears the saved genre scroll offset before the picker opens.
                Controllers.getDiscoverController().setGenreOffset(0);

                ActivityResultListener listener = activityCallback.get();
                if (listener != null) {
                    listener.startActivityForResult(intent, 2);
                }
            }
        }
    };

    /**
     * Opens EditCustomLocationsActivity with request code 4, after the same offline check.
     */
    public OnClickListener editLocationsListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            if (context instanceof Activity) {
                // No network: show a message instead
                if (!Platform.getNetwork().isConnected()) {
                    Controllers.getViewUtils().showOfflineAlert(context);
                    return;
                }

                StatsController.getInstance().recordEvent("discover_edit_custom_locations_tap");

                Activity activity = (Activity) context;
                Intent intent = new Intent(activity, EditCustomLocationsActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                ActivityResultListener listener = activityCallback.get();
                if (listener != null) {
                    listener.startActivityForResult(intent, 4);
                }
            }
        }
    };

    /**
     * Wrappers that hold the add and edit buttons for each row. They are wired in initViews and
     * their edit buttons are toggled by updateEditContainers.
     */
    public DiscoverSelectorEditContainer genreEditContainer;
    public DiscoverSelectorEditContainer locationEditContainer;

    /**
     * Used for inflation from XML. Child lookups wait for onFinishInflate, because the children do
     * not exist yet at this point.
     */
    public DiscoverSelectorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isFollowHidden() {
        return followHidden;
    }

    /**
     * Builds a copy of the current spec with one attribute changed, for example ("f", "all"), and
     * applies it through setSpec. The handler is told afterwards, so it sees selectors that
     * already reflect newSpec, which is now also this.spec.
     */
    public void modifySpec(String attr, String value) {
        DiscoverSpec newSpec = new DiscoverSpec(spec);
        if (debugLogging) LOG.info("modifySpec called with", attr, ",", value);
        newSpec.setValue(attr, value);
        setSpec(newSpec);

        if (handler != null) {
            handler.onSpecChanged(attr, value, newSpec);
        }
    }

    public void registerListener() {
        MonkeyMode.getInstance().removeHandler(this);

    }

    public void unregisterListener() {
        MonkeyMode.getInstance().addHandler(this);

    }

    public boolean pinnedFollowVisible;

    /**
     * Looks up the pinned follow views among this view's children, then searches upward for the
     * second follow button.
     */
    public void findFollowViews() {
        followButton = (FollowButton) findViewById(R.id.discover_follow_button);
        followContainer = (ViewGroup) findViewById(R.id.discover_controls_follow_container);

        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            // Walk up the hierarchy until the second follow button is found
            ViewGroup root = (ViewGroup)parent;
            // Each step searches the whole subtree of a further ancestor, stopping at the first
            // level where the second button is found or when the parent is null.
            while (followButtonAlt == null && root != null) {
                followButtonAlt = (FollowButton) root.findViewById(R.id.discover_follow_buttontoo);
                followContainerAlt = (ViewGroup) root.findViewById(R.id.discover_controls_follow_container_too);
                // The topmost parent of a view hierarchy is not necessarily a ViewGroup; the
                // failed cast ends the walk there.
                try {
                    root = (ViewGroup) root.getParent();
                }
                catch (ClassCastException e) {
                    break;
                }
            }
        }

        // Before any spec is set, both follow containers get the "all" follow color.
        if ((followContainerAlt != null) && (spec == null) ) {
            followContainerAlt.setBackgroundColor(GenreColors.lookup("all", 'o'));
        }
        if ((followContainer != null) && (spec == null) ) {
            followContainer.setBackgroundColor(GenreColors.lookup("all", 'o'));
        }
    }


    /**
     * Reloads the location items from DiscoverController, passing selectedLocationLabel so a
     * selected location that is not stored yet can still appear.
     */
    public void refreshLocationSelector() {
        if (locationSelector != null) {
            locationSelector.loadXmlWithEvent(
                    R.xml.discover_location, "gn",
                    inflater, genreItemClickListener,
                    "gn",
                    Controllers.getDiscoverController().getLocationItemsForDisplay(selectedLocationLabel));
        }
    }

    /**
     * Reloads the genre row, either the new-style selector with custom genres and any
     * selectedGenreLabel extra item, or the legacy selector with custom items plus a second XML.
     */
    public void refreshGenreSelectors() {
        if (genreSelector != null) {
            genreSelector.loadXml(
                    R.xml.discover_genre, "g",
                    inflater, genreItemClickListener,
                    "t",
                    Controllers.getDiscoverController().getGenreItemsForDisplay(selectedGenreLabel));
        }

        else if (legacyGenreSelector != null) {
            legacyGenreSelector.loadXmlWithEvent(
                    R.xml.discover_genre1, "g",
                    inflater, genreItemClickListener,
                    "t",
                    Controllers.getDiscoverController().getCustomItems());
            if (secondaryGenreSelector != null) {
                legacyGenreSelector.loadXml(
                        R.xml.discover_genre2, "g",
                        inflater, genreItemClickListener);
            }
        }
    }

    /**
     * Returns the resulting visibility, or false when there is no format container. An unchanged
     * request returns at once, without animation, spec change or event.
     */
    public boolean setFormatsVisible(boolean show_em, boolean animate) {
        LOG.debug("show_em =", show_em, "mFormatsVisible =", formatsVisible);
        if (formatContainer == null) {
            return false;
        }
        boolean wasVisible = formatsVisible;
        if (wasVisible == show_em) {
            return show_em;
        }
        // The flag is updated before modifySpec, so the nested updateControls sees the row as
        // already hidden and does not reopen it on that basis.
        formatsVisible = show_em;
        if (show_em != wasVisible) {
            PeekAnimation.showOrHide(formatContainer, show_em, observers, this);
        }
        // Only user toggles pass animate. Hiding the row then resets the format to "all", and
        // either direction hides the pinned follow container.
        if (animate) {
            if (formatsVisible) {
                formatContainer.scrollTo(0, 0);
            } else {
                modifySpec("f", "all");
            }
            setPinnedFollowVisibility(false);
        }
        observers.notifyObservers(new FormatsVisibilityEvent(formatsVisible, animate));
        return formatsVisible;
    }




    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (rebindPending) {
            setSpec(spec);
            rebindPending = false;
        }
    }


    @Override
    public void onMonkeyEvent(MonkeyMode m) {
        int id = m.nextRandomInt(6);
        if (id == 0) {
            genreScroll.scrollBy(m.nextRandomInt(1000) - 500, 0);
        }
        else if ((id == 1) && locationsVisible) {
            locationContainer.scrollBy(m.nextRandomInt(1000) - 500, 0);
        }
        else if ((id == 2) && formatsVisible) {
            formatContainer.scrollBy(m.nextRandomInt(1000) - 500, 0);
        }
        else if (id == 3) {
            genreSelector.getChildAt(m.nextRandomInt(genreSelector.getChildCount())).performClick();
        }
        else if ((id == 4) && locationsVisible) {
            locationSelector.getChildAt(m.nextRandomInt(locationSelector.getChildCount())).performClick();
        }
        else if ((id == 5) && formatsVisible) {
            formatSelector.getChildAt(m.nextRandomInt(formatSelector.getChildCount())).performClick();
        }
    }

    /**
     * Returns the resulting visibility, or false without a location container. Unlike
     * setFormatsVisible, it always runs to the end and posts a LocationsVisibilityEvent even when
     * nothing changed.
     */
    public boolean setLocationsVisible(boolean show_em, boolean animate) {
        LOG.debug("show_em =", show_em, "mLocationsVisible =", locationsVisible);
        if (locationContainer == null) {
            return false;
        }
        boolean wasVisible = locationsVisible;
        // Set before modifySpec("l", "0") so the nested updateControls sees the hidden state.
        locationsVisible = show_em;
        if (show_em != wasVisible) {
            PeekAnimation.showOrHide(locationContainer, show_em, observers, this);
        }
        if (animate) {
            if (locationsVisible) {
                locationContainer.scrollTo(0, 0);
            } else {
                modifySpec("l", "0");
            }
            setPinnedFollowVisibility(false);
        }
        observers.notifyObservers(new LocationsVisibilityEvent(locationsVisible, animate));
        return locationsVisible;
    }


    /**
     * Returns the visibility after the toggle, which is animated and therefore may reset the
     * format spec.
     */
    public boolean toggleFormatsVisible() {
        setFormatsVisible(!formatsVisible, true);
        return formatsVisible;
    }

    /**
     * Returns the location visibility after an animated toggle, which may reset the location spec.
     */
    public boolean toggleLocationsVisible() {
        setLocationsVisible(!locationsVisible, true);
        return locationsVisible;
    }

    public void setHandler(SpecListener newHandler) {
        handler = newHandler;
    }

    /**
     * Turning limited interaction on clears every selector's selection. Turning it off restores
     * nothing here; selections return on the next updateControls.
     */
    public void setLimitedInteraction(boolean limited) {
        limitedInteraction = limited;
        if (limitedInteraction) {
            if (genreSelector != null) {
                genreSelector.selectValue(null);
            }
            if (subgenreSelector != null) {
                subgenreSelector.selectValue(null);
            }
            if (locationSelector != null) {
                locationSelector.selectValue(null);
            }
            if (formatSelector != null) {
                formatSelector.selectValue(null);
            }
        }
    }

    /**
     * Replaces the earlier callback. Only a weak reference is kept, so the caller must hold the
     * listener itself.
     */
    public void setOnStartActivityCallback(ActivityResultListener listener) {
        activityCallback = new WeakReference<>(listener);
    }


    /**
     * Showing the pinned follow container posts a FollowPresentedEvent and records a stat each
     * time, even if it was already visible.
     */
    public void setPinnedFollowVisibility(boolean visible) {
        if (visible) {
            observers.notifyObservers(new FollowPresentedEvent());
            StatsController.getInstance().recordEvent("discover_follow_presented");
            followContainer.setVisibility(View.VISIBLE);
        } else {
            followContainer.setVisibility(View.GONE);
        }
        pinnedFollowVisible = visible;
    }

    /**
     * Applies a spec to every control. A null spec is ignored, leaving the current one in place.
     */
    public void setSpec(DiscoverSpec newSpec) {
        LOG.debug("set spec", newSpec);
        if (newSpec == null) {
            return;
        }

        // Selectors scroll to their selection only when no scroll offset is saved and the selection changed
        int mGenreOffset = Controllers.getDiscoverController().getGenreOffset();
        // A rebind happens only with no saved genre offset, and only when one was already pending,
        // this is the first spec, the genre or tag changed, or the tag has a parent tag. For
        // example, offset 0 with genre changing from "rock" to "jazz" gives true, but a saved
        // offset of 120 gives false.
        rebindPending = (mGenreOffset == 0) && (rebindPending || (spec == null) ||
                                                ((newSpec.mGenre != null) && !newSpec.mGenre.equals(spec.mGenre)) ||
                                                ((newSpec.mTag != null) && !newSpec.mTag.equals(spec.mTag)) ||
                                                ((newSpec.mTag != null) && (DiscoverController.getParentTag(newSpec.mTag) != null)));
        // Same rule for the location row: a saved location offset of zero plus a first spec or a
        // changed geoname id or location.
        int mLocationOffset = Controllers.getDiscoverController().getLocationOffset();
        locationChanged = (mLocationOffset == 0) && (locationChanged || (spec == null) ||
                                               ((newSpec.mGeonameId != null) && !newSpec.mGeonameId.equals(spec.mGeonameId)) ||
                                               ((newSpec.mLocation != null) && !newSpec.mLocation.equals(spec.mLocation)));

        // Restore the saved scroll offsets
        genreScroll.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the current layout pass. A saved offset cancels the pending scroll to
                // the selection and restores the user's own position.
                if (Controllers.getDiscoverController().getGenreOffset() > 0) {
                    rebindPending = false;
                    LOG.debug("scrollTo:", Controllers.getDiscoverController().getGenreOffset());
                    genreScroll.scrollTo(Controllers.getDiscoverController().getGenreOffset(), 0);
                }
            }
        });
        if (locationContainer != null) {
            locationContainer.post(new Runnable() {
                @Override
                public void run() {
                    // A saved location offset likewise cancels scrolling to the selected location.
                    if (Controllers.getDiscoverController().getLocationOffset() > 0) {
                        locationChanged = false;
                        locationContainer.scrollTo(Controllers.getDiscoverController().getLocationOffset(), 0);
                    }
                }
            });
        }

        // A tag from the spec that isn't in the genre selector yet gets an extra item.
        if ((newSpec.mGenre == null) && (newSpec.mTag != null) && Controllers.getDiscoverController().isAddableGenre(newSpec.mTag)) {
            // Label format is the tag, a tab, then its display text. It is used as an extra genre
            // item when the tag can be added but has no genre. It is not cleared here when a later
            // spec has no such tag.
            selectedGenreLabel = newSpec.mTag + "\t" + Controllers.getDiscoverController().getTagDisplay(newSpec.mTag);
            refreshGenreSelectors();

        }
        // The location label is recomputed for every spec. A non-numeric geoname id makes
        // Long.parseLong throw NumberFormatException.
        selectedLocationLabel = null;
        if ((newSpec.mGeonameId != null) && Controllers.getDiscoverController().isAddableLocation(Long.parseLong(newSpec.mGeonameId, 10))) {
            selectedLocationLabel = newSpec.mGeonameId + "\t" + DiscoverController.labelFor("gn", newSpec.mGeonameId);
            refreshLocationSelector();
        }

        // The spec is stored before updateControls, which reads this.spec rather than its
        // argument.
        spec = newSpec;
        // Only the very first spec marks updatingFlag true, so its colors are set without fading.
        // The flag is false from then on.
        if (updatingFlag == null) {
            updatingFlag = true;
        }
        updateControls();
        updateEditContainers();
        updatingFlag = false;

        observers.notifyObservers(new SpecChangedEvent(this));
    }

    public void updateControls() {
        if (spec != null) {
            if (debugLogging) LOG.debug("DiscoverSelectorGroup updating controls for mSpec:", spec);

            String genreOrTag;
            String tagOrGenreId;

            // Chooses the value for the genre row and for the subgenre row. Genre "rock" with no
            // tag gives rock and rock. Genre "rock" with tag "punk" gives rock and punk. An empty
            // tag maps to the genre only for a main genre. A tag-only spec puts the tag in the
            // genre row and selects nothing below.
            if ((spec.mGenre != null) && !spec.mGenre.isEmpty()) {
                genreOrTag = spec.mGenre;
                if ((spec.mTag == null) || (spec.mTag.isEmpty() && DiscoverController.isMainGenre(genreOrTag))) {
                    tagOrGenreId = spec.mGenre;
                }
                else {
                    tagOrGenreId = spec.mTag;
                }
            }
            else {
                genreOrTag = spec.mTag;
                tagOrGenreId = null;
            }
            // The subgenre selector's xml depends on the genre; reload it when that changes.

            if (subgenreSelector != null) {
                boolean subgenreContainerVisible = (subgenreContainer.getVisibility() == View.VISIBLE);
                if (debugLogging) LOG.debug("mSubgenreContainer visible:", subgenreContainerVisible);
                // The subgenre XML comes from the genre row value. It is reloaded only when its
                // resource id differs from subgenreXmlId, so repeated passes keep the loaded items
                // and their scroll position.
                Integer showSubgenreResource = (genreOrTag == null) ? null :
                        Controllers.getDiscoverController().getGenreResource(genreOrTag);
                if ((showSubgenreResource != null) && (showSubgenreResource != subgenreXmlId)) {
                    if (debugLogging) LOG.debug("Setting up subgenre items for", genreOrTag);
                    subgenreXmlId = showSubgenreResource;
                    subgenreSelector.loadXml(showSubgenreResource, "u", inflater, genreItemClickListener);
                    subgenreContainer.scrollTo(0, 0);
                }

                // The subgenre row is shown only when the current value has a subgenre resource,
                // and hidden otherwise.
                boolean subgenreContainerUseful = (showSubgenreResource != null);
                PeekAnimation.showOrHide(subgenreContainer, subgenreContainerUseful, observers, this);
            }


            if (genreSelector != null) {
                genreSelector.selectValueAndScroll(genreOrTag, rebindPending);
            }
            if (!limitedInteraction && genreScroll != null) {
                // Each row's background comes from GenreColors.lookup with the row's own character
                // key, faded by animateBackground.
                animateBackground(genreScroll, GenreColors.lookup(genreOrTag, 'g'));
            }
            if (subgenreSelector != null) {
                subgenreSelector.selectValueAndScroll(tagOrGenreId, rebindPending);
            }
            if (subgenreContainer != null) {
                animateBackground(subgenreContainer, GenreColors.lookup(genreOrTag, 'u'));
            }
            if (locationSelector != null) {
                String mGeonameId = null;
                // A geoname id of "0" counts as unset, and the plain location is used instead. If
                // both are missing or empty, "0" is selected.
                if (spec.mGeonameId != null && !spec.mGeonameId.equals("0"))
                    mGeonameId = spec.mGeonameId;
                else if (spec.mLocation != null)
                    mGeonameId = spec.mLocation;

                if (mGeonameId == null || mGeonameId.isEmpty())
                    mGeonameId = "0";
                locationSelector.selectValueAndScroll(mGeonameId, locationChanged);

                if (locationContainer != null) {
                    animateBackground(locationContainer, GenreColors.lookup(genreOrTag, 'l'));
                    // Opens the location row when the spec asks for it, but never closes it here.
                    // The call is unanimated, so it does not reset the spec.
                    setLocationsVisible(locationsVisible || spec.shouldShowLocations(), false);
                }
            }

            if (formatSelector != null) {
                // No format in the spec means "all"
                String mFormat = ((spec.mFormat != null) && !spec.mFormat.isEmpty()) ? spec.mFormat : "all";
                formatSelector.selectValueAndScroll(mFormat, rebindPending);

                if (formatContainer != null) {
                    animateBackground(formatContainer, GenreColors.lookup(genreOrTag, 'f'));
                    // Opens the format row when the spec asks for it, never closes it, and does
                    // not animate.
                    setFormatsVisible(formatsVisible || spec.shouldShowFormats(), false);
                }
            }
            // A zero width means the view is not laid out yet, so the rebind stays pending for
            // onLayout.
            if (rebindPending && (getWidth() != 0)) {
                // Laid out, so the selectors have scrolled.
                rebindPending = false;
            }
            // For a spec that cannot be followed, both follow containers are hidden regardless of
            // pinnedFollowVisible.
            if (!spec.isFollowable()) {
                followHidden = true;

                if (followContainerAlt != null) {
                    followContainerAlt.setVisibility(View.GONE);
                }
                if (followContainer != null) {
                    followContainer.setVisibility(View.GONE);
                }
            }
            else {
                followHidden = false;
                if (followButtonAlt != null) {
                    followButtonAlt.enableLowercaseLabels();
                    followButtonAlt.setTrackingUrls("discover_follow", "discover_unfollow");
                    // Both buttons get the same followable object for the spec, and the same
                    // tracking names.
                    followButtonAlt.setFollowable(Controllers.getAccountController().getFollowable(spec));
                    followButtonAlt.setClickable(true);
                }

                if (followContainerAlt != null) {
                    followContainerAlt.setVisibility(View.VISIBLE);
                    animateBackground(followContainerAlt, GenreColors.lookup(spec.mGenre, 'o'));
                }
                if (followButton != null) {
                    followButton.enableLowercaseLabels();
                    followButton.setTrackingUrls("discover_follow", "discover_unfollow");
                    followButton.setFollowable(Controllers.getAccountController().getFollowable(spec));
                    followButton.setClickable(true);

                    // The pinned button fades in over 300 ms after a 1000 ms delay on every pass
                    // with a followable spec.
                    followButton.setAlpha(0.0f);
                    followButton.animate()
                            .setDuration(300)
                            .setStartDelay(1000)
                            .alpha(1.0f)
                            .start();
                }

                // The pinned container is only re-shown if it was made visible through
                // setPinnedFollowVisibility(true).
                if ((followContainer != null) && pinnedFollowVisible) {
                    followContainer.setVisibility(View.VISIBLE);
                    animateBackground(followContainer, GenreColors.lookup(spec.mGenre, 'o'));
                }
            }
        }
    }

    /**
     * Shows each row's edit button only when DiscoverController reports visible custom genres or
     * locations.
     */
    public void updateEditContainers() {
        if (genreEditContainer != null) {
            if (debugLogging) {
                LOG.debug("genre editContainer.showEdit(", Controllers.getDiscoverController().getCustomItems(), ")");
            }
            genreEditContainer.setEditVisible(Controllers.getDiscoverController().hasVisibleGenres());
        }
        if (locationEditContainer != null) {
            if (debugLogging) {
                LOG.debug("location editContainer.showEdit(", Controllers.getDiscoverController().getCustomItems(), ")");
            }
            locationEditContainer.setEditVisible(Controllers.getDiscoverController().hasVisibleLocations());
        }
    }


    /**
     * Looks up and loads all selectors, sets each row to its "all" color, hides the collapsible
     * rows after layout, and wires the scroll and add/edit listeners. In the layout editor,
     * DiscoverController and the application object are skipped, and the selectors load without
     * custom items.
     */
    public void initViews() {
        Context context = getContext();
        if (!isInEditMode()) {
            app = (TellaTo) context.getApplicationContext();
            // Registers for DiscoverController changes, which arrive in onChanged.
            Controllers.getDiscoverController().addListener(this);
        }
        inflater = LayoutInflater.from(context);


        View genreHolder = findViewById(R.id.discover_controls_genre);

        if (genreHolder instanceof DiscoverSelectorDeux) {
            genreSelector = (DiscoverSelectorDeux) genreHolder;
            List customGenres = new ArrayList<>();
            if (!isInEditMode()) {
                customGenres = Controllers.getDiscoverController().getCustomItems();
            }
            // Loads the genre items along with any custom genres, keeping tag values under "t".
            genreSelector.loadXml(R.xml.discover_genre, "g", inflater, genreItemClickListener, "t", customGenres);
        }

        genreScroll = (ViewGroup) findViewById(R.id.discover_controls_genre_container);
        if (genreScroll != null) {
            genreScroll.setBackgroundColor(GenreColors.lookup("all", 'g'));
            // Every scroll of the genre row is saved as the controller's genre offset. setSpec
            // then restores that offset instead of scrolling to the selection.
            if (genreScroll instanceof BCHorizontalScrollView) {
                ((BCHorizontalScrollView) genreScroll).setOnScrollListener(new BCHorizontalScrollView.OnScrollListener() {
                    @Override
                    public void onScrolled(int x) {
                        Controllers.getDiscoverController().setGenreOffset(x);
                    }
                });
            }
        }

        View subgenreHolder = findViewById(R.id.discover_controls_subgenre);
        if (subgenreHolder instanceof DiscoverSelector) {
            subgenreSelector = (DiscoverSelector) subgenreHolder;
            // subgenreXmlId is set to match the XML loaded here, so updateControls reloads only
            // when the genre needs a different resource.
            subgenreXmlId = R.xml.discover_acoustic;
            subgenreSelector.loadXml(R.xml.discover_acoustic, "u", inflater, genreItemClickListener);

        }


        subgenreContainer = (ViewGroup) findViewById(R.id.discover_controls_subgenre_container);
        if (subgenreContainer != null) {
            // The subgenre, location and format rows start hidden once laid out, and are opened
            // later by updateControls or the toggles.
            PeekAnimation.hideAfterLayout(subgenreContainer, observers, this);
            subgenreContainer.setBackgroundColor(GenreColors.lookup("all", 'u'));
        }

        View locationHolder = findViewById(R.id.discover_controls_location);
        if (locationHolder instanceof DiscoverSelector) {
            locationSelector = (DiscoverSelector) locationHolder;
            List customLoc = new ArrayList<>();
            if (!isInEditMode()) {
                customLoc = Controllers.getDiscoverController().getLocationItems();
            }
            locationSelector.loadXmlWithEvent(R.xml.discover_location, "gn", inflater, genreItemClickListener, "gn", customLoc);
        }
        locationContainer = (ViewGroup) findViewById(R.id.discover_controls_location_container);
        if (locationContainer != null) {
            PeekAnimation.hideAfterLayout(locationContainer, observers, this);
            locationContainer.setBackgroundColor(GenreColors.lookup("all", 'l'));
            if (locationContainer instanceof BCHorizontalScrollView) {
                ((BCHorizontalScrollView) locationContainer).setOnScrollListener(new BCHorizontalScrollView.OnScrollListener() {
                    @Override
                    public void onScrolled(int x) {
                        Controllers.getDiscoverController().setLocationOffset(x);
                    }
                });
            }
        }

        View formatHolder = findViewById(R.id.discover_controls_format);
        if (formatHolder instanceof DiscoverSelector) {
            (formatSelector = (DiscoverSelector) formatHolder).loadXml(R.xml.discover_format, "f", inflater, genreItemClickListener);
        }
        formatContainer = (ViewGroup) findViewById(R.id.discover_controls_format_container);
        if (formatContainer != null) {
            PeekAnimation.hideAfterLayout(formatContainer, observers, this);
            formatContainer.setBackgroundColor(GenreColors.lookup("all", 'f'));
        }

        genreEditContainer = (DiscoverSelectorEditContainer) findViewById(R.id.discover_genre_edit_wrapper);
        if (genreEditContainer != null) {
            genreEditContainer.setAddGenreClickListener(addGenreListener);
            genreEditContainer.setEditGenresClickListener(editGenresListener);
        }
        locationEditContainer = (DiscoverSelectorEditContainer) findViewById(R.id.discover_location_edit_wrapper);
        if (locationEditContainer != null) {
            locationEditContainer.setAddLocationClickListener(addLocationListener);
            locationEditContainer.setEditLocationsClickListener(editLocationsListener);
        }

        // An empty default spec lets updateControls apply the initial selections, with colors set
        // directly because updatingFlag is still null.
        if (spec == null) {
            spec = new DiscoverSpec();
        }
        updateControls();
    }


}
