package eu.obsavo;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.HadoopContext;

/** An operator that works with a cluster connection. */
public interface ObsavoConnectionProvider {

    ObsavoConnectionEntry getCurrentConnection();

    HadoopContext getHadoopContext();
}
