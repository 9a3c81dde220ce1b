/*
 * Holds a cluster's core count and its memory in megabytes, either given or measured on this
 * machine as a single node.
 */
package eu.obsavo.datahandler.mapreducehdfs;

import java.io.Serializable;
import java.lang.management.ManagementFactory;

/** The cluster report: its cores and memory. */
public class ClusterResources implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int cores;
    public final long maxNodeMemoryMB;
    public final long totalMemoryMB;

    public ClusterResources(int cores, long maxNodeMemoryMB, long totalMemoryMB) {
        this.cores = cores;
        this.maxNodeMemoryMB = maxNodeMemoryMB;
        this.totalMemoryMB = totalMemoryMB;
    }

    /** This machine as a cluster of one node. */
    public static ClusterResources ofThisMachine() {
        // Shifting by 20 divides bytes by 1,048,576, so 17,179,869,184 bytes become 16384 MB.
        long memoryMB = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() >> 20;
        // A single node, so the largest node's memory equals the total memory.
        return new ClusterResources(Runtime.getRuntime().availableProcessors(), memoryMB, memoryMB);
    }
}
