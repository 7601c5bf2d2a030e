/*
 * Draws a fixed 128x128 full-screen canvas and keeps one shared dirty rectangle. Key, soft-key and
 * sprite changes grow that rectangle, and paint clips to it and then clears it. The class also
 * reads a resource archive split into sector files: openArchive reads the header and the entry
 * offsets, loadGroup decodes one entry through readValue and readTable into an Object[] of values,
 * and selectGroup makes one group current for the getters. Sprites and bitmap fonts are Object[]
 * arrays whose first slot is an int[6] state, and helpers measure, draw and mark them dirty. A
 * separate animation read from one blob resource is advanced by tick and drawn by paintScene,
 * fading four sets of rectangles in from white.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every instance shares the dirty rectangle, the archive reader and
 * the animation.
 */
public class GameCanvas extends FullCanvas {

	/**
	 * One label per soft key, index 0 or 1; setSoftKey compares against it to skip updates that
	 * change nothing.
	 */
	public String[] softKeyLabels;
	public int[] softKeyIds;
	public static GameMidlet midlet;
	/**
	 * Union of every area waiting for repaint, as x, y, width, height; a zero width or height
	 * counts as empty, and unionRect then replaces it rather than growing it.
	 */
	public static int[] dirtyRect;
	public static boolean dirty;
	/**
	 * Raw key codes of the two soft keys, which getGameAction turns into -9996 and -9997.
	 */
	private int[] softKeyCodes;
	public static int tickCount;
	public static int mode;
	public static boolean running;
	private static String resourceBase;
	private static int entryCount;
	private static int sectorCount;
	/**
	 * Bytes per sector resource; every sector is loaded whole into sectorBuffer of this size.
	 */
	private static int blockSize;
	private static int totalSize;
	/**
	 * Absolute byte offset of each group entry, counted across all sectors as if they were one
	 * stream.
	 */
	private static int[] entryOffsets;
	/**
	 * Decoded top-level values of each group, null until loadGroup has read it.
	 */
	private static Object[] loadedGroups;
	private static Object[] currentGroup;
	/**
	 * Index of the sector held in sectorBuffer, or -1 before any sector is read.
	 */
	private static int currentSector;
	private static byte[] sectorBuffer;
	/**
	 * Reads sectorBuffer; seekSector repositions it with reset and skip.
	 */
	private static DataInputStream sectorStream;
	/**
	 * Read position inside the current sector; seekSector keeps it between 0 and blockSize-1.
	 */
	private static int sectorPos;
	private static int[] spareRect;
	private static boolean layoutDirty;
	private static int[] clipRect;
	private static int[] tempRect;
	private static int[] boundsRect;
	private static int[] frameRect;
	/**
	 * Top-level values of the group being loaded, in file order; the finished array becomes that
	 * group's entry in loadedGroups.
	 */
	private static Object[] pendingValues;
	private static int pendingIndex;
	/**
	 * Every tagged value known while a group loads, inherited ones first; back-reference tags
	 * index into it.
	 */
	private static Object[] loadedValues;
	private static int valueIndex;
	private static final Boolean boolTrue;
	private static final Boolean boolFalse;
	private static String emptyText;
	/**
	 * Set by stop; after that tick only sleeps.
	 */
	public static volatile boolean stopped;
	public static volatile boolean finishRequested;
	private static boolean resourcesLoaded;
	/**
	 * Animation frame counter read by paintScene; tick raises it by one per frame and wraps it
	 * from 100 back to 45.
	 */
	private static int animStep;
	private static boolean animLooped;
	/**
	 * 71 rectangles of four signed bytes each (x, y, width, height), filled by loadBlobs; the
	 * three level arrays have the same layout.
	 */
	private static byte[][] rectsBase;
	private static byte[][] rectsLevel1;
	private static byte[][] rectsLevel2;
	private static byte[][] rectsLevel3;
	public static GameCanvas instance;

	/**
	 * Stores each char as two bytes, high byte first, and returns the index just past them; one
	 * char written at offset 5 fills bytes 5 and 6 and returns 7. readValue chains this return
	 * value as the next write offset when it puts fixed markers into buffers it is building.
	 */
	public static final int writeChars(String text, byte[] buffer, int offset) {
		int length = text.length();
		int pos = offset;
		for (int index = 0; index < length; ++index) {
			int c = text.charAt(index);
			buffer[pos++] = (byte) (c >>> 8);
			buffer[pos++] = (byte) (c & 0xFF);
		}
		return pos;
	}

	public GameCanvas() {
		this.softKeyLabels = new String[2];
		this.softKeyIds = new int[2];
		this.softKeyCodes = new int[2];
		// getGameAction compares incoming raw key codes against these two values.
		this.softKeyCodes[0] = -6;
		this.softKeyCodes[1] = -7;
	}

	public final void hideNotify() {
		// Pauses only when this canvas is the midlet's current screen, so hiding a canvas that is
		// not on display leaves the app running.
		if (GameCanvas.midlet.screen == this) {
			GameCanvas.midlet.pauseApp();
		}
	}

	public final void showNotify() {
		GameCanvas.midlet.startApp();
	}

	public final int getWidth() {
		// Fixed at 128 whatever the device size, which matches the 128 bounds used by markDirty,
		// markFullDirty and paintScene.
		return 128;
	}

	public final int getHeight() {
		return 128;
	}

