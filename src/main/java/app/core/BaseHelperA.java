/*
 * Concrete, non-final HelperBase subclass that declares no members of its own.
 */
package app.core;

public class BaseHelperA extends HelperBase {}
