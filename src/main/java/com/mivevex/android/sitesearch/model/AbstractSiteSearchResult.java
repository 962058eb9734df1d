package com.mivevex.android.sitesearch.model;

public abstract class AbstractSiteSearchResult implements Comparable<AbstractSiteSearchResult> {
  public abstract int getScore();

  @Override
  public int compareTo(AbstractSiteSearchResult o) {
    // Sorts by ascending score, so lower scores come first.
    return getScore() - o.getScore();
  }
}
