package com.mivevex.artistapp.data;

/**
 * A band that the signed-in artist-app user manages, as the artistapp sync returns it.
 */
public class Band {
}
