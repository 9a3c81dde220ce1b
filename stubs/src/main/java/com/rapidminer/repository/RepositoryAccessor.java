// Stand-in for the host's API (com.rapidminer.*): what a process may access in the repositories; the
// stand-in restricts nothing.
package com.rapidminer.repository;

public class RepositoryAccessor {
}
