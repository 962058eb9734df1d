package com.mivevex.shared.network;

/**
 * Base class of the models that gson fills from the server's responses.
 */
public class NetworkModel {
}
