/* Stand-in for the ProtocolLib API. */
package com.comphenix.protocol.events;
public enum ListenerPriority { NORMAL }
