/*
 * Fragment tab spec for fan subtabs: passes title, fragment class and arguments up, and supplies
 * the fan_container_subtab layout id.
 */
package app.fan.collection;

import android.os.Bundle;

import com.mivevex.android.R;

import app.tabs.FragmentTabSpec;

public class FanSubtabItem extends FragmentTabSpec {
    public FanSubtabItem(CharSequence title, Class<?> clazz, Bundle args) {
        super(title, clazz, args);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fan_container_subtab;
    }
}
