/*
 * Collects written bytes in a memory buffer and, on close, copies them into a caller-owned byte
 * array at a given offset, then writes that whole array as one record of a named record store.
 * Nothing reaches the store before close, and the caller's array is changed in place.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordOutputStream extends DataOutputStream
{

	public static DataOutputStream create(int i, byte abyte0[], int j, String s)
	{
		return new RecordOutputStream(new ByteArrayOutputStream(), i, abyte0, j, s);
	}

	public final void close()
	throws IOException
	{
		// The copy throws if offset plus buffered length exceeds storeBytes. Store-full and other
		// record store errors become IOException, and the store is closed even when the write
		// fails.
		RecordStore recordstore = null;
		try
		{
			buffer.flush();
			byte abyte0[] = buffer.toByteArray();
			System.arraycopy(abyte0, 0, storeBytes, offset, abyte0.length);
			recordstore = RecordStore.openRecordStore(storeName, false);
			recordstore.setRecord(recordId, storeBytes, 0, storeBytes.length);
		}
		catch (RecordStoreFullException _ex)
		{
			throw new IOException("儲存空間已滿");
		}
		catch (RecordStoreException recordstoreexception)
		{
			throw new IOException(recordstoreexception.getMessage());
		}
		finally
		{
			try
			{
				if (recordstore != null)
					recordstore.closeRecordStore();
			}
			catch (RecordStoreException _ex)
			{
			}
		}
	}

	private RecordOutputStream(ByteArrayOutputStream bytearrayoutputstream, int i, byte abyte0[], int j, String s)
	{
		super(bytearrayoutputstream);
		buffer = bytearrayoutputstream;
		recordId = i;
		storeBytes = abyte0;
		offset = j;
		storeName = s;
	}

        public ByteArrayOutputStream buffer;
        public int recordId;
	public byte storeBytes[];
	public int offset;
	public String storeName;
}
