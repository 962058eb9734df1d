/*
 * Saves story groups into a Bundle as an array of their names and rebuilds them from it. Only the
 * names survive the round trip; rebuilt groups get null as their second constructor argument.
 */
package com.mivevex.android.home.util;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.mivevex.tellato.home.data.StoryGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StoryGroupUtils {

    public static void populateBundle(Bundle toPopulate, Collection<StoryGroup> category, String groupNamesKey) {
        String[] groupArray = new String[category.size()];
        // Names fill the array in the collection's iteration order; an empty collection stores an
        // empty array.
        int i=0;
        for (StoryGroup group : category) {
            groupArray[i] = group.getName();
            i++;
        }
        toPopulate.putStringArray(groupNamesKey, groupArray);
    }

    @Nullable
    public static Collection<StoryGroup> extractFromBundle(Bundle bundle, String groupNamesKey) {
        List<StoryGroup> result;
        // An absent key yields null, while a key present without a string array throws.
        if (!bundle.containsKey(groupNamesKey)) {
            result = null;
        } else {
            String[] groupArray = bundle.getStringArray(groupNamesKey);
            if (groupArray == null) {
                throw new IllegalArgumentException("Bundle does not contain group names (for key: \"" + groupNamesKey + "\")");
            }
            result = new ArrayList<>(groupArray.length);
            for (String name : groupArray) {
                result.add(new StoryGroup(name, null));
            }
        }
        return result;
    }
}
