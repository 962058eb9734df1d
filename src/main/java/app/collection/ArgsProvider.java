/*
 * Supplies the Bundle that CollectionPagerAdapter gives to each fragment it creates.
 */
package app.collection;

import android.os.Bundle;

public interface ArgsProvider {
    Bundle getArgs();
}
