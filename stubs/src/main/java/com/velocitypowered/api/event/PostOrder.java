// Stand-in for Velocity's PostOrder: handlers run in the order of these constants.
package com.velocitypowered.api.event;

public enum PostOrder {
    NORMAL, LATE, LAST
}
