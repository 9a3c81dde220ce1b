// Stand-in for the host's API (com.rapidminer.*): the hierarchy of attribute value types.
package com.rapidminer.tools;

public final class Ontology {

    public static final int ATTRIBUTE_VALUE = 0;
    public static final int NUMERICAL = 1;
    public static final int INTEGER = 2;
    public static final int REAL = 3;
    public static final int NOMINAL = 4;
    public static final int POLYNOMINAL = 5;
    public static final int BINOMINAL = 6;
    public static final int STRING = 7;

    /** The parent of each value type; -1 above the root. */
    public static final Ontology ATTRIBUTE_VALUE_TYPE = new Ontology(new int[] { -1, 0, 1, 1, 0, 4, 4, 4 });

    private final int[] parents;

    private Ontology(int[] parents) {
        this.parents = parents;
    }

    /** True when the type is the given super type or lies below it. */
    public boolean isA(int type, int superType) {
        for (int t = type; t >= 0; t = parents[t]) {
            if (t == superType) {
                return true;
            }
        }
        return false;
    }
}
