/*
 * Keeps a single int from a Point in record 1 of a MIDP record store. The static initializer
 * creates the store and an empty first record. This lets saveData overwrite record 1 with
 * setRecord and loadData read it back; both reopen the store without creating it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveManager {
	private static String recordName = "Tank";
	private static RecordStore store = null;
	private static int recordId = 1;  //记录id


	static {
		try {
			store = RecordStore.openRecordStore(recordName, true);
			if (store.getNumRecords() == 0) {
				System.out.println("开始创建第1条记录");
				// The empty record reserves id 1; until saveData runs, getRecord on it returns
				// null and loadData returns null.
				store.addRecord(null, 0, 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private SaveManager() {
	}
	
	public static void saveData(Point point) {
		try {
			store = RecordStore.openRecordStore(recordName, false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream outstr = new DataOutputStream(baos);

			// Written as the four big-endian bytes of DataOutputStream, which readInt in loadData
			// reads back.
			outstr.writeInt(point.value);

			byte[] arrayOftypes = baos.toByteArray();

			store.setRecord(1, arrayOftypes, 0, arrayOftypes.length);

			store.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Point loadData() {
		Point point = new Point();
		try {
			store = RecordStore.openRecordStore(recordName, false);

			byte[] temp;
			if ((temp = store.getRecord(recordId)) == null) {
				store.closeRecordStore();
				return null;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(temp);
			DataInputStream instr = new DataInputStream(bais);

			try {
				point.value = instr.readInt();
			} catch (IOException e) {
				e.printStackTrace();
			}

			store.closeRecordStore();

		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		// When the store or record cannot be read, the Point comes back with its default value
		// rather than null.
		return point;
	}
}
