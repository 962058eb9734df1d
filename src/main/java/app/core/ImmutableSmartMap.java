/*
 * Smart map whose makeImmutable first wraps every repeated-field list value in an unmodifiable
 * view, covering both the array-backed entries and the overflow entries, and only then lets the
 * base class make the map itself immutable.
 */
package app.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ImmutableSmartMap extends SmartMapBase {

  public ImmutableSmartMap() {
    super(null);
  }

  @Override
  public final void makeImmutable() {
    // Skipped once the map is already immutable, so a second call does not wrap the same lists
    // again.
    if (!isImmutable()) {
      // repeated values are wrapped so they can no longer be changed
      for (int i = 0; i < size(); i++) {
        final Map.Entry entry = getArrayEntry(i);
        SmartMapEntry mapEntry = (SmartMapEntry) entry;
        // Array entries carry their field descriptor on the SmartMapEntry rather than as the key.
        FieldDescriptorView desc = (FieldDescriptorView) mapEntry.getFieldDescriptor();
        if (desc.isRepeated()) {
          entry.setValue(Collections.unmodifiableList((List) entry.getValue()));
        }
      }

      // Overflow entries are keyed directly by their field descriptor.
      for (final Map.Entry entry : (Iterable<Map.Entry>) getOverflowEntries()) {
        FieldDescriptorView desc = (FieldDescriptorView) entry.getKey();
        if (desc.isRepeated()) {
          entry.setValue(Collections.unmodifiableList((List) entry.getValue()));
        }
      }
    }

    super.makeImmutable();
  }
}
