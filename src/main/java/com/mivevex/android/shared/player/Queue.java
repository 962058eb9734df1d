/*
 * Holds an ordered list of track copies with a cursor (currentIndex) and a resume timecode, and
 * announces moves and edits as events through an observable. The list, cursor and timecode are
 * read and written under tracksLock, while the notifier and optional Handler sit behind
 * notifierLock; public methods take tracksLock and call private helpers that assume it is held.
 * Navigation through next, previous and playTrackAt moves the cursor, resets or sets the timecode
 * and then trims played history. The editing methods insert, replace or remove entries and shift
 * the cursor so it stays on its track where they can. Events are posted to the Handler when one is
 * set, otherwise delivered at once on the calling thread.
 */
package com.mivevex.android.shared.player;

import android.os.Handler;

import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.mivevex.android.shared.player.events.CurrentTrackDequeuedEvent;
import com.mivevex.android.shared.player.events.QueueMovedToNextEvent;
import com.mivevex.android.shared.player.events.QueueMovedToPreviousEvent;
import com.mivevex.android.shared.player.events.QueueContentsChangedEvent;
import com.mivevex.android.shared.player.events.QueueCurrentTrackChangedEvent;

public class Queue {
    private static final BCLog LOG = BCLog.PLAYER_LOG;
    private Handler handler;
    /**
     * -1 means nothing is selected; next() past the end can also leave it at or beyond size(),
     * where getCurrentTrack returns null.
     */
    private int currentIndex = -1;
    private int timecode = 0;
    /**
     * Guards tracks, currentIndex and timecode; the private helpers expect the caller to hold it.
     */
    private final Object tracksLock = new Object();
    /**
     * Guards notifier and handler, separate from the list lock.
     */
    private final Object notifierLock = new Object();
    // Per-thread list reused for track snapshots handed out by getTracks()
    private ThreadLocal<List<Track>> threadLocalCopy = new ThreadLocal<List<Track>>() {
        protected List<Track> createList() {
            return new ArrayList(25);
        }

        @Override
        protected List<Track> initialValue() {
            return createList();
        }
    };
    private final ArrayList<Track> tracks = new ArrayList<>();
    private WeakObservable notifier = new WeakObservable("queue");
    /**
     * How many already-played tracks may stay ahead of the cursor; 0 keeps none.
     */
    private int maxHistory = 0;

    public Queue(int maxHistorySize) {
        this.maxHistory = maxHistorySize;
    }

    public void setNotifier(WeakObservable notifier) {
        synchronized (this.notifierLock) {
            this.notifier = notifier;
        }
    }

    public void setHandler(Handler handler) {
        synchronized (this.notifierLock) {
            this.handler = handler;
        }
    }

    public WeakObservable getNotifier() {
        WeakObservable result;
        synchronized (this.notifierLock) {
            result = this.notifier;
        }
        return result;
    }

