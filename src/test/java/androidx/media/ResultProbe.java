package androidx.media;

import java.util.ArrayList;
import java.util.List;

/** A browser's result for MediaBrowserServiceCompat.onLoadChildren, which a car's client would get; keeps what is sent. */
public class ResultProbe<T> extends MediaBrowserServiceCompat.Result<T> {
    public final List<T> sent = new ArrayList<>();

    public ResultProbe() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent.add(result);
    }
}
