// Stand-in for the host's API (com.rapidminer.*): the ordered input or output ports of an operator, or of
// the inner side of a sub-process.
package com.rapidminer.operator.ports;

import com.rapidminer.operator.Operator;

import java.util.ArrayList;
import java.util.List;

public abstract class Ports<T extends Port> {

    private final Operator owner;
    private final boolean inner;
    private final List<T> ports = new ArrayList<>();
    private final List<Runnable> connectionListeners = new ArrayList<>();

    /** Ports of the owner, on the inner side of one of its sub-processes when inner is set. */
    protected Ports(Operator owner, boolean inner) {
        this.owner = owner;
        this.inner = inner;
    }

    protected abstract T newPort(String name);

    public T createPort(String name) {
        T port = newPort(name);
        ports.add(port);
        return port;
    }

    public T getPortByName(String name) {
        return ports.stream().filter(port -> port.getName().equals(name)).findFirst().orElse(null);
    }

    public T getPortByIndex(int index) {
        return ports.get(index);
    }

    public List<T> getAllPorts() {
        return new ArrayList<>(ports);
    }

    public void removePort(T port) {
        ports.remove(port);
    }

    /** The listener runs whenever one of these ports is connected. */
    public void addConnectionListener(Runnable listener) {
        connectionListeners.add(listener);
    }

    void connectionChanged() {
        connectionListeners.forEach(Runnable::run);
    }

    public Operator getOwner() {
        return owner;
    }

    public boolean isInner() {
        return inner;
    }
}
