package eu.obsavo.datahandler;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.channel.ObsavoProxyChannel;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;

import java.io.IOException;

/** What is open on a connection while operators work with it; closing it closes the file system. */
public class HadoopContext implements AutoCloseable {

    private final ObsavoConnectionEntry connectionEntry;
    private MapReduceHDFSHandler mapReduceHDFSHandler;

    public HadoopContext(ObsavoConnectionEntry connectionEntry) {
        this.connectionEntry = connectionEntry;
    }

    /** The connections here are direct, so the channel's handle closes nothing. */
    public ObsavoProxyChannel.ProxyHandle startProxyChannel() {
        return () -> { };
    }

    public synchronized MapReduceHDFSHandler getMapReduceHDFSHandler() {
        if (mapReduceHDFSHandler == null) {
            mapReduceHDFSHandler = new MapReduceHDFSHandler(connectionEntry);
        }
        return mapReduceHDFSHandler;
    }

    public ObsavoConnectionEntry getConnectionEntry() {
        return connectionEntry;
    }

    @Override
    public synchronized void close() throws IOException {
        if (mapReduceHDFSHandler != null) {
            mapReduceHDFSHandler.close();
            mapReduceHDFSHandler = null;
        }
    }
}
