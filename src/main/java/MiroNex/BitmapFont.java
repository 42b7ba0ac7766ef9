/*
 * Static helpers for a MIDP game. They lay out and draw bitmap-font text, load binary data tables
 * and localized strings from JAR resources, and save or load one byte record in the record store.
 * loadFontBank parses font banks into SpriteSets kept in fontCache. Drawing then goes through
 * currentBank, where glyphIndex maps a character and a bank number to a slot in one shared glyph
 * array. Every glyph blit ends in drawClippedImage, which also applies the global rectangle from
 * setClip. Saving runs beginRecording, the write methods, then saveRecord; loading runs
 * loadRecord, then the read methods in the same order.
 */
package MiroNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All members are static, so the class holds one global font, table, string and save state.
 */
final class BitmapFont {
	/**
	 * The arguments are the MIDP constants for a proportional face, plain style and small size.
	 */
	public static Font defaultFont = Font.getFont(64, 0, 8);

	/**
	 * This stream is shared by readResource and by loadRecord with the read methods. readResource
	 * closes it and sets it to null, so a record must be fully read before another resource is
	 * loaded.
	 */
	private static DataInputStream reader;

	/**
	 * beginRecording sets writer and buffer; the write methods fill buffer and saveRecord stores
	 * its bytes.
	 */
	private static DataOutputStream writer;
	private static ByteArrayOutputStream buffer;
	/**
	 * saveRecord writes this single byte into the placeholder records it adds while the store has
	 * fewer than SLOT_SETTINGS records.
	 */
	private static final byte FILE_FORMAT_VERSION = 1;

	/**
	 * Maps a font resource id to a Hashtable that maps each set key to its SpriteSet.
	 */
	private static Hashtable fontCache = new Hashtable(10);
	/**
	 * advanceWidth, loadBaselines and drawText read glyphs and the image from this bank, so it
	 * must be assigned before any of them runs.
	 */
	static SpriteSet currentBank = null;

	/**
	 * Maps a table name to a Hashtable of key to int[] records, as built by loadTable. It stays
	 * null until a load succeeds.
	 */
	private static Hashtable dataTables;

	private static int clipX;

	private static int clipY;

	private static int clipWidth;

	private static int clipHeight;

	/**
	 * When true, drawClippedImage intersects every blit with the clipX/clipY/clipWidth/clipHeight
	 * rectangle as well as with its area.
	 */
	private static boolean clipActive = false;

	/**
	 * One entry for each of banks 0 to 2: the height of that bank's 'A' glyph minus 2, filled by
	 * loadBaselines.
	 */
	static byte[] baselines;

	/**
	 * Filled by loadStrings. flags and keys are allocated only when the resource's second byte is
	 * 1, and otherwise stay as before.
	 */
	private static String[] strings;

	private static byte[] flags;

	private static short[] keys;

	private static final byte SLOT_SETTINGS = 1;
	/**
	 * Fixed-point shift used by slideOffset, giving 20 fractional bits.
	 */
	private static final int SLIDE_OFFSET = 20;

	static {
		String[] languageCodes = { "en", "fr", "es", "it", "de", "ru", "ro",
				"pl", "sk", "nl" };
		int[] easeCurve = { 0, 17, 36, 53, 72, 89, 107, 125, 142, 160,
				178, 195, 213, 230, 248, 265, 283, 299, 316, 334, 350, 367, 384, 400,
				417, 433, 448, 465, 480, 497, 512, 527, 543, 558, 572, 588, 602, 616,
				630, 644, 658, 672, 685, 698, 712, 724, 736, 748, 761, 773, 784, 796,
				807, 818, 828, 839, 849, 859, 868, 877, 887, 896, 904, 912, 920, 928,
				936, 943, 949, 956, 962, 969, 974, 979, 984, 989, 993, 997, 1001,
				1004, 1008, 1012, 1014, 1017, 1019, 1020, 1022, 1023, 1023, 1024,
				1024 };
	}

	// Position of an accelerate / coast / decelerate slide, computed in 20-bit fixed point.
	static int slideOffset(long start, long end, long duration, long index,
			long durationRatio) {
		// Working in shifted units keeps the fractional acceleration from truncating to zero. The
		// result is shifted back on return.
		start <<= SLIDE_OFFSET;
		end <<= SLIDE_OFFSET;
		// At or past the end of the slide the exact end value is returned, so rounding never
		// leaves it short of the target.
		if (index >= duration) {
			return (int) (end >> SLIDE_OFFSET);
		}

		// With duration 120 and durationRatio 10, n = 1200/30 = 40, rampEnd = 400/10 = 40 and t =
		// 80. The slide speeds up over steps 0–40, coasts over 40–80 and slows over 80–120.
		long n = duration * durationRatio / (durationRatio + 20L);
		// For that example the divisor is 1600*100 + 1600*100 = 320000, so acceleration =
		// (end-start)/3200. The speed-up, coast and slow-down phases then cover 800a, 1600a and
		// 800a, which adds up to end-start.
		long acceleration = (end - start) * durationRatio * durationRatio / (n
				* n * 100L + n * n * 10L * durationRatio);
		long deceleration = -acceleration;

		// u is the coasting speed reached at rampEnd, which is acceleration*rampEnd.
		long u = acceleration * n * 10L / durationRatio;

		long rampEnd = n * 10L / durationRatio;

		long t = n + rampEnd;

		long value;
		// Past rampEnd the acceleration phase contributes its full distance; before it, the
		// distance covered so far.
		if (index > rampEnd) {
			value = start + acceleration * rampEnd * rampEnd / 2L;
		} else {
			value = start + acceleration * index * index / 2L;
		}

		if ((index > rampEnd) && (index <= t)) {
			value += u * (index - rampEnd);
		}

		if ((index > rampEnd) && (index > t)) {
			value += u * (t - rampEnd);
		}

		if (index > t) {
			// The slow-down starts at speed u and decelerates at the same rate, so after the same
			// number of steps it comes to rest.
			value += u * (index - t) + deceleration * (index - t) * (index - t) / 2L;
		}

		return (int) (value >> SLIDE_OFFSET);
	}

