package subtitle2;

import androidx.media3.common.text.Cue;

/** A cue with the times, in microseconds, at which it starts and ends. */
public final class TimedCue {

    public final Cue cue;
    public final long start;
    public final long end;

    public TimedCue(Cue cue, long start, long end) {
        this.cue = cue;
        this.start = start;
        this.end = end;
    }
}
