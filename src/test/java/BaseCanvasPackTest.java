import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class BaseCanvasPackTest {

	// Writes a pack into the test class folder, so it is a resource: a little-endian 32-bit entry
	// count, the entries' little-endian 32-bit end offsets, then the entries, each one header byte
	// and its data.
	static void writePack(String name, byte[][] entries) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		writeInt(pack, entries.length);
		for (int i = 0; i < entries.length; i++) {
			data.write(0);
			data.write(entries[i]);
			writeInt(pack, data.size());
		}
		data.writeTo(pack);
		File dir = new File(BaseCanvasPackTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		pack.writeTo(out);
		out.close();
	}

	static void writeInt(ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 4; i++) {
			out.write(value >> 8 * i);
		}
	}

	// A string table: a little-endian 16-bit count, count + 1 offsets, then the UTF-8 bytes.
	static byte[] strings(String[] texts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		table.write(texts.length);
		table.write(0);
		for (int i = 0; i <= texts.length; i++) {
			table.write(bytes.size());
			table.write(bytes.size() >> 8);
			if (i < texts.length) {
				bytes.write(texts[i].getBytes("UTF-8"));
			}
		}
		bytes.writeTo(table);
		return table.toByteArray();
	}

	// Entries are found forwards and backwards, and read whole, as bytes, shorts, ints and
	// int tables.
	@Test
	public void readsEntriesOfASmallPack() throws Exception {
		byte[] first = { 9, 8, 0x34, 0x12 };
		writePack("bcpack", new byte[][] { first, { 7, 0, 0, 0, -2, -1, -1, -1 }, { 5 } });
		ResourceManager.openResource("/bcpack");
		ResourceManager.seekEntry(1);
		assertEquals(7, ResourceManager.readInt());
		assertArrayEquals(first, ResourceManager.readEntry(0));
		assertEquals(0x1234, BaseCanvas.readShort(first, 2));
		assertArrayEquals(new int[] { 7, -2 }, BaseCanvas.readResource(1));
		ResourceManager.seekEntry(2);
		assertEquals(5, ResourceManager.readByte());
		ResourceManager.closeStream();
		BaseCanvas.preloadPack("/bcpack");
		assertEquals(3, BaseCanvas.packData.length);
		assertArrayEquals(new byte[] { 5 }, BaseCanvas.packData[2]);
	}

	// String id = part << 10 | index; all parts are there after one load, and numbers are grouped
	// by the first character of string 83.
	@Test
	public void stringsByIdFromAllParts() throws Exception {
		String[] part0 = new String[84];
		for (int i = 0; i < part0.length; i++) {
			part0[i] = "s" + i;
		}
		part0[83] = ".";
		writePack("bctext", new byte[][] { strings(part0), strings(new String[0]), strings(new String[] { "m\u00e9nu" }) });
		BaseCanvas.loadStrings("/bctext", 1);
		assertEquals("s7", BaseCanvas.getString(7));
		assertEquals("m\u00e9nu", BaseCanvas.getString(2048));
		assertNull(BaseCanvas.getString(1024));
		assertNull(BaseCanvas.getString(3072));
		assertEquals("1.234.567", BaseCanvas.formatNumber(1234567));
	}
}
