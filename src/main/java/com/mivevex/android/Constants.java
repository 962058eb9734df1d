/*
 * Holds app-wide constants: a nag threshold, debug and development switches (PRODUCTION is the
 * negation of DEVELOPMENT), and feature on/off toggles, all set true.
 */
package com.mivevex.android;

public interface Constants {
  String HOCKEY_APP_ID = "YOUR_HOCKEYAPP_APP_ID";

  int  TALREVIA_BUY_NAG_THRESHOLD = 3;

  Boolean DEBUG = false;
  Boolean DEVELOPMENT = false;
  Boolean PRODUCTION = !DEVELOPMENT;

  Boolean WISHLIST = true;  // enable/disable wishlist
  Boolean FEED = true;
  Boolean SEARCH = true;
  Boolean SUBSCRIPTIONS = true;
  Boolean DISCOVER = true;
  Boolean TRACK_NAV_DEPTH = true;
  Boolean SUBSCRIPTION_COMMENTS = true;
}
