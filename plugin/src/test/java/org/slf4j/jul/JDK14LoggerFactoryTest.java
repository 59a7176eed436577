/*
 * Checks that the factory maps "root", in any letter case, to the JUL root logger named "", and
 * gives the same adapter back for a repeated name.
 */
package org.slf4j.jul;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JDK14LoggerFactoryTest {

    @Test
    void rootMapsToTheJulRootLoggerAndEachNameHasOneAdapter() {
        JDK14LoggerFactory factory = new JDK14LoggerFactory();
        assertEquals("", factory.getLogger("root").getName());
        assertSame(factory.getLogger("ROOT"), factory.getLogger("Root"));
        assertSame(factory.getLogger("pv"), factory.getLogger("pv"));
        assertEquals("pv", factory.getLogger("pv").getName());
    }
}
