/*
 * Visitor that empties another message's extensions by casting it to ExtensionContainer.
 */
package app.core;

public final class ClearingVisitor extends Visitor {
  @Override
  public final void clear(Object other) {
    ExtensionContainer bits = (ExtensionContainer) other;
    bits.extensions.clear();
  }
}
