package eu.obsavo;

import com.rapidminer.operator.UserError;
import com.rapidminer.parameter.ParameterType;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.HadoopContext;

import java.util.List;

/** Holds an operator's cluster connection: its parameter, its port and the context opened on it. */
public interface ObsavoConnectionHolder {

    /** An operator whose connection a holder keeps. */
    interface ObsavoConnectionParameterHandler {

        ObsavoConnectionHolder getConnectionHolder();
    }

    /** Passes the connection from the connection input port on to the output port. */
    interface ConnectionSelector {

        void passDataThrough();
    }

    List<ParameterType> getConnectionParameter();

    /** Forgets the context, so the next one is opened on the current connection. */
    void resetHadoopContext();

    /** Takes the connection from the port when connected, else from the parameter. */
    void initializeConnectionEntry() throws UserError;

    ConnectionSelector getConnectionSelector();

    HadoopContext getHadoopContext();

    ObsavoConnectionEntry getCurrentConnection();
}
