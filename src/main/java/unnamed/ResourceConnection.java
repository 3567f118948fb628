/*
 * Read-only StreamConnection over a bundled resource: both input openers go through
 * openInputStream, which looks the path up on the class path. Both output openers always throw
 * IOException, and close does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Special connectionn for getting data from resources.
 */
public final class ResourceConnection implements StreamConnection {

    /**
     * Resource path.
     */
    private String url;

    public ResourceConnection(String url) {
        this.url  = url;
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        throw new IOException();
    }

    public final OutputStream openOutputStream() throws IOException {
        throw new IOException();
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public final InputStream openInputStream() throws IOException {
        // The path is used as given, so a name without a leading slash resolves relative to this
        // class's package. A missing resource becomes an IOException rather than null.
        InputStream istream = getClass().getResourceAsStream(url);
        if (istream == null) {
            throw new IOException();
        }
        return istream;
    }

    public final void close() throws IOException {
    }
}
