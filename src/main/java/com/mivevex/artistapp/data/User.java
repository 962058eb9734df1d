package com.mivevex.artistapp.data;

/**
 * The signed-in artist-app user, as the artistapp sync returns it.
 */
public class User {
}
