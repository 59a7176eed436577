/* Stand-in for the ServerListPlus API. */
package net.minecrell.serverlistplus.core.replacement;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
public final class ReplacementManager {
    private static final Set<DynamicReplacer> DYNAMIC = new CopyOnWriteArraySet<>();
    private ReplacementManager() {}
    public static Set<DynamicReplacer> getDynamic() { return DYNAMIC; }
}
