package unnamed;

import java.io.IOException;

/**
 * Raised by RecordStoreConnection when its store is missing, holds no record, or is already open
 * for reading.
 */
public final class RecordStreamException extends IOException {
}
