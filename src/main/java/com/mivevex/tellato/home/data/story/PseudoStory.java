/*
 * Story contract that redeclares equals and hashCode, which Object already supplies.
 */
package com.mivevex.tellato.home.data.story;

public interface PseudoStory extends Story {

    @Override
    public boolean equals(Object object);
    @Override
    public int hashCode();

}
