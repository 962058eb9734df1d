package app.core;

/**
 * Base class of the message helpers.
 */
public class HelperBase {
}
