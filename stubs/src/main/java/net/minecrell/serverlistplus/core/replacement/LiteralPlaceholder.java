/* Stand-in for the ServerListPlus API. */
package net.minecrell.serverlistplus.core.replacement;
public abstract class LiteralPlaceholder implements DynamicReplacer {
    protected LiteralPlaceholder(String literal) {}
}
