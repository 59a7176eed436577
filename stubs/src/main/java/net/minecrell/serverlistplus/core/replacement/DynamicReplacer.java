/* Stand-in for the ServerListPlus API. */
package net.minecrell.serverlistplus.core.replacement;
import net.minecrell.serverlistplus.core.status.StatusResponse;
public interface DynamicReplacer { String replace(StatusResponse response, String s); }
