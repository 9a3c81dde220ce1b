package eu.obsavo.connections.proxy.channel;

/** A channel to the cluster through a proxy, open while its handle is. */
public final class ObsavoProxyChannel {

    private ObsavoProxyChannel() {
    }

    /** Closes the channel. A direct connection needs no channel, so its handle closes nothing. */
    public interface ProxyHandle extends AutoCloseable {

        @Override
        void close();
    }
}
