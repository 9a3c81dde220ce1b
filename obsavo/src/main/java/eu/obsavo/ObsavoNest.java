/*
 * Runs its sub-process inside one HadoopContext per execution. doWork resets the holder's context,
 * resolves the connection, passes it to the connection output port, and opens the context around
 * the inner run. It closes the context before it passes the inner sinks' data to the output ports.
 * Enclosed operators reach the context and the connection through getHadoopContext and
 * getCurrentConnection, which delegate to the holder.
 */
package eu.obsavo;

import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.PortPairExtender;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeInt;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.HadoopContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a cluster connection for the operators in its sub-process: opens the connection's context,
 * runs the sub-process and closes the context. What reaches its inner sinks comes out of its output
 * ports.
 */
public class ObsavoNest extends OperatorChain implements ObsavoConnectionProvider, ObsavoConnectionHolder.ObsavoConnectionParameterHandler {

    public static final String PARAMETER_SAMPLE_SIZE = "sample_size";

    /**
     * The holder's constructor adds the nest's "connection" ports.
     */
    private final ObsavoConnectionHolder connectionHolder = new HdfsConnectionHolder(this);
    /**
     * Pairs the inner sinks named "output" with output ports; start() creates the first pair, and
     * the pass-through rule copies the sinks' metadata to the outputs.
     */
    private final PortPairExtender outputExtender = new PortPairExtender("output", getSubprocess(0).getInnerSinks(), getOutputPorts());

    public ObsavoNest(OperatorDescription description) {
        super(description, "Obsavo Nest");
        outputExtender.start();
        getTransformer().addRule(outputExtender.makePassThroughRule());
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>(connectionHolder.getConnectionParameter());
        // Accepts 1 to Integer.MAX_VALUE rows and defaults to 10000.
        types.add(new ParameterTypeInt(PARAMETER_SAMPLE_SIZE, "The number of rows of a Hive table read into memory where an operator needs it there.",
                1, Integer.MAX_VALUE, 10000, true));
        return types;
    }

    @Override
    public void doWork() throws OperatorException {
        // Resetting first gives each run a fresh context on the connection resolved just below.
        connectionHolder.resetHadoopContext();
        connectionHolder.initializeConnectionEntry();
        connectionHolder.getConnectionSelector().passDataThrough();
        // Closing the context closes any file system opened during the run, even when the
        // sub-process throws; a failure while closing becomes an OperatorException.
        try (HadoopContext context = getHadoopContext()) {
            super.doWork();
        } catch (IOException e) {
            throw new OperatorException("Closing the cluster connection failed", e);
        }
        // Reached only after a normal run and close, so an exception above means no outputs are
        // delivered.
        outputExtender.passDataThrough();
    }

    public int getSampleSize() throws OperatorException {
        return getParameterAsInt(PARAMETER_SAMPLE_SIZE);
    }

    @Override
    public HadoopContext getHadoopContext() {
        return connectionHolder.getHadoopContext();
    }

    @Override
    public ObsavoConnectionHolder getConnectionHolder() {
        return connectionHolder;
    }

    @Override
    public ObsavoConnectionEntry getCurrentConnection() {
        return connectionHolder.getCurrentConnection();
    }
}
