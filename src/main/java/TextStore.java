/*
 * Keeps settings and progress in static fields and saves them as one record store record:
 * packState writes ten bytes of the buffer, applyState reads them back, and loadAll and saveAll
 * join these steps to the store. When no single record exists, defaults are restored and written
 * at once. The instance also reads ".png"-named resources, can XOR-decode them, and turns text
 * resources into strings that parseKeyValues splits into rows and columns.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class TextStore {

	static byte[] data;
	static int mode;
	static int bufferSize;
	static int level;
	static int topLevel;
	static int progress;
	static boolean storyOn;
	static int textLength;
	static int spriteTableSize;
	private static String storeName;
	static boolean soundOn;
	public static TextStore instance;
	static boolean vibrateOn;

	static {
		textLength = BoardCanvas.textLength;
		bufferSize = BoardCanvas.saveSize;
		// 44 sprites of 6 bytes each.
		spriteTableSize = 264;
		storeName = BoardCanvas.recordName;
		topLevel = 1;
		soundOn = true;
		vibrateOn = true;
		storyOn = true;
		level = 1;
		progress = 0;
		mode = 0;
		data = new byte[bufferSize];
	}

	private static final void resetState() {
		topLevel = 1;
		soundOn = true;
		vibrateOn = true;
		storyOn = true;
		level = 1;
		// Clears the low four bits by rounding down to a multiple of 16, so 0x25 becomes 0x20.
		BoardCanvas.levelGroup = (byte) ((BoardCanvas.levelGroup / 16) * 16);
		BoardCanvas.winCount = 0;
		BoardCanvas.loseCount = 0;
		mode = 0;
		progress = 0;
	}

	private static byte[] loadRecord(String name, byte[] buf) {
		RecordStore store;
		boolean exists = false;
		try {
			store = RecordStore.openRecordStore(name, true);
			// Only a store holding exactly one record counts as saved data; any other count brings
			// back the defaults.
			if (store.getNumRecords() == 1) {
				store.getRecord(1, buf, 0);
				exists = true;
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}

		if (!exists) {
			resetState();
			buf = packState(buf);
			saveRecord(name, buf);
		}
		return buf;
	}

	private static final void saveRecord(String name, byte[] buf) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The store is deleted and recreated so the new record is again the only one and gets
			// id 1, which loadRecord reads.
			if (store.getNumRecords() == 1) {
				store.closeRecordStore();
				if (RecordStore.listRecordStores() != null) {
					RecordStore.deleteRecordStore(name);
				}
				store = RecordStore.openRecordStore(name, true);
			}
			store.addRecord(buf, 0, buf.length);
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	static final void loadAll() {
		data = loadRecord(storeName, data);
		data = applyState(data);
	}

	static final void saveAll() {
		data = packState(data);
		saveRecord(storeName, data);
	}

	/**
	 * '=' separates columns and '\r' ends a row, with a following '\n' skipped. At most 200 rows
	 * of 50 columns fit, and an empty column is kept as an empty string.
	 */
	public final String[][] parseKeyValues(String fileName) {
		String raw = decodeText(fileName);
		String[][] rows = new String[200][];
		int rowIdx = 0;
		rows[0] = new String[50];
		int strLen = raw.length();
		int start = 0;
		int colIdx = 0;

		int i = 0;
		while (i < strLen) {
			char ch = raw.charAt(i);
			if (ch == '=' | ch == '\r') {
				rows[rowIdx][colIdx] = raw.substring(start, i);
				start = i + 1;
				colIdx++;
			}
			if (ch == '\r') {
				// A '\n' after '\r' is skipped so CRLF ends one row, not two.
				if (i + 1 < strLen && raw.charAt(i + 1) == '\n') {
					i++;
					start = i + 1;
				}
				colIdx = 0;
				rowIdx++;
				rows[rowIdx] = new String[50];
			}
			i++;
		}

		// Text after the last '\r' becomes a final row; a trailing '\r' leaves no empty row at the
		// end.
		if (i > start & start < strLen) {
			rows[rowIdx][colIdx] = raw.substring(start, strLen);
			rowIdx++;
		}

		String[][] result = new String[rowIdx][];
		for (int r = 0; r < rowIdx; r++) {
			int col = 0;
			// A row keeps its columns up to the first unset one.
			while (col < 50 && rows[r][col] != null) {
				col++;
			}
			result[r] = new String[col];
			System.arraycopy(rows[r], 0, result[r], 0, col);
		}
		return result;
	}

	// Nokia devices read the resource in a loop; others read it with a single call.
	protected final byte[] readResource(String resourceName, int size) {
		try {
			Class.forName("com.nokia.mid.ui.FullCanvas");
			return readResourceFully(resourceName, size);
		} catch (Exception ex) {
			byte[] data = new byte[size];
			try {
				InputStream is = getClass().getResourceAsStream(
						new StringBuffer().append("/").append(resourceName).append(".png").toString());
				// One read call may return fewer bytes than asked; the rest stay zero. A missing
				// resource ends in the catch and returns the all-zero buffer.
				is.read(data);
				is.close();
				return data;
			} catch (Exception ex2) {
				return data;
			}
		}
	}

	// Each byte is XORed with the key, which grows by one per byte.
	protected final byte[] readObfuscatedResource(String resourceName, int size, int key) {
		byte[] data = readResource(resourceName, size);
		byte k = (byte) key;
		// With key 5, bytes are XORed with 5, 6, 7 and so on, and the byte key wraps from 127 to
		// -128.
		for (int i = 0; i < size; i++) {
			data[i] ^= k;
			k++;
		}
		return data;
	}

	private byte[] readResourceFully(String resourceName, int size) {
		byte[] data = new byte[size];
		try {
			InputStream is = getClass().getResourceAsStream(
					new StringBuffer().append("/").append(resourceName).append(".png").toString());
			if (is == null) {
				return data;
			}
			DataInputStream dis = new DataInputStream(is);
			int offset = 0;
			int read;
			do {
				// Reads until the buffer is full or the stream ends; the -1 added at end of stream
				// does no harm because the loop stops.
				read = dis.read(data, offset, data.length - offset);
				offset += read;
			} while (read != -1 && offset < data.length);
			dis.close();
			return data;
		} catch (Exception ex) {
		}
		return data;
	}

	private String decodeText(String resourceName) {
		String result = "";
		int size = textLength;
		byte[] data = readResource(resourceName, size);
		// Text follows a two-byte header and runs up to the first zero byte or the end of the
		// buffer.
		int strLen = data.length - 2;
		for (int i = 2; i < strLen + 2; i++) {
			if (data[i] == 0) {
				strLen = i - 2;
				size = i;
				break;
			}
		}
		char[] chars = new char[strLen];
		for (int i = 0; i < strLen; i++) {
			chars[i] = (char) data[i + 2];
		}

		int i = 0;
		while (i < size) {
			int code = data[i];
			if (code < 0) {
				code += 256;
			}
			if (code == 0) {
				break;
			}
			if (((code >= 192 ? 1 : 0) & (code <= 255 ? 1 : 0)) != 0) {
				code += 848;
				chars[i - 2] = (char) code;
			}
			// The header is checked once: byte 0 must be 95 and byte 1 either 94 or 38, or
			// decoding stops and the characters stay as plain byte casts. Otherwise bytes 192 to
			// 255 are shifted by 848, so 192 becomes 1040.
			if (i == 0) {
				if (code != 95) {
					break;
				}
				if (data[1] == 94) {
					i = 2;
					continue;
				}
				if (data[1] != 38) {
					break;
				}
				i = 2;
				continue;
			}
			i++;
		}

		try {
			result = new String(chars);
		} catch (Exception ex) {
		}
		return result;
	}

	private static final byte[] applyState(byte[] buf) {
		// Byte order: top level, sound, vibrate, story, level, level group, wins, losses, mode,
		// progress.
		topLevel = buf[0];
		soundOn = buf[1] > 0;
		vibrateOn = buf[2] > 0;
		storyOn = buf[3] > 0;
		level = buf[4];
		BoardCanvas.levelGroup = buf[5];
		BoardCanvas.winCount = buf[6];
		BoardCanvas.loseCount = buf[7];
		mode = buf[8];
		progress = buf[9];
		return buf;
	}

	public static final void clearInstance() {
		instance = null;
	}

	public static final void createInstance() {
		instance = new TextStore();
	}

	/**
	 * The three flags are stored as 0 or 1, matching the > 0 test in applyState.
	 */
	private static final byte[] packState(byte[] buf) {
		buf[0] = (byte) topLevel;
		buf[1] = 0;
		if (soundOn) {
			buf[1] = 1;
		}
		buf[2] = 0;
		if (vibrateOn) {
			buf[2] = 1;
		}
		buf[3] = 0;
		if (storyOn) {
			buf[3] = 1;
		}
		buf[4] = (byte) level;
		buf[5] = BoardCanvas.levelGroup;
		buf[6] = BoardCanvas.winCount;
		buf[7] = BoardCanvas.loseCount;
		buf[8] = (byte) mode;
		buf[9] = (byte) progress;
		return buf;
	}
}
