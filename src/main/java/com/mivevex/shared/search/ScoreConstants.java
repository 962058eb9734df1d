package com.mivevex.shared.search;

/**
 * Score weights used by FuzzyMatch; lower scores are better matches.
 */
public interface ScoreConstants {
  /**
   * Negative weights reward matches and positive ones penalize, so a good total is below zero.
   */
  int TEXT_MATCH = -400;
  int TEXT_MOVED = 100;
  int TEXT_BAD = 50;
  int TEXT_MISSING = 25;
  int CHAR_MISSING = 20;
  int CHAR_INNER = -100;
  int CHAR_INITIAL = -500;
  int CHAR_OFFSET = 10;
}
