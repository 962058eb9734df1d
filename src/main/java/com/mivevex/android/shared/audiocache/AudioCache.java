/*
 * Keyed audio store in bytes. contains and get look up a key; get returns an Entry to read and
 * then close. edit returns an Editor to write, then commit or abort. The other methods clear,
 * flush and size the store.
 */
package com.mivevex.android.shared.audiocache;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

public interface AudioCache {

    interface Entry {
        public InputStream getInputStream();
        public long getLength();
        public void close();
    }

    interface Editor {
        public OutputStream getOutputStream();
        public void commit();
        public void abort();
        public void commitAsync();
    }

    boolean contains(String key);

    Entry get(String key);

    Editor edit(String key);

    void clear();

    void clear(Collection<String> key);

    void flush();

    long getSize();

    long getMaxSize();

    void setMaxSize(long bytes);
}
