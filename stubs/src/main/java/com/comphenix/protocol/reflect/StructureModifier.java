/* Stand-in for the ProtocolLib API. */
package com.comphenix.protocol.reflect;
import java.util.*;
public class StructureModifier<T> {
    private final Map<Integer, T> values = new HashMap<>();
    /**
     * Any index works here; ProtocolLib bounds-checks it.
     */
    public T read(int index) { return values.get(index); }
    public StructureModifier<T> write(int index, T value) { values.put(index, value); return this; }
}
