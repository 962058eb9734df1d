/*
 * Strategy for FuzzyMatch.match: canonicalizes the query text, turns each item into scored
 * candidate matches, then builds per-character details.
 */
package com.mivevex.shared.search;

import java.util.List;

public interface Fuzzer<ItemType, ExtraType> {
  String canonicalForSearch(String s);

  String canonicalForDetails(String s);

  List<Match<ItemType, ExtraType>> makeScores(String s, ItemType t);

  List<Integer> makeDetails(String s, ItemType t, ExtraType e);
}
