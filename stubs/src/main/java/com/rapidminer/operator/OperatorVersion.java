// Stand-in for the host's API (com.rapidminer.*): a version, such as an operator's compatibility level.
package com.rapidminer.operator;

import java.util.Arrays;

public class OperatorVersion implements Comparable<OperatorVersion> {

    private final int[] parts;

    /** A version such as "7.4.1". */
    public OperatorVersion(String version) {
        parts = Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    @Override
    public int compareTo(OperatorVersion other) {
        return Arrays.compare(parts, other.parts);
    }

    public boolean isAtMost(OperatorVersion other) {
        return compareTo(other) <= 0;
    }

    @Override
    public String toString() {
        return String.join(".", Arrays.stream(parts).mapToObj(String::valueOf).toArray(String[]::new));
    }
}
