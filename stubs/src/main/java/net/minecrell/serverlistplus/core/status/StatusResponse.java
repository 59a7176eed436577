/* Stand-in for the ServerListPlus API. */
package net.minecrell.serverlistplus.core.status;
public class StatusResponse {}
