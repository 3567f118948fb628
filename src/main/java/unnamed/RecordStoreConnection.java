/*
 * Adapts a single record of a named RMS record store to the StreamConnection interface. Reading
 * copies record 1 into memory when the stream is opened, and the store is closed again right away.
 * Writing collects bytes in memory, and nothing reaches the store until close. close then adds the
 * bytes as a record if the store is empty, or overwrites record 1 otherwise. Each connection
 * allows one open input stream and one open output stream until close.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreConnection implements StreamConnection {
  private String recordName;
  private ByteArrayInputStream inputBuffer;
  private ByteArrayOutputStream outputBuffer;

  public RecordStoreConnection(String name) {
    this.recordName = name;
  }

  public final DataInputStream openDataInputStream() throws IOException {
    return new DataInputStream(this.openInputStream());
  }

  public final InputStream openInputStream() throws IOException {
    RecordStore rms = null;
    // A second open without a close in between fails, because close is what clears inputBuffer.
    if (this.inputBuffer != null) {
      throw new RecordStreamException();
    } else {
      try {
        // Passing false means the store is not created. A missing store raises
        // RecordStoreException, which is reported as RecordStreamException.
        rms = RecordStore.openRecordStore(this.recordName, false);
        if (rms.getNumRecords() > 0) {
          byte[] data = rms.getRecord(1);
          this.inputBuffer = new ByteArrayInputStream(data);
          return this.inputBuffer;
        } else {
          throw new RecordStreamException();
        }
      } catch (RecordStoreException e) {
        throw new RecordStreamException();
      } finally {
        // The record bytes are already copied into the returned stream, so closing the store here
        // does not affect reading.
        try {
          if (rms != null) {
            rms.closeRecordStore();
          }
        } catch (Exception e) {
          ;
        }

      }
    }
  }

  public final DataOutputStream openDataOutputStream() throws IOException {
    return new DataOutputStream(this.openOutputStream());
  }

  public final OutputStream openOutputStream() throws IOException {
    if (this.outputBuffer != null) {
      throw new IOException("already created OutputStream for RecordStore");
    } else {
      // The buffer starts at 1024 bytes and grows as needed.
      this.outputBuffer = new ByteArrayOutputStream(1024);
      return this.outputBuffer;
    }
  }

  public final void close() throws IOException {
    RecordStore rms;
    if (this.inputBuffer != null) {
      try {
        ByteArrayInputStream in = this.inputBuffer;
        in.close();
      } catch (Throwable e) {
        ;
      }

      this.inputBuffer = null;
    }

    if (this.outputBuffer != null) {
      rms = null;

      try {
        // Passing true creates the store on the first save.
        rms = RecordStore.openRecordStore(this.recordName, true);
        if (rms.getNumRecords() <= 0) {
          rms.addRecord(this.outputBuffer.toByteArray(), 0, this.outputBuffer.size());
        } else {
          rms.setRecord(1, this.outputBuffer.toByteArray(), 0, this.outputBuffer.size());
        }
      } catch (RecordStoreException e) {
        // A store failure propagates as an IOException. If the store could not be opened,
        // outputBuffer is left set, because the clearing lines are skipped.
        throw new IOException(e.toString());
      } finally {
        if (rms != null) {
          try {
            rms.closeRecordStore();
          } catch (Exception e) {
            ;
          }

          this.outputBuffer = null;
        }
      }

      this.outputBuffer = null;
    }

  }
}