	/**
	 * Reads the whole resource into memory and returns a stream over the copy. It returns null if
	 * the resource is missing or any exception occurs.
	 */
	private static DataInputStream readResource(String resourceId) {
		try {
			byte[] resourceData = null;

			// Uses the shared reader field, which closeReader later closes and clears.
			reader = openResourceStream(resourceId);

			if (reader != null) {
				resourceData = new byte[0];
				int totalBytesRead = 0;

				while (true) {
					// The buffer grows by 1000 bytes whenever it is full. A resource of 2500 bytes
					// passes through buffers of 1000, 2000 and 3000 bytes.
					if (totalBytesRead == resourceData.length) {
						byte[] largerArray = new byte[totalBytesRead + 1000];

						System
						.arraycopy(resourceData, 0, largerArray, 0, totalBytesRead);
						resourceData = largerArray;
					}
					int availableSpace = resourceData.length - totalBytesRead;
					int bytesRead = reader.read(resourceData, totalBytesRead,
							availableSpace);

					// A return of -1 at end of stream, or 0, ends the read.
					if (bytesRead <= 0)
						break;
					totalBytesRead += bytesRead;
				}

				closeReader();

				// Trimmed to the exact length, so the DataInputStream hits end of data where the
				// resource ends.
				byte[] exactArray = new byte[totalBytesRead];
				System.arraycopy(resourceData, 0, exactArray, 0, totalBytesRead);
				resourceData = exactArray;
			}
			if (resourceData == null)
				return null;
			ByteArrayInputStream bais = new ByteArrayInputStream(resourceData);

			return new DataInputStream(bais);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Draws one glyph, using its advance as the width, inside a caller-given area rather than the
	 * full screen.
	 */
	public static void drawGlyphAt(Graphics g, SpriteSet data, int index, int x,
			int y, int clipOffsetX, int clipOffsetY, int clipWidth, int clipHeight) {
		Glyph d = data.parts[index];

		drawClippedImage(g, data.image, // image
				x, y, // dest
				d.srcX, d.srcY, // src
				d.advance, d.height, // dim
				clipOffsetX, clipOffsetY, clipWidth, clipHeight);
	}

	/**
	 * Same as drawGlyphAt with the area set to the whole screen.
	 */
	public static void drawGlyph(Graphics g, SpriteSet data, int index, int x,
			int y) {
		Glyph d = data.parts[index];

		drawClippedImage(g, data.image, // image
				x, y, // dest
				d.srcX, d.srcY, // src
				d.advance, d.height, // dim
				0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * Sets the extra global clip that drawClippedImage applies to every later blit until
	 * clearClip.
	 */
	public static void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;

		clipActive = true;
	}

	public static void clearClip() {
		clipActive = false;
	}

	// Windows-1251 bytes to Unicode Cyrillic; Ё/ё fold into Е/е.
	private static String readString(DataInputStream is) throws IOException {
		// The byte count is a little-endian int, and each following byte becomes one char. For
		// example, byte 192 becomes 192 + 848 = 1040.
		int i = readIntLE(is);
		char[] chars = new char[i];
		for (int j = 0; j != chars.length; j++) {
			int b = is.read();
			if ((b >= 192) && (b <= 255)) {
				b += 848;
			} else {
				// Other bytes below 192 keep their value as a char, except the three cases below.
				switch (b) {
				case 168:
					b = 1045;
					break;
				case 184:
					b = 1077;
					break;
				case 185:
					b = 8470;
				}
			}
			chars[j] = (char) b;
		}
		return new String(chars);
	}

	/**
	 * DataInputStream reads big-endian, so the four bytes are reversed. The bytes 01 00 00 00 give
	 * 0x01000000 from readInt and 1 after the swap.
	 */
	private static int readIntLE(DataInputStream is) throws IOException {
		int val = is.readInt();
		val = (val & 255) << 24 | (val >> 8 & 255) << 16 | (val >> 16 & 255) << 8
		| val >>> 24;
		return val;
	}

	private static short readShortLE(DataInputStream is) throws IOException {
		short val = is.readShort();
		// The & 255 on the high byte drops the sign extension from val >> 8. The bytes 34 12
		// therefore give 0x1234.
		val = (short) ((val & 255) << 8 | val >> 8 & 255);
		return val;
	}

	/**
	 * Requires a successful loadTable, because dataTables is null before one. An unknown name
	 * returns null.
	 */
	public static Hashtable getTable(String tableName) {
		Hashtable out = (Hashtable) dataTables.get(tableName);
		return out;
	}

	public static int[] getData(String tableName, String key) {
		Hashtable in = getTable(tableName);
		// An unknown tableName leaves in null, and this call then throws NullPointerException. An
		// unknown key returns null.
		int[] out = (int[]) in.get(key);
		return out;
	}

	/**
	 * Each record starts with len, key, x and y, and len selects the rest of the layout. Every
	 * stored array begins with [len, x, y]. On IOException the tables read so far stay in
	 * dataTables, because it is assigned before parsing.
	 */
	public static void loadTable(String resourceName) {
		dataTables = null;
		try {
			DataInputStream is = readResource(resourceName);
			if (is != null) {
				int tableCount = readIntLE(is);
				dataTables = new Hashtable(tableCount);
				for (int k = 0; k < tableCount; k++) {
					String tableName = readString(is);
					int elemCount = readIntLE(is);

					Hashtable newTable = new Hashtable(elemCount);
					for (int i = 0; i < elemCount; i++) {
						int len = readIntLE(is);
						String key = readString(is);
						int[] out = null;
						int x = readIntLE(is);
						int y = readIntLE(is);
						// Any len other than 1 to 5 leaves out null, and out[0] below then throws
						// NullPointerException, which the IOException handler does not catch.
						switch (len) {
						case 1:
							out = new int[3];
							break;
						case 2:
							out = new int[4];
							out[3] = readIntLE(is);

							break;
						case 3:
							out = new int[5];
							out[3] = readIntLE(is);
							out[4] = readIntLE(is);
							break;
						case 4:
							// Layout for len 4: [4] is the flag read here, [5] the segment count,
							// [6] the second list's count, and [7] that list's start index or -1.
							// Segments begin at index 8.
							int collisionPolys = readIntLE(is);

							int collisionSegCount = readIntLE(is);

							int[] collisionSegments = new int[collisionSegCount];
							for (int j = 0; j < collisionSegCount; j++) {
								collisionSegments[j] = packShorts(readShortLE(is),
										readShortLE(is));
							}

							int attackPolygonCount = 0;
							int[] attackPolygons = null;
							// The second packed list is present only when the first count read for
							// this record is non-zero.
							if (collisionPolys != 0) {
								attackPolygonCount = readIntLE(is);
								attackPolygons = new int[attackPolygonCount];
								for (int j = 0; j < attackPolygonCount; j++) {
									attackPolygons[j] = packShorts(readShortLE(is),
											readShortLE(is));
								}

							}

							// With 3 segments and 2 entries in the second list the array has 13
							// ints: segments at 8–10, out[7] = 11, and the second list at 11–12.
							// out[3] stays 0.
							int totalLen = collisionSegCount + 8;
							if (collisionPolys != 0)
								totalLen += attackPolygonCount;

							out = new int[totalLen];
							out[7] = -1;
							out[6] = attackPolygonCount;
							out[4] = collisionPolys;
							out[5] = collisionSegCount;

							System.arraycopy(collisionSegments, 0, out, 8,
									collisionSegCount);
							collisionSegCount += 8;
							if (collisionPolys != 0) {
								out[7] = collisionSegCount;
								System.arraycopy(attackPolygons, 0, out, collisionSegCount,
										attackPolygonCount);
							}
							break;
						// Layout for len 5: [4..6] are the three flags, [7..9] the three list
						// lengths, and [10] and [11] the start indices of the second and third
						// lists or -1. The first list starts at 12.
						case 5:
							int collision2Polys = readIntLE(is);

							int attack2Polys = readIntLE(is);

							int halo2Polys = readIntLE(is);

							int collision2Segments = readIntLE(is);
							int[] collision2SegmentsArr = new int[collision2Segments];
							for (int j = 0; j < collision2Segments; j++) {
								collision2SegmentsArr[j] = packShorts(readShortLE(is),
										readShortLE(is));
							}

							int attack2SegmentsCount = 0;
							int[] attack2SegmentsArr = null;
							// The second list is read only if the first flag is non-zero, and the
							// third only if the second flag is non-zero. The element count is
							// never used as a condition.
							if (collision2Polys != 0) {
								attack2SegmentsCount = readIntLE(is);
								attack2SegmentsArr = new int[attack2SegmentsCount];
								for (int j = 0; j < attack2SegmentsCount; j++) {
									attack2SegmentsArr[j] = packShorts(readShortLE(is),
											readShortLE(is));
								}
							}

							int halo2SegmentsCount = 0;
							int[] halo2SegmentsArr = null;
							if (attack2Polys != 0) {
								halo2SegmentsCount = readIntLE(is);
								halo2SegmentsArr = new int[halo2SegmentsCount];
								for (int j = 0; j < halo2SegmentsCount; j++) {
									halo2SegmentsArr[j] = packShorts(readShortLE(is),
											readShortLE(is));
								}

							}

							int totalLen2 = collision2Segments + 12;
							if (collision2Polys != 0)
								totalLen2 += attack2SegmentsCount;
							if (attack2Polys != 0) {
								totalLen2 += halo2SegmentsCount;
							}

							out = new int[totalLen2];
							out[10] = -1;
							out[11] = -1;

							out[4] = collision2Polys;
							out[5] = attack2Polys;
							out[6] = halo2Polys;

							out[7] = collision2Segments;
							out[8] = attack2SegmentsCount;
							out[9] = halo2SegmentsCount;

							System.arraycopy(collision2SegmentsArr, 0, out, 12,
									collision2Segments);
							// collision2Segments now serves as a running write index, so the third
							// list lands right after whichever lists came before it.
							collision2Segments += 12;
							if (collision2Polys != 0) {
								out[10] = collision2Segments;
								System.arraycopy(attack2SegmentsArr, 0, out,
										collision2Segments, attack2SegmentsCount);
								collision2Segments += attack2SegmentsCount;
							}
							if (attack2Polys != 0) {
								out[11] = collision2Segments;
								System.arraycopy(halo2SegmentsArr, 0, out, collision2Segments,
										halo2SegmentsCount);
							}

							break;
						}

						out[0] = len;
						out[1] = x;
						out[2] = y;
						newTable.put(key, out);
					}
					dataTables.put(tableName, newTable);
				}
				is.close();
			}
		} catch (IOException ex) {
		}
	}

	// High 16 bits hold the first value; the low 15 bits hold the magnitude of
	// the second, with bit 15 as its sign.
	private static int packShorts(short a, short b) {
		// For a = 3 and b = -5: 3 << 16 = 196608, the sign bit 32768 is added, and then the
		// magnitude 5, giving 229381.
		int res = a;
		res <<= 16;
		if (b < 0) {
			res |= 32768;
			b = (short) -b;
		}
		res |= b;
		return res;
	}

	/**
	 * Format: a version byte that must be 2, and a byte that is 1 when each entry has a key and a
	 * flag. Then comes a big-endian u16 entry count, and per entry an optional u16 key and a flag
	 * byte, a u16 byte length and UTF-8 text. A missing resource makes data null, and the first
	 * index throws.
	 */
	public static void loadStrings(MIDlet app, String resourceName) {
		byte[] data = readResourceBytes(app, resourceName);
		int offset = 0;

		byte version = data[(offset++)];
		// On a version mismatch the method prints a message and returns, leaving strings as it
		// was.
		if (version != 2) {
			System.out.println("Некорректная версия экспортера");
			return;
		}
		boolean hasAssets = data[(offset++)] == 1;
		int textCount = readU16(data, offset);
		offset += 2;
		strings = new String[textCount];
		if (hasAssets) {
			flags = new byte[textCount];
			keys = new short[textCount];
		}

		for (int i = 0; i < textCount; i++) {
			if (hasAssets) {
				keys[i] = (short) readU16(data, offset);
				offset += 2;
				flags[i] = data[(offset++)];
			}
			int len = readU16(data, offset);
			offset += 2;

			// Decode UTF-8 bytes into characters
			StringBuffer buf = new StringBuffer();
			for (int j = 0; j < len; j++) {
				int c = data[(offset + j)];
				// A multi-byte sequence is decoded only if its continuation bytes lie within this
				// string's length. Otherwise the lead byte is appended as its own char. The bytes
				// D0 90 give (16 << 6) | 16 = 1040.
				if (((c & 224) == 192) && (j < len - 1)) {
					j++;
					c = (c & 31) << 6 | data[(offset + j)] & 63;
				} else if (((c & 240) == 224) && (j < len - 2)) {
					j++;
					c = (c & 15) << 12 | (data[(offset + j)] & 63) << 6;
					j++;
					c |= data[(offset + j)] & 63;
				} else if (((c & 248) == 240) && (j < len - 3)) {
					j++;
					c = (c & 7) << 18 | (data[(offset + j)] & 63) << 12;
					j++;
					c |= (data[(offset + j)] & 63) << 6;
					j++;
					c |= data[(offset + j)] & 63;
				}
				buf.append((char) c);
			}
			strings[i] = buf.toString();
			// Steps over the raw byte length, not the decoded char count, so the next entry starts
			// at the right offset.
			offset += len;
		}
	}

	private static int readU16(byte[] buf, int ofs) {
		// Big-endian, unlike readIntLE. The bytes 01 02 give 258.
		return ((buf[ofs] & 255) << 8) + (buf[(ofs + 1)] & 255);
	}

	/**
	 * Requires loadStrings first, and idx must be below the count it read.
	 */
	public static final String getString(int idx) {
		return strings[idx];
	}

	/**
	 * Reads a resource one byte at a time relative to the MIDlet's class. A missing resource makes
	 * is.read throw, which ends in the catch and returns null.
	 */
	private static byte[] readResourceBytes(MIDlet app, String resourceName) {
		InputStream is = null;
		try {
			is = app.getClass().getResourceAsStream(resourceName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int b;
			for (b = is.read(); b >= 0; b = is.read()) {
				bos.write(b);
			}
			return bos.toByteArray();
		} catch (Exception ex) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	private static DataInputStream openResourceStream(String resourceId) {
		try {
			// Relative ids get a leading '/', so they resolve from the JAR root rather than a
			// package path. An empty id throws, which is caught and returns null.
			if (resourceId.charAt(0) != '/') {
				resourceId = new StringBuffer().append('/').append(resourceId)
				.toString();
			}
			Class cls = Class.forName("java.lang.Object");
			InputStream is;
			if ((is = cls.getResourceAsStream(resourceId)) == null)
				return null;
			return new DataInputStream(is);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Opens an existing store without creating it and points the shared reader at record 1. It
	 * returns false when the store is missing, record 1 is empty, or the store fails. The read
	 * methods then consume the data in the order it was written.
	 */
	public static boolean loadRecord(String gameIndex, int slotId) {
		boolean ok = true;
		try {
			RecordStore rs = RecordStore.openRecordStore(gameIndex, false);
			byte[] data = rs.getRecord(1);

			if (data != null)
				reader = new DataInputStream(new ByteArrayInputStream(data));
			else
				ok = false;
			if (rs != null)
				rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			ok = false;
		}

		return ok;
	}

	/**
	 * Must be called before any write method or saveRecord. Calling it again discards anything
	 * written but not yet saved.
	 */
	public static void beginRecording() {
		buffer = new ByteArrayOutputStream();
		writer = new DataOutputStream(buffer);
	}

	/**
	 * Returns 1 on success and -1 on a record store error. The store is always closed by the
	 * finally block.
	 */
	public static int saveRecord(String name, int slot) {
		int result = 1;
		try {
			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore(name, true);

				byte[] data = buffer.toByteArray();
				// setRecord(1) needs record 1 to exist, so a new store first gets one placeholder
				// record.
				while (recordStore.getNumRecords() < SLOT_SETTINGS) {
					recordStore.addRecord(new byte[] { FILE_FORMAT_VERSION }, 0, 1);
				}
				recordStore.setRecord(1, data, 0, data.length);
			} finally {
				if (recordStore != null)
					recordStore.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
			result = -1;
		}
		return result;
	}

	public static void closeReader() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
			reader = null;
		}
	}

	/**
	 * Failures, including a missing store, are ignored.
	 */
	static void deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException rse) {
		}
	}

	public static void writeByte(int value) throws IOException {
		writer.writeByte(value);
	}

	/**
	 * The length is written as an int first, and readIntArray reads the same layout.
	 */
	public static void writeIntArray(int[] array) throws IOException {
		writer.writeInt(array.length);
		for (int i : array)
			writer.writeInt(i);
	}

	public static void writeStringArray(String[] array) throws IOException {
		writer.writeInt(array.length);
		// writeUTF gives each string its own length prefix, and readStringArray mirrors it with
		// readUTF.
		for (String s : array)
			writer.writeUTF(s);
	}

	public static byte readByte() throws IOException {
		return reader.readByte();
	}

	public static int[] readIntArray() throws IOException {
		int[] array = new int[reader.readInt()];
		for (int i = 0; i < array.length; i++)
			array[i] = reader.readInt();
		return array;
	}

	public static String[] readStringArray() throws IOException {
		String[] array = new String[reader.readInt()];
		for (int i = 0; i < array.length; i++)
			array[i] = reader.readUTF();
		return array;
	}

	/**
	 * upper is applied before lower, so when lower > upper the result is lower. clamp(5, 10, 3)
	 * first gives 3, then 10.
	 */
	static int clamp(int x, int lower, int upper) {
		if (x > upper)
			x = upper;
		if (x < lower)
			x = lower;
		return x;
	}

	/**
	 * Format: a header string, a set count, then for each set a key string, a glyph count and
	 * glyph records of id, x, y, advance and height. Each set becomes a glyph array indexed by id,
	 * with null where no id was given. IOException is rethrown as IllegalArgumentException.
	 */
	static void loadFontBank(String resourceId) {
		try {
			InputStream is = new Object().getClass().getResourceAsStream(
					new StringBuffer().append("/").append(resourceId).toString());
			DataInputStream stream = new DataInputStream(is);

			// The header string is read first so that the stream is positioned at the set count.
			String sourceRef = readString(stream);
			int setCount = readIntLE(stream);

			Vector glyphList = new Vector(500);
			Vector glyphIdList = new Vector(500);
			int maxGlyphId = -1;
			for (int i = 0; i != setCount; i++) {
				String setKey = readString(stream);
				int count = readIntLE(stream);
				for (int j = 0; j != count; j++) {
					int key = readIntLE(stream);

					int x = readIntLE(stream);
					int y = readIntLE(stream);
					int advance = readIntLE(stream);
					int height = readIntLE(stream);

					if (key > maxGlyphId) {
						maxGlyphId = key;
					}
					glyphList.addElement(new Glyph(x, y, advance, height));
					glyphIdList.addElement(new Integer(key));
				}

				// The array size is the largest id in this set plus one. maxGlyphId is then reset,
				// so each set is sized on its own.
				Glyph[] elements = new Glyph[maxGlyphId + 1];
				maxGlyphId = -1;
				for (int j = 0; j < glyphList.size(); j++) {
					Glyph dataElement = (Glyph) glyphList.elementAt(j);
					elements[((Integer) glyphIdList.elementAt(j)).intValue()] = dataElement;
				}

				glyphList.removeAllElements();
				glyphList.ensureCapacity(500);
				glyphIdList.removeAllElements();
				glyphIdList.ensureCapacity(500);

				Hashtable hash = (Hashtable) fontCache.get(resourceId);

				if (hash == null) {
					hash = new Hashtable(20);
					fontCache.put(resourceId, hash);
				}
				SpriteSet bank = getBank(resourceId, setKey);

				// Reloading an existing set replaces its glyphs and clears its image, so
				// setBankImage must be called again before drawing from it.
				if (bank != null) {
					bank.parts = elements;

					bank.image = null;
				} else
					hash.put(setKey, new SpriteSet(null, elements));

				bank = getBank(resourceId, setKey);
			}
			stream.close();
		} catch (IOException e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Clips the rectangle (x, y, w, h) to the area and then to the global clip if one is active.
	 * It sets the Graphics clip to the result and draws the whole image shifted so that (srcX,
	 * srcY) lands at the original destination. For x = -3, w = 10 and areaX = 0, the clip becomes
	 * x = 0, width = 7, and the image is drawn at -3 - srcX.
	 */
	private static void drawClippedImage(Graphics g, Image image, int x, int y,
			int srcX, int srcY, int w, int h, int areaX, int areaY, int areaW,
			int areaH) {
		// The unclipped destination is saved because the image offset must not move when the
		// visible part is trimmed.
		int left = x;
		int top = y;
		int width = w;
		int height = h;

		if (x < areaX) {
			int endX = x + w;

			if (endX <= areaX)
				return;
			width = endX - areaX;
			x = areaX;
		}
		if (y < areaY) {
			int endY = y + h;

			if (endY <= areaY)
				return;
			height = endY - areaY;
			y = areaY;
		}

		if (y + height >= areaY + areaH)
			height = areaY + areaH - y;
		if (x + width >= areaX + areaW)
			width = areaX + areaW - x;
		if (x >= areaX + areaW)
			return;
		if (y >= areaY + areaH) {
			return;
		}

		if (x < areaX) {
			width -= areaX - x;
			x = areaX;
		}

		if (x + width > areaX + areaW) {
			int delta = x + width - (areaX + areaW);

			width -= delta;
		}

		if (width <= 0) {
			return;
		}

		if (y < areaY) {
			height -= areaY - y;
			y = areaY;
		}

		if (y + height > areaY + areaH) {
			int delta = y + height - (areaY + areaH);

			height -= delta;
		}

		if (height <= 0) {
			return;
		}

		if (clipActive) {
			if (x < clipX) {
				width -= clipX - x;
				x = clipX;
			}
			if (y < clipY) {
				height -= clipY - y;
				y = clipY;
			}
			if (x + width > clipX + clipWidth)
				width = clipX + clipWidth - x;
			if (y + height > clipY + clipHeight)
				height = clipY + clipHeight - y;
		}

		if ((width < 0) || (height < 0)) {
			return;
		}

		g.setClip(x, y, width, height);
		g.drawImage(image, left - srcX, top - srcY, 20);
		// Afterwards the Graphics clip is left at the area rectangle, not at whatever clip was set
		// before the call.
		g.setClip(areaX, areaY, areaW, areaH);
	}

	/**
	 * Splits text into lines no wider than maxWidth, measured with bank 2 widths plus 1 pixel per
	 * character. It breaks at the last space, which is dropped, or after the last '.', '-', '\' or
	 * '/', which is kept, or else at the character that overflowed. A newline forces a break. Null
	 * gives null, and an empty string gives a one-element array holding it.
	 */
	static String[] wrapText(String str, byte font, int maxWidth) {
		if (str == null) {
			return null;
		}
		String[] lines = new String[1];
		lines[0] = str;

		Vector textLines = new Vector();

		int maxLineWidth = 0;
		int lineCount = 0;

		char[] text = str.toCharArray();

		int y = 0;
		while (y < text.length) {
			int saveY = y;

			int x = 0;
			int lastWidth = 0;
			int lastSpaceIdx = -1;
			int lastBreakIdx = -1;
			// The first character of a line is always taken, because x starts at 0. With 6-pixel
			// steps and maxWidth 15, "AB CD" becomes "AB" and "CD".
			while (x <= maxWidth) {
				lastWidth = x;
				x += advanceWidth(2, text[y]) + 1;

				if (text[y] == ' ') {
					lastSpaceIdx = y;
				} else if (".-\\/".indexOf(text[y]) >= 0) {
					lastBreakIdx = y;
				} else if (text[y] == '\n') {
					lastSpaceIdx = y;
					break;
				}
				y++;
				// At the end of the text, lastSpaceIdx is set to the length, so the whole
				// remainder becomes the last line.
				if (y >= text.length) {
					lastSpaceIdx = y;

					lastWidth = x;
					break;
				}
			}

			int pos = lastSpaceIdx >= 0 ? lastSpaceIdx : lastBreakIdx >= 0 ? lastBreakIdx + 1
					: y;
			int len = pos - saveY;

			textLines.addElement(len == 0 ? "" : String.valueOf(text, saveY, len));

			if (maxLineWidth < lastWidth) {
				maxLineWidth = lastWidth;
			}

			y = saveY + len;

			lineCount++;

			// Skips the space or newline the line ended on, so the next line does not start with
			// it.
			if (lastSpaceIdx >= 0) {
				y++;
			}
		}

		if (lineCount > 0) {
			lines = new String[lineCount];
			for (int i = 0; i < lineCount; i++) {
				lines[i] = ((String) textLines.elementAt(i));
			}
		}

		return lines;
	}

	/**
	 * Characters with no glyph index are measured as 'A'. currentBank must be set, and the slot
	 * found must hold a glyph.
	 */
	public static int advanceWidth(int bank, char c) {
		int index = glyphIndex(c, bank);
		if (index < 0) {
			index = glyphIndex('A', bank);
		}

		return currentBank.parts[index].advance;
	}

	static void loadBaselines() {
		baselines = new byte[3];

		for (byte i = 0; i < 3; ++i) {
			// Each bank's entry is derived from that bank's 'A' glyph. drawText centres every
			// glyph vertically against this value.
			baselines[i] = ((byte) (currentBank.parts[glyphIndex('A', i)].height - 2));
		}
	}

	/**
	 * Bank 0 uses slots from 200, bank 1 from 100, and any other bank from 0. Upper and lower case
	 * share a slot. Cyrillic letters shaped like Latin ones share the Latin slot, so 'С' and 'C'
	 * both give min + 38. Space and any unlisted character give -1. Bank 1 'b' gives 137.
	 */
	private static int glyphIndex(char c, int bank) {
		int min = 0;
		if (bank == 0)
			min = 200;
		else if (bank == 1)
			min = 100;
		switch (c) {
		case 'А':
		case 'а':
			return min + 36;
		case 'Б':
		case 'б':
			return min + 47;
		case 'В':
		case 'в':
			return min + 37;
		case 'Г':
		case 'г':
			return min + 48;
		case 'Д':
		case 'д':
			return min + 49;
		case 'Е':
		case 'е':
		case 'Ё':
		case 'ё':
			return min + 39;
		case 'Ж':
		case 'ж':
			return min + 50;
		case 'З':
		case 'з':
			return min + 51;
		case 'И':
		case 'и':
			return min + 52;
		case 'Й':
		case 'й':
			return min + 53;
		case 'К':
		case 'к':
			return min + 41;
		case 'Л':
		case 'л':
			return min + 54;
		case 'М':
		case 'м':
			return min + 42;
		case 'Н':
		case 'н':
			return min + 40;
		case 'О':
		case 'о':
			return min + 43;
		case 'П':
		case 'п':
			return min + 55;
		case 'Р':
		case 'р':
			return min + 44;
		case 'С':
		case 'с':
			return min + 38;
		case 'Т':
		case 'т':
			return min + 45;
		case 'У':
		case 'у':
			return min + 56;
		case 'Ф':
		case 'ф':
			return min + 57;
		case 'Х':
		case 'х':
			return min + 46;
		case 'Ц':
		case 'ц':
			return min + 58;
		case 'Ч':
		case 'ч':
			return min + 59;
		case 'Ш':
		case 'ш':
			return min + 60;
		case 'Щ':
		case 'щ':
			return min + 61;
		case 'Ъ':
		case 'ъ':
			return min + 62;
		case 'Ы':
		case 'ы':
			return min + 63;
		case 'Ь':
		case 'ь':
			return min + 64;
		case 'Э':
		case 'э':
			return min + 65;
		case 'Ю':
		case 'ю':
			return min + 66;
		case 'Я':
		case 'я':
			return min + 67;

		case '0':
			return min + 35;
		case '1':
			return min + 26;
		case '2':
			return min + 27;
		case '3':
			return min + 28;
		case '4':
			return min + 29;
		case '5':
			return min + 30;
		case '6':
			return min + 31;
		case '7':
			return min + 32;
		case '8':
			return min + 33;
		case '9':
			return min + 34;
		case ':':
			return min + 4;
		case ';':
			return min + 5;
		case '!':
			return min + 1;
		case '.':
			return min + 2;
		case ',':
			return min + 3;
		case '?':
			return min;
		case '*':
			return min + 8;
		case '#':
			return min + 9;
		case '/':
			return min + 10;
		case '-':
			return min + 7;
		case '+':
			return min + 6;
		case 'A':
		case 'a':
			return min + 36;
		case 'B':
		case 'b':
			return min + 37;
		case 'C':
		case 'c':
			return min + 38;
		case 'D':
		case 'd':
			return min + 68;
		case 'E':
		case 'e':
			return min + 39;
		case 'F':
		case 'f':
			return min + 69;
		case 'G':
		case 'g':
			return min + 70;
		case 'H':
		case 'h':
			return min + 40;
		case 'I':
		case 'i':
			return min + 71;
		case 'J':
		case 'j':
			return min + 72;
		case 'K':
		case 'k':
			return min + 41;
		case 'L':
		case 'l':
			return min + 73;
		case 'M':
		case 'm':
			return min + 42;
		case 'N':
		case 'n':
			return min + 74;
		case 'O':
		case 'o':
			return min + 43;
		case 'P':
		case 'p':
			return min + 44;
		case 'Q':
		case 'q':
			return min + 75;
		case 'R':
		case 'r':
			return min + 76;
		case 'S':
		case 's':
			return min + 77;
		case 'T':
		case 't':
			return min + 45;
		case 'U':
		case 'u':
			return min + 78;
		case 'V':
		case 'v':
			return min + 79;
		case 'W':
		case 'w':
			return min + 80;
		case 'X':
		case 'x':
			return min + 46;
		case 'Y':
		case 'y':
			return min + 81;
		case 'Z':
		case 'z':
			return min + 82;
		case 'Á':
		case 'á':
			return min + 83;
		case 'À':
		case 'à':
			return min + 84;
		case 'Â':
		case 'â':
			return min + 85;
		case 'Ä':
		case 'ä':
			return min + 86;
		case 'Ē':
		case 'ē':
			return min + 87;
		case 'É':
		case 'é':
			return min + 88;
		case 'È':
		case 'è':
			return min + 89;
		case 'Ê':
		case 'ê':
			return min + 90;
		case 'Ě':
		case 'ě':
			return min + 91;
		case 'Ū':
		case 'ū':
			return min + 92;
		case 'Ú':
		case 'ú':
			return min + 93;
		case 'Ù':
		case 'ù':
			return min + 94;
		case 'Û':
		case 'û':
			return min + 95;
		case 'Ü':
		case 'ü':
			return min + 96;
		case 'ß':
			return min + 101;
		case 'Œ':
		case 'œ':
			return min + 100;
		case 'Ñ':
		case 'ñ':
			return min + 98;
		case 'Ç':
		case 'ç':
			return min + 99;
		case 'Ó':
		case 'ó':
			return min + 102;
		case 'Ò':
		case 'ò':
			return min + 103;
		case 'Ô':
		case 'ô':
			return min + 104;
		case 'Ö':
		case 'ö':
			return min + 105;
		case 'Í':
		case 'í':
			return min + 106;
		case 'Ì':
		case 'ì':
			return min + 107;
		case 'Î':
		case 'î':
			return min + 108;
		case 'Ï':
		case 'ï':
			return min + 109;
		case 'Ň':
		case 'ň':
			return min + 110;
		case 'Č':
		case 'č':
			return min + 111;
		case 'Ť':
		case 'ť':
			return min + 113;
		case 'Ř':
		case 'ř':
			return min + 114;
		case 'Š':
		case 'š':
			return min + 115;
		case 'Ý':
		case 'ý':
			return min + 116;
		case 'Ž':
		case 'ž':
			return min + 117;
		case 'Ď':
		case 'ď':
			return min + 122;
		case 'Ů':
		case 'ů':
			return min + 121;
		// Apostrophe and accent marks share one glyph regardless of bank
		case '\'':
		case '\u00b4':
		case '`':
		case '\u0384':
		case '\u0301':
		case '\u0300':
			return 318;
		}
		return -1;
	}

	/**
	 * Each character adds its advance plus 1, and the trailing gap is removed. Advances 5 and 6
	 * give 12. An empty string gives -1.
	 */
	static int textWidth(String text, int font) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += advanceWidth(font, text.charAt(i)) + 1;
		}
		width--;
		return width;
	}

	static void drawText(Graphics g, int x, int y, String text, int font) {
		// These locals hide the static clip fields. Text is clipped to the full screen, and the
		// global clip still applies inside drawClippedImage.
		int clipX = 0;
		int clipY = 0;
		int clipWidth = MainCanvas.screenWidth;
		int clipHeight = MainCanvas.screenHeight;

		SpriteSet bank = currentBank;
		int bankId = font;

		if (text != null) {
			int letterSpace = 1;
			Glyph[] glyphData = bank.parts;
			Image bankImage = bank.image;
			// Needs loadBaselines to have run and currentBank to have an image.
			int lineHeight = baselines[bankId];
			int currentX = x;
			int currentY = y;
			int spaceWidth = glyphData[glyphIndex('A', bankId)].advance;

			for (int i = 0; i != text.length(); i++) {
				char ch = text.charAt(i);
				int index = glyphIndex(ch, bankId);

				// Unmapped characters such as space, and ids missing from the bank, move the pen
				// by the 'A' advance with no extra letter gap.
				if ((index < 0) || (glyphData[index] == null)) {
					currentX += spaceWidth;
				} else {
					Glyph d = glyphData[index];

					// Centres each glyph on the bank's baseline value. With a baseline of 10 and a
					// glyph height of 6, the glyph is drawn 2 pixels lower.
					int drawY = currentY + (lineHeight - d.height) / 2;
					drawClippedImage(g, bankImage, // image
							currentX, drawY, // pos
							glyphData[index].srcX, glyphData[index].srcY, // srcpos
							glyphData[index].advance, glyphData[index].height, // srcdim
							clipX, clipY, // area pos
							clipWidth, clipHeight);
					currentX += d.advance + letterSpace;
				}
			}
		}
	}

	/**
	 * Returns null when either the font resource or the set key is not in fontCache.
	 */
	static SpriteSet getBank(String theBankKey, String name) {
		SpriteSet bank = null;

		Hashtable hash = (Hashtable) fontCache.get(theBankKey);

		if (hash != null) {
			bank = (SpriteSet) hash.get(name);
		}
		return bank;
	}

	/**
	 * Does nothing when the set has not been loaded by loadFontBank.
	 */
	static void setBankImage(String theBankKey, String name, Image image) {
		SpriteSet bank = getBank(theBankKey, name);
		if (bank != null) {
			Hashtable hash = (Hashtable) fontCache.get(theBankKey);

			if (hash != null) {
				SpriteSet localBank = (SpriteSet) hash.get(name);
				if (localBank != null) {
					localBank.image = null;
				}
			}
			bank.image = image;
		}
	}

	/**
	 * Loads an image from the JAR root and retries until it loads with non-zero size. Between
	 * tries it runs the garbage collector and sleeps 200 ms. A resource that never loads keeps the
	 * calling thread here.
	 */
	public static Image loadImage(String resourceName) {
		Image img = null;
		char c = resourceName.charAt(0);
		if (c != '/') {
			resourceName = new StringBuffer().append('/').append(resourceName)
			.toString();
		}
		while (img == null) {
			if (img == null) {
				try {
					img = Image.createImage(resourceName);
				} catch (Exception err) {
					System.out
					.println(new StringBuffer().append(
							"Failed to load image: ").append(resourceName)
							.toString());
					img = null;
				}
			}
			if ((img == null) || (img.getWidth() == 0) || (img.getHeight() == 0)) {
				img = null;
				System.gc();
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
					System.out.println("Failed to sleep.");
				}
			}
		}
		return img;
	}
}
