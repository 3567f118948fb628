package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ConnectionFactory {
    private ConnectionFactory() {
    }

    public static StreamConnection open(String url)
            throws IOException, IllegalArgumentException, NullPointerException {
        if (url == null) {
            throw new NullPointerException();
        }

        if (url.startsWith("resource://")) {
            return new ResourceConnection(url.substring("resource://".length()));
        }
        if (url.startsWith("rms://")) {
            return new RecordStoreConnection(url.substring("rms://".length()));
        }
        if (url.startsWith("file://")) {
            return (StreamConnection) Connector.open(url);
        }

        throw new IllegalArgumentException();
    }
}
