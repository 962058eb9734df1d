/*
 * Holds one fixed FragmentTabSpec reference, exposed both as a public final field and through a
 * getter.
 */
package app.wrapper;

import app.tabs.FragmentTabSpec;

public class ValueWrapper {
    public final FragmentTabSpec inner;

    public ValueWrapper(FragmentTabSpec inner) {
        this.inner = inner;
    }

    public FragmentTabSpec getInner() {
        return inner;
    }
}