    /**
     * With a Handler, delivery is posted and the Runnable reads notifier only when it runs,
     * outside notifierLock, so it uses whatever notifier is set then; without a Handler, observers
     * run synchronously on this thread while notifierLock, and usually tracksLock, are held.
     */
    private void notifyListeners(final Object event) {
        synchronized (this.notifierLock) {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Queue.this.notifier != null) {
                            Queue.this.notifier.notifyObservers(event);
                        }
                    }
                });
            } else if (this.notifier != null) {
                this.notifier.notifyObservers(event);
            }
        }
    }

    /**
     * Returns this thread's reused list refilled with the current tracks, so a later getTracks or
     * indexOfTrackId call on the same thread overwrites it; read it before calling again.
     */
    public List<Track> getTracks() {
        List<Track> list;
        synchronized (this.tracksLock) {
            list = this.threadLocalCopy.get();
            list.clear();
            list.addAll(this.tracks);
        }
        return list;
    }

    public int size() {
        int size;
        synchronized (this.tracksLock) {
            size = this.tracks.size();
        }
        return size;
    }

    public Track getTrackAt(int index) {
        synchronized (this.tracksLock) {
            // Out-of-range indices, including -1, return null instead of throwing.
            if (index < 0 || this.tracks.size() <= index) {
                return null;
            }
            return this.tracks.get(index);
        }
    }

    public int getCurrentIndex() {
        int i;
        synchronized (this.tracksLock) {
            i = this.currentIndex;
        }
        return i;
    }

    public int getTimecode() {
        int i;
        synchronized (this.tracksLock) {
            i = this.timecode;
        }
        return i;
    }

    public void setTimecode(int timecode) {
        synchronized (this.tracksLock) {
            // size() takes tracksLock again, which works because Java monitors are reentrant; an
            // empty queue always stores 0.
            if (size() == 0) {
                timecode = 0;
            }
            this.timecode = timecode;
        }
    }

    public int indexOfTrackId(long trackId) {
        // Ids 0 and -1 are never searched for and give -1, the same as not found.
        if (trackId != 0 && trackId != -1) {
            synchronized (this.tracksLock) {
                // Scans the thread-local snapshot, so the first matching position wins.
                List<Track> tracks = getTracks();
                for (int i = 0; i < tracks.size(); i++) {
                    Track track = tracks.get(i);
                    if (track.toTrackInfo().getTrackID() == trackId) {
                        return i;
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    public Track getCurrentTrack() {
        Track findCurrentTrack;
        synchronized (this.tracksLock) {
            findCurrentTrack = findCurrentTrack();
        }
        return findCurrentTrack;
    }

    private Track findCurrentTrack() {
        if (this.currentIndex < 0 || this.currentIndex > this.tracks.size() - 1) {
            return null;
        }
        return this.tracks.get(this.currentIndex);
    }

    public boolean hasNext() {
        boolean hasNextUnlocked;
        synchronized (this.tracksLock) {
            hasNextUnlocked = hasNextUnlocked();
        }
        return hasNextUnlocked;
    }

    private boolean hasNextUnlocked() {
        // True when a track exists after the cursor: with 3 tracks, index 1 gives true and index 2
        // false; an empty queue at -1 gives false.
        return this.currentIndex < this.tracks.size() + (-1);
    }

    public Track next() {
        Track trackAtIndex;
        synchronized (this.tracksLock) {
            // The timecode resets whether or not a next track exists.
            this.timecode = 0;
            if (hasNextUnlocked()) {
                LOG.info("moving to next track");
                this.currentIndex++;
                // The move event is queued before trimHistory, whose events follow it.
                notifyListeners(new QueueMovedToNextEvent(this, true, 0));
                trackAtIndex = findCurrentTrack();
                trimHistory();
            } else {
                LOG.warn("no next track");
                // The cursor still advances past the end, e.g. from 2 to 3 in a 3-track queue, and
                // no event fires; previous() later clamps it back into range.
                this.currentIndex++;
                trackAtIndex = null;
            }
        }
        return trackAtIndex;
    }

    public Track peekNext() {
        synchronized (this.tracksLock) {
            if (hasNextUnlocked()) {
                return this.tracks.get(this.currentIndex + 1);
            }
            return null;
        }
    }

    /**
     * Index 0 has no previous; a cursor past the end still counts as having one.
     */
    private boolean hasPrevious() {
        return this.currentIndex > 0;
    }

    public Track playTrackAt(int index, boolean play) {
        Track track;
        synchronized (this.tracksLock) {
            track = setCurrentIndexInternal(index, play, 0);
        }
        return track;
    }

    public Track playTrackAtTimecode(int trackIndex, boolean play, int timecode) {
        Track track;
        synchronized (this.tracksLock) {
            track = setCurrentIndexInternal(trackIndex, play, timecode);
        }
        return track;
    }

    /**
     * Valid indices move the cursor, store the timecode, fire QueueCurrentTrackChangedEvent
     * carrying play, and trim history; anything else, such as index 3 in a 3-track queue, clears
     * the selection to -1 with no event.
     */
    private Track setCurrentIndexInternal(int trackIndex, boolean play, int timecode) {
        Track findCurrentTrack;
        if (trackIndex >= 0 && trackIndex < this.tracks.size()) {
            this.currentIndex = trackIndex;
            this.timecode = timecode;
            notifyListeners(new QueueCurrentTrackChangedEvent(this, play, timecode));
            findCurrentTrack = findCurrentTrack();
            trimHistory();
            LOG.info("Queue.setCurrentTrackInner set to", trackIndex, "with new track", findCurrentTrack != null ? findCurrentTrack.toTrackInfo().getTrackID() : null, "from timecode", timecode);
        } else {
            this.currentIndex = -1;
            this.timecode = 0;
            LOG.warn("Queue.setCurrentTrackInner cleared, track index out of range");
            findCurrentTrack = null;
        }
        return findCurrentTrack;
    }

    public Track previous() {
        Track previousInternal;
        synchronized (this.tracksLock) {
            previousInternal = previousInternal();
        }
        return previousInternal;
    }

    private Track previousInternal() {
        this.timecode = 0;
        if (hasPrevious()) {
            // Clamping handles a cursor left past the end: in a 3-track queue at index 3, min(2,
            // 2) selects the last track.
            this.currentIndex = Math.max(-1, Math.min(this.currentIndex - 1, this.tracks.size() - 1));
            notifyListeners(new QueueMovedToPreviousEvent(this, true, 0));
            return findCurrentTrack();
        }
        // From index 0 this deselects to -1 without an event; -1 stays -1.
        this.currentIndex--;
        if (this.currentIndex < -1) {
            this.currentIndex = -1;
        }
        return null;
    }

    public Track peekPrevious() {
        synchronized (this.tracksLock) {
            if (hasPrevious()) {
                // Uses the same clamp as previousInternal, so the peek matches what previous()
                // would return.
                return getTrackAt(Math.min(this.tracks.size() - 1, this.currentIndex - 1));
            }
            return null;
        }
    }

    // Drops the oldest played tracks once the history exceeds maxHistory (-1 means unlimited)
    private void trimHistory() {
        if (this.maxHistory == -1 || this.currentIndex <= this.maxHistory) {
            return;
        }
        // E.g. maxHistory 2 with the cursor at 5 removes the 3 oldest tracks and leaves the cursor
        // at 2.
        int toRemove = this.currentIndex - this.maxHistory;
        for (int i = 0; i < toRemove; i++) {
            this.tracks.remove(0);
        }
        this.currentIndex -= toRemove;
        if (this.currentIndex < -1) {
            this.currentIndex = -1;
            this.timecode = 0;
        }
        // Both events fire, with play false, after the list has shifted.
        notifyListeners(new QueueCurrentTrackChangedEvent(this, false, 0));
        notifyListeners(new QueueContentsChangedEvent(this));
    }

    public void addTrack(Track track) {
        synchronized (this.tracksLock) {
            // Inserts right after the current track: cursor 1 places it at 2, cursor -1 at the
            // front, and a cursor past the end is clamped so the track is appended.
            this.tracks.add(Math.min(this.currentIndex + 1, this.tracks.size()), track.copyTrack());
            notifyListeners(new QueueContentsChangedEvent(this));
        }
    }

    private void insertAfterCurrent(Collection<? extends Track> toInsert) {
        // A cursor at or past the end appends instead of indexing out of range.
        if (this.currentIndex >= this.tracks.size()) {
            this.tracks.addAll(copyTracks(toInsert));
        } else {
            this.tracks.addAll(this.currentIndex + 1, copyTracks(toInsert));
        }
        notifyListeners(new QueueContentsChangedEvent(this));
    }

    /**
     * Inserts before the current track and shifts the cursor by the inserted count so it stays on
     * the same track; a cursor of -1 would make addAll throw.
     */
    private void insertAtCurrent(Collection<? extends Track> toInsert) {
        this.tracks.addAll(this.currentIndex, copyTracks(toInsert));
        this.currentIndex += toInsert.size();
        notifyListeners(new QueueContentsChangedEvent(this));
    }

    public void appendTrack(Track track) {
        synchronized (this.tracksLock) {
            this.tracks.add(track.copyTrack());
            notifyListeners(new QueueContentsChangedEvent(this));
        }
    }

    /**
     * Unlike appendTrack, the event is sent after tracksLock is released.
     */
    public void addTracks(Collection<? extends Track> tracks) {
        synchronized (this.tracksLock) {
            appendCopies(tracks);
        }
        notifyListeners(new QueueContentsChangedEvent(this));
    }

    private void appendCopies(Collection<? extends Track> toAppend) {
        for (Track track : toAppend) {
            this.tracks.add(track.copyTrack());
        }
    }

    /**
     * Replaces the whole queue. CurrentTrackDequeuedEvent fires only if a track was selected
     * before.
     */
    public void appendAll(Collection<? extends Track> tracks) {
        boolean emitCurrentTrackChanged;
        synchronized (this.tracksLock) {
            emitCurrentTrackChanged = clearInternal();
            appendCopies(tracks);
        }
        notifyListeners(new QueueContentsChangedEvent(this));
        if (emitCurrentTrackChanged) {
            notifyListeners(new CurrentTrackDequeuedEvent(this));
        }
    }

    private static Collection<Track> copyTracks(Collection<? extends Track> source) {
        ArrayList<Track> result = new ArrayList<>(source.size());
        for (Track track : source) {
            result.add(track.copyTrack());
        }
        return result;
    }

    public void clear() {
        boolean emitCurrentTrackChanged;
        synchronized (this.tracksLock) {
            emitCurrentTrackChanged = clearInternal();
        }
        notifyListeners(new QueueContentsChangedEvent(this));
        if (emitCurrentTrackChanged) {
            notifyListeners(new CurrentTrackDequeuedEvent(this));
        }
    }

    /**
     * Returns true when the cursor was anything but -1, including a cursor already past the end.
     */
    private boolean clearInternal() {
        boolean isPlaying = true;
        this.tracks.clear();
        if (this.currentIndex == -1) {
            isPlaying = false;
        }
        this.currentIndex = -1;
        this.timecode = 0;
        return isPlaying;
    }

    /**
     * Sorts the caller's array in place, rebuilds the list without those positions, then lowers
     * the cursor by the removals before it. E.g. 5 tracks, cursor 3, indices {1,3}: tracks 0, 2
     * and 4 remain, the cursor becomes 2 and now points at old track 4, and
     * CurrentTrackDequeuedEvent fires.
     */
    private void removeIndices(int... indeces) {
        if (indeces.length != 0) {
            ArrayList<Track> newQueue = new ArrayList<>(this.tracks.size());
            Arrays.sort(indeces);
            int listLength = this.tracks.size();
            int lastCheckedIdx = 0;
            for (int i = 0; i < listLength; i++) {
                // When i reaches the next sorted index, the track is dropped and lastCheckedIdx
                // moves past every index up to i.
                if (lastCheckedIdx < indeces.length && i >= indeces[lastCheckedIdx]) {
                    while (i >= indeces[lastCheckedIdx]) {
                        lastCheckedIdx++;
                        if (lastCheckedIdx >= indeces.length) {
                            break;
                        }
                    }
                } else {
                    newQueue.add(this.tracks.get(i));
                }
            }
            boolean currentRemoved = false;
            int actualRemoved = 0;
            // The indices are sorted, so counting stops at the first one beyond the cursor.
            for (int i = 0; i < indeces.length; i++) {
                if (indeces[i] < this.currentIndex) {
                    actualRemoved++;
                } else if (indeces[i] != this.currentIndex) {
                    break;
                } else {
                    currentRemoved = true;
                }
            }
            this.tracks.clear();
            this.tracks.addAll(newQueue);
            this.currentIndex -= actualRemoved;
            if (this.currentIndex < -1) {
                this.currentIndex = -1;
                this.timecode = 0;
            }
            notifyListeners(new QueueContentsChangedEvent(this));
            if (currentRemoved) {
                notifyListeners(new CurrentTrackDequeuedEvent(this));
            }
        }
    }

    /**
     * Keeps only tracks equal to currentTrack, then puts queue before it and others after, each
     * step sending its own contents event. E.g. a 2-track queue leaves the kept track at index 2
     * with others from 3; if currentTrack is absent the list starts empty and the cursor ends on
     * the first of others.
     */
    public void setQueue(Track currentTrack, List<? extends Track> queue, List<? extends Track> others) {
        synchronized (this.tracksLock) {
            removeAllExcept(currentTrack);
            this.currentIndex = 0;
            insertAtCurrent(queue);
            insertAfterCurrent(others);
        }
    }

    /**
     * newCurrent is kept only if an equal track is already queued; otherwise the queue empties and
     * the cursor sits at 0 with no track.
     */
    public void replaceWithTrack(Track newCurrent) {
        synchronized (this.tracksLock) {
            removeAllExcept(newCurrent);
            this.currentIndex = 0;
            notifyListeners(new QueueContentsChangedEvent(this));
        }
    }

    private void removeAllExcept(Track toKeep) {
        // Sized for all tracks; trimmed to the number of tracks that do not equal toKeep.
        int[] indicesToRemove = new int[this.tracks.size()];
        int i = 0;
        int x = 0;
        for (Track track : this.tracks) {
            // Uses the Track.equals(Track) overload, so every equal copy is kept.
            if (!track.equals(toKeep)) {
                if (i < this.tracks.size()) {
                    indicesToRemove[x] = i;
                    x++;
                }
            }
            i++;
        }
        removeIndices(Arrays.copyOf(indicesToRemove, x));
    }

    private void truncateAfterCurrent() {
        // Keeps positions 0 through the cursor; a cursor of -1 keeps nothing.
        List<Track> newList = new ArrayList<>(this.currentIndex + 1);
        int listLength = this.tracks.size();
        for (int i = 0; i <= this.currentIndex && i < listLength; i++) {
            newList.add(this.tracks.get(i));
        }
        this.tracks.clear();
        this.tracks.addAll(newList);
    }

    /**
     * Only one contents event is sent, after the truncated list has been refilled.
     */
    public void replaceUpcoming(Collection<? extends Track> other) {
        synchronized (this.tracksLock) {
            truncateAfterCurrent();
            appendCopies(other);
        }
        notifyListeners(new QueueContentsChangedEvent(this));
    }
}