	public final int getGameAction(final int keyCode) {
		// Digits 48..57, 35 and 42 pass through as their character codes, so callers can test
		// against '0'..'9', '#' and '*'.
		if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42) {
			return keyCode;
		}
		if (keyCode == this.softKeyCodes[0]) {
			return -9996;
		}
		if (keyCode == this.softKeyCodes[1]) {
			return -9997;
		}
		// Stays Integer.MAX_VALUE when the platform mapping throws, so an unknown key still
		// reaches the event queue as a value no game action uses.
		int gameAction = Integer.MAX_VALUE;
		try {
			gameAction = super.getGameAction(keyCode);
		} catch (Exception ex) {}
		return gameAction;
	}

	/**
	 * Returns early only when the stored label equals the new one and the id matches; a null
	 * stored label always counts as a change. Otherwise it sets layoutDirty and marks rect for
	 * repaint, unless the midlet is switching screens.
	 */
	public void setSoftKey(final int index, final String label, final int[] rect, final int id) {
		if (this.softKeyLabels[index] != null && this.softKeyLabels[index].equals(label)
				&& this.softKeyIds[index] == id) {
			return;
		}
		GameCanvas.layoutDirty = true;
		this.softKeyLabels[index] = label;
		this.softKeyIds[index] = id;
		if (!GameCanvas.midlet.switching) {
			markDirty(rect);
		}
	}

	public static final void markFullDirty() {
		// Replaces the dirty area with the whole screen instead of joining it.
		GameCanvas.dirtyRect[0] = 0;
		GameCanvas.dirtyRect[1] = 0;
		GameCanvas.dirtyRect[2] = 128;
		GameCanvas.dirtyRect[3] = 128;
		GameCanvas.dirty = true;
	}

	public static final void markDirty(final int[] rect) {
		if (rect == null) {
			return;
		}
		// Skips rectangles lying fully off screen; x -10 with width 10 ends at 0 and is ignored. A
		// partly visible rectangle joins unclipped, so dirtyRect can reach past the 128x128
		// screen.
		if (rect[0] + rect[2] <= 0 || rect[1] + rect[3] <= 0 || rect[0] >= 128 || rect[1] >= 128) {
			return;
		}
		unionRect(GameCanvas.dirtyRect, rect);
		GameCanvas.dirty = true;
	}

	public static final void markDirtyRect(final int x, final int y, final int width, final int height) {
		if (x + width <= 0 || y + height <= 0 || x >= 128 || y >= 128) {
			return;
		}
		// Goes through unionRectAt, which builds the rectangle in the shared tempRect, so no array
		// is allocated.
		unionRectAt(GameCanvas.dirtyRect, x, y, width, height);
		GameCanvas.dirty = true;
	}

	public final void keyPressed(final int keyCode) {
		// The second argument is 0 for a press and 1 for a release; the key is mapped by
		// getGameAction first.
		GameCanvas.midlet.queueEvent(getGameAction(keyCode), 0);
	}

	public final void keyReleased(final int keyCode) {
		GameCanvas.midlet.queueEvent(getGameAction(keyCode), 1);
	}

	public final void paint(final Graphics graphics) {
		// When paint is skipped the dirty area stays, so a later paint still covers it.
		if (GameCanvas.midlet.paused || !GameCanvas.dirty
				|| GameCanvas.midlet.switching
				|| (GameCanvas.midlet.screen != null
						&& GameCanvas.midlet.screen != this)) {
			return;
		}
		// The area is copied into clipRect and cleared before drawing, so anything marked during
		// paintContent or paintOverlay collects for the next paint and is not wiped.
		final int[] clip = GameCanvas.clipRect;
		clip[0] = GameCanvas.dirtyRect[0];
		clip[1] = GameCanvas.dirtyRect[1];
		clip[2] = GameCanvas.dirtyRect[2];
		clip[3] = GameCanvas.dirtyRect[3];
		GameCanvas.dirtyRect[0] = 0;
		GameCanvas.dirtyRect[1] = 0;
		GameCanvas.dirtyRect[2] = 0;
		GameCanvas.dirtyRect[3] = 0;
		GameCanvas.dirty = false;
		graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
		this.paintContent(graphics);
		this.paintOverlay(graphics);
	}

	/**
	 * Does nothing here; subclasses can override this and the hooks below.
	 */
	public void onStateChanged(final boolean active) {
	}

	public void onSlot(final int slot) {
	}

	public void onMenu(final int command) {
	}

	public void onTick(final long systemTime) {
	}

	public void paintContent(final Graphics graphics) {
		// By default draws the fading rectangle animation.
		paintScene(graphics);
	}

	public void paintOverlay(final Graphics graphics) {
	}

	/**
	 * Starts with a temporary 10-byte block so readStream can fetch the 10-byte header (int
	 * blockSize, int totalSize, short entryCount) from sector 0. A blockSize of 0 means the
	 * archive is one sector of totalSize bytes.
	 */
	public static final void openArchive() {
		GameCanvas.totalSize = 10;
		GameCanvas.blockSize = 10;
		GameCanvas.currentSector = -1;
		GameCanvas.sectorBuffer = new byte[10];
		GameCanvas.resourceBase = "";
		GameCanvas.sectorStream = new DataInputStream(
				new ByteArrayInputStream(GameCanvas.sectorBuffer));
		GameCanvas.sectorPos = 10;
		try {
			final DataInputStream headerStream = readStream(10);
			GameCanvas.blockSize = headerStream.readInt();
			GameCanvas.totalSize = headerStream.readInt();
			GameCanvas.entryCount = headerStream.readShort();
			if (GameCanvas.blockSize == 0) {
				GameCanvas.blockSize = GameCanvas.totalSize;
			}
			// Rounds up: totalSize 2500 with blockSize 1000 gives (2499 / 1000) + 1 = 3 sectors.
			GameCanvas.sectorCount = (GameCanvas.totalSize - 1) / GameCanvas.blockSize + 1;
			GameCanvas.sectorBuffer = new byte[GameCanvas.blockSize];
			GameCanvas.sectorStream = new DataInputStream(
					new ByteArrayInputStream(GameCanvas.sectorBuffer));
			// sectorPos is 10 after the header. Setting it to blockSize and currentSector to -1
			// and then seeking 10 moves into sector 0 at offset 10, which reloads sector 0 into
			// the buffer of the real size, placed just after the header.
			final int position = GameCanvas.sectorPos;
			GameCanvas.sectorPos = GameCanvas.blockSize;
			GameCanvas.currentSector = -1;
			seekSector(position);
			GameCanvas.entryOffsets = new int[GameCanvas.entryCount];
			GameCanvas.loadedGroups = new Object[GameCanvas.entryCount];
			// The offset table follows the header as one big-endian int per entry.
			final DataInputStream offsetStream = readStream(GameCanvas.entryCount * 4);
			for (int i = 0; i < GameCanvas.entryCount; ++i) {
				GameCanvas.entryOffsets[i] = offsetStream.readInt();
			}
		} catch (IOException ex) {
			// Every I/O failure while reading the archive is rethrown unchecked with the exception
			// text.
			throw new RuntimeException(new StringBuffer().append("IOException Caught : ").append(ex.toString()).toString());
		}
	}

	/**
	 * Drops all archive and group data; openArchive must run again before any group is loaded.
	 */
	public static final void closeArchive() {
		GameCanvas.entryOffsets = null;
		GameCanvas.loadedGroups = null;
		GameCanvas.currentGroup = null;
		GameCanvas.sectorBuffer = null;
		GameCanvas.sectorStream = null;
		GameCanvas.pendingValues = null;
		GameCanvas.loadedValues = null;
	}

	// Moves the read position by offset bytes, loading another sector resource when the position leaves the current one.
	private static final void seekSector(final int offset) {
		// Moves whole sectors until sectorPos lies in 0..blockSize-1; with blockSize 1000, sector
		// 2, position 990 and offset 25, this gives sector 3, position 15.
		final int previousSector = GameCanvas.currentSector;
		GameCanvas.sectorPos += offset;
		while (GameCanvas.sectorPos >= GameCanvas.blockSize) {
			++GameCanvas.currentSector;
			GameCanvas.sectorPos -= GameCanvas.blockSize;
		}
		while (GameCanvas.sectorPos < 0) {
			--GameCanvas.currentSector;
			GameCanvas.sectorPos += GameCanvas.blockSize;
		}
		// The sector resource is read only when the sector index changed. The loop keeps reading
		// because one read can return fewer bytes, and it stops once the buffer is full or the
		// stream ends.
		if (GameCanvas.currentSector != previousSector) {
			try {
				final String string = new StringBuffer().append("/").append(GameCanvas.resourceBase).append(".").append(String.valueOf(GameCanvas.currentSector)).toString();
				// The path starts with a slash, so the lookup does not depend on the package of
				// the class used to open it.
				final InputStream resourceAsStream = System.out.getClass().getResourceAsStream(string);
				int count = 0;
				int read = 0;
				do {
					count = resourceAsStream.read(GameCanvas.sectorBuffer, read, GameCanvas.sectorBuffer.length - read);
					read += count;
				} while (count != -1 && read < GameCanvas.sectorBuffer.length);
				resourceAsStream.close();
			} catch (IOException ex) {
				throw new RuntimeException(new StringBuffer().append("IOException Caught : ").append(ex.toString()).toString());
			}
		}
		try {
			// Runs even without a reload, so sectorStream always starts at sectorPos when
			// readStream hands it out.
			GameCanvas.sectorStream.reset();
			GameCanvas.sectorStream.skipBytes(GameCanvas.sectorPos);
		} catch (IOException ex2) {
			throw new RuntimeException(new StringBuffer().append("IOException Caught : ").append(ex2.toString()).toString());
		}
	}

	/**
	 * Copies length bytes that may span several sectors; each pass calls seekSector(0) so that a
	 * position equal to blockSize rolls into the next sector. It returns offset + length, so 17
	 * bytes at offset 16 return 33, which callers use as the next write offset.
	 */
	private static final int readBytes(final int length, final byte[] buffer, final int offset) {
		int done = 0;
		while (done < length) {
			seekSector(0);
			final int min = Math.min(GameCanvas.blockSize - GameCanvas.sectorPos, length - done);
			System.arraycopy(GameCanvas.sectorBuffer, GameCanvas.sectorPos, buffer, done + offset, min);
			done += min;
			GameCanvas.sectorPos += min;
		}
		return offset + done;
	}

	private static final DataInputStream readStream(final int length) {
		// Fast path when the bytes lie inside the current sector: it returns the shared
		// sectorStream at the start of those bytes and moves sectorPos past them. The caller must
		// read them before any other archive read, because the next seek resets that stream.
		if (GameCanvas.sectorPos + length <= GameCanvas.blockSize) {
			seekSector(0);
			GameCanvas.sectorPos += length;
			return GameCanvas.sectorStream;
		}
		// Otherwise the bytes are copied across the sector boundary into a new buffer with its own
		// stream.
		final byte[] buffer = new byte[length];
		final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(buffer));
		readBytes(length, buffer, 0);
		return dataInputStream;
	}

	// Reads a rows x columns table whose columns are stored as bytes or shorts, optionally as one shared value per column.
	private static final int[][] readTable(final int rows, final int columns, final boolean mayShare, final boolean wide) {
		final int[][] table = new int[rows][columns];
		final int[] widths = new int[columns];
		final int[] shared = new int[columns];
		int sharedBytes = 0;
		int rowBytes = 0;
		try {
			// One width bit per column, plus one share bit per column when mayShare, packed into
			// 1, 2 or 4 bytes; 8 columns with sharing need 16 bits, so 2 bytes.
			final int flagBits = (mayShare ? 2 : 1) * columns;
			final int flagBytes = (flagBits <= 8) ? 1 : ((flagBits <= 16) ? 2 : 4);
			final DataInputStream flagStream = readStream(flagBytes);
			int flags = 0;
			switch (flagBytes) {
			case 1: {
				final byte flagByte = flagStream.readByte();
				// Rebuilds the unsigned value so the top bit does not sign-extend; byte -1 becomes
				// 255.
				flags = ((flagByte & 0x7F) | ((flagByte < 0) ? 128 : 0));
				break;
			}
			case 2: {
				final short flagShort = flagStream.readShort();
				flags = ((flagShort & 0x7FFF) | ((flagShort < 0) ? 32768 : 0));
				break;
			}
			case 4: {
				flags = flagStream.readInt();
				break;
			}
			}
			for (int i = 0; i < columns; ++i) {
				// A set width bit gives 1 unit and a clear one gives 2; wide doubles that, so a
				// column takes 1, 2 or 4 bytes.
				final int width = (2 - ((flags >>> i & 0x1) & 0x1)) * (wide ? 2 : 1);
				// The share bits sit above the width bits, at bit columns + i. A shared column
				// stores its value once, before all rows, and gets row width 0.
				final boolean isShared = mayShare && ((flags >>> columns + i & 0x1) == 0x1);
				widths[i] = (isShared ? 0 : width);
				shared[i] = (isShared ? width : 0);
				rowBytes += widths[i];
				sharedBytes += shared[i];
			}
			// One read covers the shared values and then every row; 3 columns of widths 1, 2 and
			// shared-1 need 1 + 3 × rows bytes. All values are read signed.
			final DataInputStream dataStream = readStream(sharedBytes + rowBytes * rows);
			// The shared[] entries hold byte widths here and are overwritten with the values they
			// describe.
			for (int j = 0; j < columns; ++j) {
				switch (shared[j]) {
				case 1: {
					shared[j] = dataStream.readByte();
					break;
				}
				case 2: {
					shared[j] = dataStream.readShort();
					break;
				}
				case 4: {
					shared[j] = dataStream.readInt();
					break;
				}
				}
			}
			for (int k = 0; k < rows; ++k) {
				for (int l = 0; l < columns; ++l) {
					switch (widths[l]) {
					case 0: {
						table[k][l] = shared[l];
						break;
					}
					case 1: {
						table[k][l] = dataStream.readByte();
						break;
					}
					case 2: {
						table[k][l] = dataStream.readShort();
						break;
					}
					case 4: {
						table[k][l] = dataStream.readInt();
						break;
					}
					}
				}
			}
			return table;
		} catch (IOException ex) {
			throw new RuntimeException(new StringBuffer().append("IOException Caught : ").append(ex.toString()).toString());
		}
	}

	private static Boolean boxBoolean(final boolean value) {
		// Reuses the two static instances instead of creating a Boolean per value.
		return value ? GameCanvas.boolTrue : GameCanvas.boolFalse;
	}

	// Reads a typed value from the archive. With tagged a reference tag comes first:
	// 0 reads a new value, 1 means null, higher tags point to an already loaded value.
	private static final Object readValue(final short fixedType, final boolean pending, final boolean tagged) {
		Object dst = null;
		try {
			DataInputStream dataInputStream = null;
			short tag = 0;
			if (tagged) {
				dataInputStream = readStream(2);
				tag = dataInputStream.readShort();
			}
			// An untagged read behaves as tag 0 and always decodes a new value.
			switch (tag) {
			case 1: {
				break;
			}
			case 0: {
				// The slot is taken before decoding, so tagged values read while this one is being
				// built get later slots; this value is stored in its own slot afterwards.
				final int valueSlot = GameCanvas.valueIndex;
				if (tagged) {
					++GameCanvas.valueIndex;
				}
				short type;
				// A fixed type of 0 means the type code is read from the stream.
				if (fixedType == 0) {
					dataInputStream = readStream(2);
					type = dataInputStream.readShort();
				} else {
					type = fixedType;
				}
				// The lookup string gives, per type code, how many header bytes to fetch with one
				// readStream before the switch; a count of zero skips that read.
				final char length = "\0\1\1\2\4\4\1\2\4\4\0\0\0\10\10\0\0\0\0\0\0\11\0\0\0\0\0\0\0\0\0\0\0\2\4\2\0\0\0\4\0\0\0\0\0\0\0\0\0\0\0\6\2\0\0\0\0\4\4\4\4\4\4\4\4".charAt(type);
				if (length > 0) {
					dataInputStream = readStream(length);
				}
				switch (type) {
				case 2:
					dst = new Byte(dataInputStream.readByte());
					break;
				case 3:
					dst = new Short(dataInputStream.readShort());
					break;
				case 4:
				case 5:
					dst = new Integer(dataInputStream.readInt());
					break;
				case 13:
				case 14:
					dst = new Long(dataInputStream.readLong());
					break;
				case 8:
				case 9: {
					// Types 8 and 9 widen a 32-bit value to unsigned in a Long; -1 becomes
					// 4294967295.
					long value = dataInputStream.readInt();
					if (value < 0L) {
						value = 4294967296L + value;
					}
					dst = new Long(value);
					break;
				}
				case 6:
					// Unsigned byte held in a Short, range 0..255.
					dst = new Short((short) dataInputStream.readUnsignedByte());
					break;
				case 7:
					dst = new Integer(dataInputStream.readUnsignedShort());
					break;
				case 1:
					dst = boxBoolean(dataInputStream.readBoolean());
					break;
				case 39: {
					final int[] point = new int[2];
					dst = point;
					point[0] = dataInputStream.readShort();
					point[1] = dataInputStream.readShort();
					break;
				}
				// Builds a byte block: a 4-byte big-endian length of entries × 3, four marker
				// bytes, then the data and 4 further bytes from the archive. With 16 entries the
				// length is 48, the array holds 60 bytes, and 52 bytes are read starting at offset
				// 8.
				case 33: {
					final int paletteLength = dataInputStream.readShort() * 3;
					final byte[] data = new byte[paletteLength + 12];
					dst = data;
					int i = 0;
					data[i++] = (byte) (paletteLength >>> 24);
					data[i++] = (byte) (paletteLength >>> 16 & 0xFF);
					data[i++] = (byte) (paletteLength >>> 8 & 0xFF);
					data[i++] = (byte) (paletteLength & 0xFF);
					readBytes(paletteLength + 4, data, writeChars("\u504C\u5445", data, i));
					break;
				}
				case 21: {
					// Assembles the image file bytes from stored chunks and an optional palette.
					int dataLength = dataInputStream.readInt();
					final short paletteEntries = dataInputStream.readShort();
					final short transparencyLength = dataInputStream.readShort();
					final boolean deferred = dataInputStream.readBoolean();
					// The file size is the stored data plus 30 fixed bytes, plus an optional
					// palette block (entries × 3 + 12) and an optional transparency block (length
					// + 12). dataLength drops by length + 4 because those bytes are copied out
					// separately. dataLength 500 with 16 entries and no transparency gives 500 +
					// 30 + 60 = 590.
					int fileLength = dataLength + 30;
					int paletteChunk = paletteEntries * 3;
					if (paletteEntries > 0) {
						paletteChunk += 12;
						fileLength += paletteChunk;
					}
					int transparencyChunk = transparencyLength;
					if (transparencyLength > 0) {
						transparencyChunk += 12;
						fileLength += transparencyChunk;
						dataLength -= transparencyLength + 4;
					}
					final byte[] data = new byte[fileLength];
					final Object[] image = new Object[3];
					dst = image;
					// Deferred images keep their bytes in slot 2 and get no Image, so slot 1 stays
					// null.
					if (deferred) {
						image[2] = data;
					}
					// Eight fixed chars fill bytes 0..15, 17 archive bytes follow, and the
					// returned 33 is then moved past the space kept for the palette block.
					int pos = readBytes(17, data, writeChars("\u8950\u4E47\u0D0A\u1A0A\0\r\u4948\u4452", data, 0)) + paletteChunk;
					// Transparency block: 4-byte big-endian length, four marker bytes, then length
					// + 4 bytes from the archive.
					if (transparencyLength > 0) {
						data[pos++] = 0;
						data[pos++] = 0;
						data[pos++] = (byte) (transparencyLength >>> 8);
						data[pos++] = (byte) (transparencyLength & 0xFF);
						pos = readBytes(transparencyLength + 4, data, writeChars("\u7452\u4E53", data, pos));
					}
					// Reads 4 bytes, writes a 4-byte marker, reads dataLength - 21 bytes, then
					// writes 10 fixed bytes. With no palette or transparency, end = 33 + 8 +
					// (dataLength - 21) + 10 = dataLength + 30, exactly the array length.
					final int end = writeChars("\0\u4945\u4E44\uAE42\u6082", data,
							readBytes(dataLength - 21, data, writeChars("\u4944\u4154", data, readBytes(4, data, pos))));
					if (!deferred) {
						// The palette record is read whether or not there are entries, and it is
						// copied over the space kept at offset 33 only when entries exist.
						final byte[] palette = (byte[]) readValue((short) 33, false, true);
						if (paletteEntries > 0) {
							System.arraycopy(palette, 0, data, 33, palette.length);
						}
						image[1] = Image.createImage(data, 0, end);
					}
					break;
				}
				case 35: {
					final short utfLength = dataInputStream.readShort();
					// Steps back over the length just read, so readUTF finds its own 2-byte length
					// prefix in the utfLength + 2 bytes.
					seekSector(-2);
					dst = readStream(utfLength + 2).readUTF();
					break;
				}
				case 34: {
					final short elementType = dataInputStream.readShort();
					final short count = dataInputStream.readShort();
					// Elements are read untagged with the fixed element type: 34 nests Object[]
					// arrays, 5 gives int[], 1 gives boolean[] and 35 gives String[]. Any other
					// element type leaves the result null.
					switch (elementType) {
					case 34: {
						final Object[] objects = new Object[count];
						dst = objects;
						for (int j = 0; j < count; ++j) {
							objects[j] = readValue(elementType, false, false);
						}
						break;
					}
					case 5: {
						final int[] ints = new int[count];
						dst = ints;
						for (int k = 0; k < count; ++k) {
							ints[k] = ((Integer) readValue(elementType, false, false)).intValue();
						}
						break;
					}
					case 1: {
						final boolean[] booleans = new boolean[count];
						dst = booleans;
						for (int l = 0; l < count; ++l) {
							booleans[l] = ((Boolean) readValue(elementType, false, false)).booleanValue();
						}
						break;
					}
					case 35: {
						final String[] strings = new String[count];
						dst = strings;
						for (int i = 0; i < count; ++i) {
							strings[i] = (String) readValue(elementType, false, false);
						}
						break;
					}
					}
					break;
				}
				case 61:
				case 62:
				case 63:
				case 64:
				case 57:
				case 58:
				case 59:
				case 60: {
					// A size and raw bytes; header[0] keeps the type code, which getMimeType maps
					// to a content type.
					final int size = dataInputStream.readInt();
					final Object[] sound = new Object[2];
					final int[] header = new int[1];
					final byte[] bytes = new byte[size];
					header[0] = type;
					readBytes(size, bytes, 0);
					sound[0] = header;
					sound[1] = bytes;
					dst = sound;
					break;
				}
				case 51: {
					final short lineHeight = dataInputStream.readShort();
					final short short5 = dataInputStream.readShort();
					final short glyphCount = dataInputStream.readShort();
					final Object[] font = new Object[5];
					font[0] = new int[6];
					dst = font;
					// Glyph table of three columns per glyph: char code, then two values whose
					// difference is the advance used when measuring and drawing text.
					final int[][] table = readTable(glyphCount, 3, true, false);
					// Frame data follows untagged. The font's state gets kind 1, so the sprite
					// helpers treat the font as a frame-table sprite; slot 2, the image, is filled
					// by type 36.
					final Object[] frames = (Object[]) readValue((short) 52, false, false);
					final int[] metrics = new int[2];
					metrics[0] = lineHeight;
					metrics[1] = short5;
					font[3] = metrics;
					font[4] = table;
					font[1] = frames[0];
					((int[]) font[0])[5] = 1;
					break;
				}
				case 52: {
					final short count = dataInputStream.readShort();
					final int[][][] rects = new int[count][3][2];
					// Of the 8 columns only the first 6 are kept, as three (x, y) pairs per frame:
					// [0] source position in the image, [1] frame size, [2] draw offset.
					final int[][] table = readTable(count, 8, true, false);
					for (int i = 0; i < count; ++i) {
						for (int j = 0; j < 3; ++j) {
							rects[i][j][0] = table[i][j * 2 + 0];
							rects[i][j][1] = table[i][j * 2 + 1];
						}
					}
					final Object[] frames = new Object[2];
					frames[0] = rects;
					dst = frames;
					break;
				}
				case 37: {
					// The frame table and, from the next tagged value, the Image in its slot 1.
					final Object[] frames = (Object[]) readValue((short) 52, false, true);
					final Object[] frameSet = new Object[2];
					dst = frameSet;
					frameSet[0] = frames[0];
					frameSet[1] = ((Object[]) readValue((short) 0, false, true))[1];
					break;
				}
				case 36: {
					// Copies the referenced font into a new array with its own int[6] state, so
					// each copy keeps its own position and frame while sharing glyphs and frames;
					// the image comes from the next tagged value.
					final Object[] metrics = (Object[]) readValue((short) 51, false, true);
					final Object[] font = new Object[5];
					dst = font;
					final int[] state = new int[6];
					System.arraycopy(metrics, 0, font, 0, 5);
					System.arraycopy(metrics[0], 0, state, 0, 6);
					font[0] = state;
					font[2] = ((Object[]) readValue((short) 0, false, true))[1];
					break;
				}
				case 38: {
					// An untagged point followed by the Image from the next tagged value.
					final Object point = readValue((short) 39, false, false);
					final Object[] placed = new Object[2];
					placed[0] = point;
					placed[1] = ((Object[]) readValue((short) 0, false, true))[1];
					dst = placed;
					break;
				}
				}
				if (tagged) {
					GameCanvas.loadedValues[valueSlot] = dst;
				}
				break;
			}
			default: {
				// Tag t refers to loadedValues[t - 2], because tags 0 and 1 are reserved.
				dst = GameCanvas.loadedValues[tag - 2];
				break;
			}
			}
			if (pending) {
				// Only top-level reads are appended; their order sets the indices used later by
				// getValue and the other getters.
				GameCanvas.pendingValues[GameCanvas.pendingIndex] = dst;
				++GameCanvas.pendingIndex;
			}
			return dst;
		} catch (IOException ex) {
			throw new RuntimeException(new StringBuffer().append("IOException Caught : ").append(ex.toString()).toString());
		}
	}

	/**
	 * Returns true only when the group was not yet loaded; a loaded group is left as it is. The
	 * dependency ids stored in the archive are skipped and the caller's array is used instead, so
	 * it must name at least that many groups that are already loaded. Their value arrays come
	 * first in loadedValues, so back-references can reach them.
	 */
	public static final boolean loadGroup(final short group, final short[] dependencies) {
		boolean isNew = GameCanvas.loadedGroups[group] == null;
		try {
			if (isNew) {
				final int sector = GameCanvas.entryOffsets[group] / GameCanvas.blockSize;
				final int offset = GameCanvas.entryOffsets[group] % GameCanvas.blockSize;
				// Converts the absolute offset into a relative seek: with blockSize 1000, offset
				// 2350, current sector 1 and position 400, the seek is 1000 + (350 - 400) = 950,
				// which lands in sector 2 at position 350.
				seekSector((sector - GameCanvas.currentSector) * GameCanvas.blockSize + (offset - GameCanvas.sectorPos));
				final DataInputStream dependencyStream = readStream(4);
				final int dependencyCount = dependencyStream.readInt();
				int inherited = 0;
				if (dependencyCount > 0) {
					readStream(2 * dependencyCount);
					for (int i = 0; i < dependencyCount; ++i) {
						inherited += ((Object[]) GameCanvas.loadedGroups[dependencies[i]]).length;
					}
				}
				final DataInputStream countStream = readStream(8);
				// valueCount is the number of top-level values and newValueCount the number of
				// tagged slots this entry adds.
				final int valueCount = countStream.readInt();
				final int newValueCount = countStream.readInt();
				GameCanvas.pendingValues = new Object[valueCount];
				GameCanvas.loadedValues = new Object[inherited + newValueCount];
				int pos = 0;
				for (int j = 0; j < dependencyCount; ++j) {
					final Object[] values = (Object[]) GameCanvas.loadedGroups[dependencies[j]];
					System.arraycopy(values, 0, GameCanvas.loadedValues, pos, values.length);
					pos += values.length;
				}
				GameCanvas.pendingIndex = 0;
				// New tagged values are numbered after the inherited ones.
				GameCanvas.valueIndex = inherited;
				for (int k = 0; k < valueCount; ++k) {
					readValue((short) 0, true, true);
				}
				GameCanvas.loadedGroups[group] = GameCanvas.pendingValues;
				GameCanvas.pendingValues = null;
				GameCanvas.loadedValues = null;
			}
			System.gc();
		} catch (IOException ex) {
			// Wrapped unchecked, as for the other archive reads.
			throw new RuntimeException(new StringBuffer().append("IOException Caught : ").append(ex.getMessage()).toString());
		}
		return isNew;
	}

	public static final void selectGroup(final short group) {
		// The group must already be loaded, otherwise the current group becomes null.
		GameCanvas.currentGroup = (Object[]) GameCanvas.loadedGroups[group];
	}

	public static final void unloadGroup(final short group) {
		// Clears the current group when it is the one being dropped, so the getters stop returning
		// its values.
		if (GameCanvas.loadedGroups[group] == GameCanvas.currentGroup) {
			GameCanvas.currentGroup = null;
		}
		GameCanvas.loadedGroups[group] = null;
		System.gc();
	}

	public static final Object getValue(final short index) {
		// The getters below index the current group, so selectGroup must run first.
		return GameCanvas.currentGroup[index];
	}

	public static final String getString(final short index) {
		return (String) GameCanvas.currentGroup[index];
	}

	public static final Object[] getFrameSet(final short index) {
		return (Object[]) GameCanvas.currentGroup[index];
	}

	public static final Image getImage(final short index) {
		// Image records and frame sets hold the Image in slot 1.
		return (Image) ((Object[]) GameCanvas.currentGroup[index])[1];
	}

	public static final Object[] getAnimation(final short index) {
		return (Object[]) GameCanvas.currentGroup[index];
	}

	public static final byte[] getBytes(final Object[] sound) {
		return (byte[]) sound[1];
	}

	public static final String getMimeType(final Object[] sound) {
		final int[] header = (int[]) sound[0];
		String mimeType = null;
		// Type 57 maps to index 0, audio/x-wav, and 60 to audio/vnd.qcelp; type codes outside the
		// eight listed entries return null, and bracketed entries are returned as written.
		final int index = header[0] - 57;
		final Vector types = GameMidlet.split("audio/x-wav,audio/midi,[SPF],audio/vnd.qcelp,audio/x-tone-seq,[MMF],[IMY],audio/mpeg", ",");
		if (index >= 0 && index < types.size()) {
			mimeType = (String) types.elementAt(index);
		}
		return mimeType;
	}

	public static final int[] makeRect(final int x, final int y, final int width, final int height) {
		final int[] rect = new int[4];
		rect[0] = x;
		rect[1] = y;
		rect[2] = width;
		rect[3] = height;
		return rect;
	}

	/**
	 * Changes and returns the first rectangle. An empty first rectangle becomes a copy of the
	 * second, and an empty second leaves the first as it is. Otherwise it takes the bounding box:
	 * (10,10,20,20) with (25,5,10,10) gives (10,5,25,25).
	 */
	public static final int[] unionRect(final int[] array, final int[] array2) {
		if (array[2] == 0 || array[3] == 0) {
			array[0] = array2[0];
			array[1] = array2[1];
			array[2] = array2[2];
			array[3] = array2[3];
			return array;
		}
		if (array2[2] == 0 || array2[3] == 0) {
			return array;
		}
		final int min = Math.min(array[0], array2[0]);
		final int min2 = Math.min(array[1], array2[1]);
		array[2] = Math.max(array[0] + array[2], array2[0] + array2[2]) - min;
		array[3] = Math.max(array[1] + array[3], array2[1] + array2[3]) - min2;
		array[0] = min;
		array[1] = min2;
		return array;
	}

	public static final int[] unionRectAt(final int[] rect, final int x, final int y, final int width, final int height) {
		// Builds the second rectangle in the shared tempRect scratch array.
		GameCanvas.tempRect[0] = x;
		GameCanvas.tempRect[1] = y;
		GameCanvas.tempRect[2] = width;
		GameCanvas.tempRect[3] = height;
		return unionRect(rect, GameCanvas.tempRect);
	}

	/**
	 * State layout: [0] x, [1] y, [2] non-zero hides the sprite, [3] frame, [4] dirty flag used by
	 * applyFrame, [5] kind, where 0 draws the whole image, 1 uses a frame table and 2 uses a grid.
	 */
	private static final Object[] newSprite() {
		final Object[] sprite = new Object[3];
		sprite[0] = new int[6];
		return sprite;
	}

	public static final Object[] spriteFromFrame(final short index) {
		return initSprite(newSprite(), GameCanvas.currentGroup[index]);
	}

	private static final Object[] initSprite(final Object[] sprite, final Object value) {
		final int[] state = (int[]) sprite[0];
		final Object[] frameSet = (Object[]) value;
		final Object frames = frameSet[0];
		// The kind follows the type of the frame data: none, an int[][][] frame table, or an int[]
		// grid of columns and rows.
		if (frames == null) {
			state[5] = 0;
		} else if (frames instanceof int[][][]) {
			state[5] = 1;
		} else if (frames instanceof int[]) {
			state[5] = 2;
		}
		sprite[1] = frameSet[0];
		sprite[2] = frameSet[1];
		return sprite;
	}

	public static final void setSpritePos(final Object[] sprite, final int x, final int y) {
		final int[] state = (int[]) sprite[0];
		// Marks the old area, moves the sprite, then marks the new area, so both repaint.
		applyFrame(sprite, 2);
		state[0] = x;
		state[1] = y;
		applyFrame(sprite, 1);
	}

	public static final int getFrameWidth(final Object[] sprite, final int frame) {
		final int[] state = (int[]) sprite[0];
		int width = 0;
		switch (state[5]) {
		case 0: {
			width = ((Image) sprite[2]).getWidth();
			break;
		}
		case 1: {
			width = ((int[][][]) sprite[1])[frame][1][0];
			break;
		}
		case 2: {
			final int[] grid = (int[]) sprite[1];
			// A grid frame is the image split evenly; a 64-pixel-wide image with 4 columns gives
			// 16.
			width = ((Image) sprite[2]).getWidth() / grid[0];
			break;
		}
		}
		return width;
	}

	public static final int getSpriteWidth(final Object[] sprite) {
		return getFrameWidth(sprite, ((int[]) sprite[0])[3]);
	}

	public static final int getFrameHeight(final Object[] sprite, final int frame) {
		final int[] state = (int[]) sprite[0];
		int height = 0;
		switch (state[5]) {
		case 0: {
			height = ((Image) sprite[2]).getHeight();
			break;
		}
		case 1: {
			height = ((int[][][]) sprite[1])[frame][1][1];
			break;
		}
		case 2: {
			final int[] grid = (int[]) sprite[1];
			height = ((Image) sprite[2]).getHeight() / grid[1];
			break;
		}
		}
		return height;
	}

	public static final int getSpriteHeight(final Object[] sprite) {
		return getFrameHeight(sprite, ((int[]) sprite[0])[3]);
	}

	public static final int[] getBounds(final Object[] sprite, final int[] rect) {
		// Position plus frame size, without the per-frame draw offset.
		final int[] state = (int[]) sprite[0];
		rect[0] = state[0];
		rect[1] = state[1];
		rect[2] = getFrameWidth(sprite, state[3]);
		rect[3] = getFrameHeight(sprite, state[3]);
		return rect;
	}

	public static final void setFrame(final Object[] sprite, final int frame) {
		final int[] state = (int[]) sprite[0];
		applyFrame(sprite, 2);
		state[3] = frame;
		applyFrame(sprite, 1);
	}

	public static final void applyFrame(final Object[] sprite, final int dirtyMode) {
		final int[] state = (int[]) sprite[0];
		// Mode 1 always marks the current area, including the per-frame offset. Mode 2 marks it
		// unless state[4] is 1. Any other mode is only stored in state[4], which drawSprite resets
		// to 0.
		if ((state[4] != 1 && dirtyMode == 2) || dirtyMode == 1) {
			final int frame = state[3];
			GameCanvas.boundsRect[0] = state[0];
			GameCanvas.boundsRect[1] = state[1];
			GameCanvas.boundsRect[2] = getFrameWidth(sprite, frame);
			GameCanvas.boundsRect[3] = getFrameHeight(sprite, frame);
			if (state[5] == 1) {
				final int[] offset = ((int[][][]) sprite[1])[frame][2];
				GameCanvas.boundsRect[0] += offset[0];
				GameCanvas.boundsRect[1] += offset[1];
			}
			markDirty(GameCanvas.boundsRect);
		} else if (dirtyMode != 2) {
			state[4] = dirtyMode;
		}
	}

	/**
	 * The first font metric, which wrapText uses as the height of one line.
	 */
	public static final int getStepCount(final Object[] font) {
		return ((int[]) font[3])[0];
	}

	/**
	 * The binary search relies on the glyph table being sorted by char code. Each glyph but the
	 * last adds its advance and the last adds its full frame width; chars with no glyph add
	 * nothing. "AB" with A's advance 6 - 1 = 5 and B's frame 7 wide measures 12.
	 */
	public static final int getTextWidth(final Object[] font, final String text) {
		final int[][] glyphs = (int[][]) font[4];
		final int[][][] frames = (int[][][]) font[1];
		final int length = text.length();
		int width = 0;
		for (int i = 0; i < length; ++i) {
			final char c = text.charAt(i);
			int glyph = -1;
			for (int low = 0, high = frames.length - 1; low <= high;) {
				final int mid = (low + high) / 2;
				final int code = glyphs[mid][0];
				if (c == code) {
					glyph = mid;
					break;
				}
				if (c < code) {
					high = mid - 1;
				} else {
					low = mid + 1;
				}
			}
			if (glyph >= 0) {
				final int[] metrics = glyphs[glyph];
				if (i < length - 1) {
					width += metrics[1] - metrics[2];
				} else {
					width += getFrameWidth(font, glyph);
				}
			}
		}
		return width;
	}

	public static final void drawSprite(final Graphics graphics, final Object[] sprite) {
		final int[] state = (int[]) sprite[0];
		// Hidden sprites are not drawn. Anchor 20 is TOP | LEFT in the MIDP Graphics constants.
		if (state[2] != 0) {
			return;
		}
		if (state[5] == 0) {
			graphics.drawImage((Image) sprite[2], state[0], state[1], 20);
			return;
		}
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		final int[] bounds = getBounds(sprite, GameCanvas.frameRect);
		if (bounds[2] == 0 || bounds[3] == 0) {
			return;
		}
		switch (state[5]) {
		case 1: {
			final int[] offset = ((int[][][]) sprite[1])[state[3]][2];
			bounds[0] += offset[0];
			bounds[1] += offset[1];
			break;
		}
		}
		// The clip is cut to the frame's on-screen box, and the image is then shifted so that the
		// frame's source area lands inside it.
		graphics.clipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
		switch (state[5]) {
		case 1: {
			final int[] source = ((int[][][]) sprite[1])[state[3]][0];
			bounds[0] -= source[0];
			bounds[1] -= source[1];
			break;
		}
		case 2: {
			final int[] grid = (int[]) sprite[1];
			// Grid frames run row by row: frame 5 with 4 columns of 16x16 is column 1, row 1, so
			// the image is drawn 16 pixels left and 16 up.
			bounds[0] -= bounds[2] * (state[3] % grid[0]);
			bounds[1] -= bounds[3] * (state[3] / grid[0]);
			break;
		}
		}
		graphics.drawImage((Image) sprite[2], bounds[0], bounds[1], 20);
		// The caller's clip is put back.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		state[4] = 0;
	}

	/**
	 * Sets position and frame directly without marking anything dirty, unlike setSpritePos and
	 * setFrame.
	 */
	public static final void drawSpriteAt(final Graphics graphics, final Object[] sprite, final int x, final int y, final int frame) {
		final int[] state = (int[]) sprite[0];
		state[0] = x;
		state[1] = y;
		state[3] = frame;
		drawSprite(graphics, sprite);
	}

	/**
	 * Anchor bits follow the MIDP Graphics constants: 0x20 bottom, 0x2 vertical centre, 0x8 right,
	 * 0x1 horizontal centre. The height used is that of the font's current frame. Each char is
	 * looked up with a linear scan that takes the first matching glyph, and chars with no glyph
	 * are skipped. Drawing moves the font's own state, so it ends on the last glyph drawn.
	 */
	public static final void drawText(final Graphics graphics, final Object[] font, final String text, final int x, final int y, final int anchor) {
		final int[][] glyphs = (int[][]) font[4];
		int drawX = x;
		int drawY = y;
		if ((anchor & 0x20) != 0x0) {
			drawY -= getSpriteHeight(font);
		} else if ((anchor & 0x2) != 0x0) {
			drawY -= getSpriteHeight(font) / 2;
		}
		if ((anchor & 0x8) != 0x0) {
			drawX -= getTextWidth(font, text);
		} else if ((anchor & 0x1) != 0x0) {
			drawX -= getTextWidth(font, text) / 2;
		}
		for (int i = 0; i < text.length(); ++i) {
			final char c = text.charAt(i);
			for (int glyph = 0; glyph < glyphs.length; ++glyph) {
				final int[] metrics = glyphs[glyph];
				if (metrics[0] == c) {
					drawSpriteAt(graphics, font, drawX, drawY, glyph);
					drawX += metrics[1] - metrics[2];
					break;
				}
			}
		}
	}

	public static final void drawTextIn(final Graphics graphics, final Object[] font, final String text, final int[] pos, final int anchor) {
		drawText(graphics, font, text, pos[0], pos[1], anchor);
	}

	// Breaks text into pages of lines that fit the width and height of the given rectangle.
	public static final Vector wrapText(final String text, final int[] rect, final Object[] font) {
		final Vector<Vector<String>> pages = new Vector<Vector<String>>();
		final Vector paragraphs = GameMidlet.split(text, "\n|");
		final int stepCount = getStepCount(font);
		// Lines per page is the rectangle height divided by the font's line step; 60 / 12 gives 5.
		final int linesPerPage = rect[3] / stepCount;
		final int spaceWidth = getTextWidth(font, "  ");
		Vector<String> page = new Vector<String>();
		for (int i = 0; i < paragraphs.size(); ++i) {
			final Vector wordList = GameMidlet.split((String) paragraphs.elementAt(i), " ");
			final String[] words = new String[wordList.size()];
			wordList.copyInto(words);
			String line = "";
			int lineWidth = 0;
			for (int j = 0; j < words.length; ++j) {
				final String word = words[j];
				final int wordWidth = getTextWidth(font, word);
				// Words that measure 0, such as empty ones or ones whose chars all lack glyphs,
				// are dropped.
				if (wordWidth > 0) {
					String candidate;
					int candidateWidth;
					if (lineWidth == 0) {
						candidate = word;
						candidateWidth = wordWidth;
					} else {
						candidate = new StringBuffer().append(line).append(" ").append(word).toString();
						candidateWidth = lineWidth + spaceWidth + wordWidth;
					}
					// A line must be strictly narrower than the rectangle. A word wider than the
					// rectangle still starts a line of its own.
					if (candidateWidth < rect[2]) {
						line = candidate;
						lineWidth = candidateWidth;
					} else {
						// A line with nothing in it is skipped only at the top of a page, so a
						// blank paragraph gives an empty line everywhere else.
						if (lineWidth > 0 || page.size() > 0) {
							page.addElement(line);
						}
						line = word;
						lineWidth = wordWidth;
						if (page.size() >= linesPerPage) {
							pages.addElement(page);
							page = new Vector<String>();
						}
					}
				}
			}
			if (lineWidth > 0 || page.size() > 0) {
				page.addElement(line);
			}
			// Pushes a page once it reaches the line limit, so each page in the result has at most
			// linesPerPage lines, and a partly filled last page is added after the loop.
			if (page.size() >= linesPerPage) {
				pages.addElement(page);
				page = new Vector<String>();
			}
		}
		if (page.size() > 0) {
			pages.addElement(page);
		}
		return pages;
	}

	static {
		// The scratch rectangles are allocated once, so painting and dirty marking allocate
		// nothing.
		GameCanvas.dirtyRect = new int[4];
		GameCanvas.dirty = false;
		GameCanvas.tickCount = 0;
		GameCanvas.mode = 0;
		GameCanvas.running = false;
		GameCanvas.spareRect = new int[4];
		GameCanvas.layoutDirty = false;
		GameCanvas.clipRect = new int[4];
		GameCanvas.tempRect = new int[4];
		GameCanvas.boundsRect = new int[4];
		GameCanvas.frameRect = new int[4];
		boolTrue = new Boolean(true);
		boolFalse = new Boolean(false);
		emptyText = "";
		GameCanvas.stopped = false;
		GameCanvas.finishRequested = false;
		GameCanvas.resourcesLoaded = false;
		GameCanvas.animLooped = false;
	}

	/**
	 * Reads 71 + 7 + 10 + 15 rectangles of four signed bytes, in that order, from one resource,
	 * and needs instance to be set. An IOException part way through is swallowed and
	 * resourcesLoaded is still set, leaving the rectangles not yet read as zeros.
	 */
	public static void loadBlobs() {
		GameCanvas.rectsBase = new byte[71][4];
		GameCanvas.rectsLevel1 = new byte[7][4];
		GameCanvas.rectsLevel2 = new byte[10][4];
		GameCanvas.rectsLevel3 = new byte[15][4];
		GameCanvas.animStep = 0;
		final DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/jd.blob"));
		try {
			readRects(GameCanvas.rectsBase, stream);
			readRects(GameCanvas.rectsLevel1, stream);
			readRects(GameCanvas.rectsLevel2, stream);
			readRects(GameCanvas.rectsLevel3, stream);
			stream.close();
		}
		catch (IOException ex){}
		GameCanvas.resourcesLoaded = true;
	}

	private static void readRects(final byte[][] rects, final DataInputStream dataInputStream) throws IOException
	{
		for (int i = 0; i < rects.length; ++i) {
			for (int j = 0; j < rects[i].length; ++j) {
				rects[i][j] = dataInputStream.readByte();
			}
		}
	}

	// Fades a colour component from white (step 0) to its full value (step 10).
	private static int blend(final int component, final int step) {
		// Component 46 at step 5 gives 46 + 209 × 5 / 10 = 150.
		return component + (255 - component) * (10 - step) / 10;
	}

	private static void drawRects(final Graphics graphics, final byte[][] rects, final int red, final int green, final int blue, final int step, final int shift) {
		graphics.setColor(blend(red, step), blend(green, step), blend(blue, step));
		for (int i = 0; i < rects.length; ++i) {
			// Base rectangles start at (6, 64 + screenWidth); a shift of 1 moves a set 40 right
			// and 35 up.
			graphics.fillRect(6 + rects[i][0] + 40 * shift, 64 + GameCanvas.midlet.screenWidth + rects[i][1] - 35 * shift, rects[i][2], rects[i][3]);
		}
	}

	private static void paintScene(final Graphics graphics) {
		graphics.setColor(GameCanvas.midlet.bgColor);
		graphics.fillRect(0, 0, 128, 128);
		if (!GameCanvas.resourcesLoaded) {
			return;
		}
		final int[] array = new int[4];
		// Each set fades in over ten steps: the base over 15..25, level 1 over 45..55, level 2
		// over 60..70 and level 3 over 75..85. At step 50 the values are 10, 5, 0 and 0, so only
		// the base and level 1 are drawn.
		if (GameCanvas.animStep < 15) {
			array[0] = 0;
		} else if (GameCanvas.animStep <= 25) {
			array[0] = GameCanvas.animStep - 15;
		} else {
			array[0] = 10;
		}
		if (GameCanvas.animStep < 45) {
			array[1] = 0;
		} else if (GameCanvas.animStep <= 55) {
			array[1] = GameCanvas.animStep - 45;
		} else {
			array[1] = 10;
		}
		if (GameCanvas.animStep < 60) {
			array[2] = 0;
		} else if (GameCanvas.animStep <= 70) {
			array[2] = GameCanvas.animStep - 60;
		} else {
			array[2] = 10;
		}
		if (GameCanvas.animStep < 75) {
			array[3] = 0;
		} else if (GameCanvas.animStep <= 85) {
			array[3] = GameCanvas.animStep - 75;
		} else {
			array[3] = 10;
		}
		drawRects(graphics, GameCanvas.rectsBase, 128, 128, 128, array[0], 0);
		// Each layer is drawn only once the layer before it has started fading in.
		if (array[1] > 0) {
			drawRects(graphics, GameCanvas.rectsLevel1, 46, 2, 118, array[1], 1);
			if (array[2] > 0) {
				drawRects(graphics, GameCanvas.rectsLevel2, 117, 88, 165, array[2], 1);
				if (array[3] > 0) {
					drawRects(graphics, GameCanvas.rectsLevel3, 192, 176, 224, array[3], 1);
				}
			}
		}
	}

	public static void tick(final long time) {
		// Without a shown instance, or once stopped, the call only sleeps 50 ms, so a loop calling
		// tick does not spin.
		if (GameCanvas.instance == null || !GameCanvas.instance.isShown() || GameCanvas.stopped) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException ex) {}
			return;
		}
		// Passing 100 sets animLooped and jumps back to 45, so the base stays fully drawn while
		// the three upper layers fade in again.
		if (GameCanvas.animStep >= 100) {
			GameCanvas.animLooped = true;
			GameCanvas.animStep = 45;
		}
		// A requested finish only takes effect after at least one full pass has wrapped.
		if (GameCanvas.finishRequested && GameCanvas.animLooped) {
			stop();
			return;
		}
		// Each frame marks the whole screen, advances, sleeps 50 ms and paints at once, so one
		// full pass takes at least 100 frames, or five seconds.
		markDirtyRect(0, 0, 128, 128);
		++GameCanvas.animStep;
		try {
			Thread.sleep(50L);
		} catch (InterruptedException ex2) {}
		if (GameCanvas.dirty) {
			GameCanvas.instance.repaint();
			GameCanvas.instance.serviceRepaints();
		}
	}

	private static void stop() {
		// Releases the rectangle data and the instance, so any later tick only sleeps.
		GameCanvas.stopped = true;
		GameCanvas.rectsBase = null;
		GameCanvas.rectsLevel1 = null;
		GameCanvas.rectsLevel2 = null;
		GameCanvas.rectsLevel3 = null;
		GameCanvas.instance = null;
	}
}
