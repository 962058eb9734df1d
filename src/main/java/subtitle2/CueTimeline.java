package subtitle2;

import androidx.media3.common.C;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.Subtitle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Timed cues, looked up by their sorted start and end times. */
public final class CueTimeline implements Subtitle {

    public final List<TimedCue> cues;
    /**
     * Start and end of cue i sit at 2i and 2i+1, in list order; getCues() relies on this pairing, so
     * this array is never sorted.
     */
    public final long[] bounds;
    public final long[] sortedBounds;

    public CueTimeline(List<TimedCue> cues) {
        this.cues = Collections.unmodifiableList(new ArrayList<>(cues));
        this.bounds = new long[2 * cues.size()];
        for (int i = 0; i < cues.size(); i++) {
            TimedCue timedCue = cues.get(i);
            int boundsIndex = i * 2;
            this.bounds[boundsIndex] = timedCue.start;
            this.bounds[boundsIndex + 1] = timedCue.end;
        }
        // Sorted copy for index lookups; bounds stays paired with cues. Cues [5,10] and [2,8] give
        // bounds {5,10,2,8} and sortedBounds {2,5,8,10}.
        this.sortedBounds = Arrays.copyOf(this.bounds, this.bounds.length);
        Arrays.sort(this.sortedBounds);
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        int index = Util.binarySearchCeil(sortedBounds, timeUs, false, false);
        // An index equal to the length means no such bound and is reported as -1.
        return index < sortedBounds.length ? index : C.INDEX_UNSET;
    }

    @Override
    public long getEventTime(int index) {
        Assertions.checkArgument(index >= 0);
        Assertions.checkArgument(index < sortedBounds.length);
        return sortedBounds[index];
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        ArrayList<Cue> result = new ArrayList<>();
        ArrayList<TimedCue> cuesWithoutLine = new ArrayList<>();
        for (int i = 0; i < cues.size(); i++) {
            // Start is inclusive and end exclusive, so a cue ending exactly at timeUs is not
            // returned.
            if (bounds[i * 2] <= timeUs && timeUs < bounds[i * 2 + 1]) {
                TimedCue timedCue = cues.get(i);
                // -3.4028235E38F marks a cue whose line is not set
                if (timedCue.cue.line == -3.4028235E38F) {
                    cuesWithoutLine.add(timedCue);
                } else {
                    result.add(timedCue.cue);
                }
            }
        }
        // Order the cues without a line by their start time.
        Collections.sort(
                cuesWithoutLine, (first, second) -> Long.compare(first.start, second.start));
        // If two cues are overlapping, place the cue with the earliest start time in the lowest
        // line.
        for (int i = 0; i < cuesWithoutLine.size(); i++) {
            // The i-th cue without a line gets -1 - i: the earliest start gets -1, the next -2,
            // and so on.
            result.add(
                    cuesWithoutLine
                            .get(i)
                            .cue
                            .buildUpon()
                            .setLine((-1 - i), 1)
                            .build());
        }
        return result;
    }

    @Override
    public int getEventTimeCount() {
        return sortedBounds.length;
    }
    }
