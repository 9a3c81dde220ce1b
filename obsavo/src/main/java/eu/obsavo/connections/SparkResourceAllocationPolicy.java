package eu.obsavo.connections;

/** How the resources of a Spark job are chosen. */
public enum SparkResourceAllocationPolicy {
    /** The Spark settings of the connection as they are. */
    DEFAULT,
    /** Sized from the cluster report by the operator's resource parameters. */
    STATIC_HEURISTIC,
    /** As the static heuristic, for a pushed down process on many nodes. */
    STATIC_HEURISTIC_MULTI_NODE_PUSHDOWN
}
