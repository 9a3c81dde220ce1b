/*
 * Resolves an operator's cluster connection, either from a connected "connection" input port or
 * from a repository-location parameter read as a properties file. It passes that connection on to
 * a "connection" output port and lazily builds one HadoopContext on it. initializeConnectionEntry
 * must run before getConnectionSelector's passDataThrough or getHadoopContext, because both read
 * the connection field that it sets.
 */
package eu.obsavo;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeRepositoryLocation;
import com.rapidminer.repository.RepositoryLocation;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.HadoopContext;

import java.io.IOException;
import java.util.List;

/**
 * The connection holder of an operator outside a nest: a parameter locating a stored connection
 * entry in the repository, and a connection input port passed through to an output port. A
 * connected port wins over the parameter.
 */
public class HdfsConnectionHolder implements ObsavoConnectionHolder {

    public static final String PARAMETER_CONNECTION = "connection";

    private final Operator operator;
    private final InputPort connectionInput;
    private final OutputPort connectionOutput;
    private ObsavoConnectionEntry connection;
    private HadoopContext hadoopContext;

    public HdfsConnectionHolder(Operator operator) {
        this.operator = operator;
        // Both ports are named "connection" and are created while the operator is being built.
        connectionInput = operator.getInputPorts().createPort("connection");
        connectionOutput = operator.getOutputPorts().createPort("connection");
    }

    @Override
    public List<ParameterType> getConnectionParameter() {
        return List.of(new ParameterTypeRepositoryLocation(PARAMETER_CONNECTION, "The stored cluster connection (unless the connection port is connected)",
                true, false, false, true, false, false));
    }

    @Override
    public void resetHadoopContext() {
        hadoopContext = null;
    }

    @Override
    public void initializeConnectionEntry() throws UserError {
        // When the port is connected, the parameter is not read at all, even if it is set.
        if (connectionInput.isConnected()) {
            connection = connectionInput.getData(ObsavoConnectionEntry.class);
            return;
        }
        String location = operator.getParameterAsString(PARAMETER_CONNECTION);
        // An unset parameter gives null here and becomes a user error before any repository
        // lookup.
        if (location == null) {
            throw new UserError(operator, "obsavo.connection_missing");
        }
        RepositoryLocation entry = operator.getParameterAsRepositoryLocationFolder(PARAMETER_CONNECTION);
        try {
            // The location is resolved to a real file path and parsed as properties; a read
            // failure becomes a user error that names the location string.
            connection = ObsavoConnectionEntry.read(entry.getRealPath());
        } catch (IOException e) {
            throw new UserError(operator, e, "obsavo.connection_unreadable", location);
        }
    }

    @Override
    public ConnectionSelector getConnectionSelector() {
        // The lambda reads the field when it is called, so it delivers whatever connection
        // initializeConnectionEntry last set.
        return () -> connectionOutput.deliver(connection);
    }

    @Override
    public HadoopContext getHadoopContext() {
        // Built once and cached until resetHadoopContext; without a reset, a context keeps the
        // connection it was made with.
        if (hadoopContext == null) {
            hadoopContext = new HadoopContext(connection);
        }
        return hadoopContext;
    }

    @Override
    public ObsavoConnectionEntry getCurrentConnection() {
        return connection;
    }
}
