import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

	public String[] softKeyLabels;
	public int[] softKeyIds;
	public static GameMidlet midlet;
	public static int[] dirtyRect;
	public static boolean dirty;
	private int[] softKeyCodes;
	public static int tickCount;
	public static int mode;
	public static boolean running;
	private static String resourceBase;
	private static int entryCount_;
	private static int sectorCount_;
	private static int blockSize;
	private static int totalSize;
	private static int[] entryOffsets;
	private static Object[] loadedGroups;
	private static Object[] currentGroup;
	private static int currentSector_;
	private static byte[] sectorBuffer_;
	private static DataInputStream sectorStream;
	private static int sectorPos;
	private static int[] spareRect_;
	private static boolean layoutDirty_;
	private static int[] clipRect_;
	private static int[] tempRect;
	private static int[] boundsRect;
	private static int[] frameRect_;
	private static Object[] pendingValues_;
	private static int pendingIndex_;
	private static Object[] loadedValues_;
	private static int valueIndex_;
	private static final Boolean boolTrue;
	private static final Boolean boolFalse;
	private static String emptyText;
	public static volatile boolean stopped;
	public static volatile boolean finishRequested;
	private static boolean resourcesLoaded;
	private static int animStep;
	private static boolean animLooped;
	private static byte[][] rectsBase;
	private static byte[][] rectsLevel1;
	private static byte[][] rectsLevel2;
	private static byte[][] rectsLevel3;
	public static GameCanvas instance;

	public static final int writeChars(String s, byte[] b, int off) {
		int n = s.length();
		int i = off;
		for (int n2 = 0; n2 < n; ++n2) {
			int n3 = s.charAt(n2);
			b[i++] = (byte) (n3 >>> 8);
			b[i++] = (byte) (n3 & 0xFF);
		}
		return i;
	}

	public GameCanvas() {
		this.softKeyLabels = new String[2];
		this.softKeyIds = new int[2];
		this.softKeyCodes = new int[2];
		this.softKeyCodes[0] = -6;
		this.softKeyCodes[1] = -7;
	}

	public final void hideNotify() {
		if (GameCanvas.midlet.screen == this) {
			GameCanvas.midlet.pauseApp();
		}
	}

	public final void showNotify() {
		GameCanvas.midlet.startApp();
	}

	public final int getWidth() {
		return 128;
	}

	public final int getHeight() {
		return 128;
	}

	public final int getGameAction(final int n) {
		if ((n >= 48 && n <= 57) || n == 35 || n == 42) {
			return n;
		}
		if (n == this.softKeyCodes[0]) {
			return -9996;
		}
		if (n == this.softKeyCodes[1]) {
			return -9997;
		}
		int gameAction = Integer.MAX_VALUE;
		try {
			gameAction = super.getGameAction(n);
		} catch (Exception ex) {}
		return gameAction;
	}

	public void setSoftKey(final int index, final String s, final int[] array, final int n) {
		if (this.softKeyLabels[index] != null && this.softKeyLabels[index].equals(s)
				&& this.softKeyIds[index] == n) {
			return;
		}
		GameCanvas.layoutDirty_ = true;
		this.softKeyLabels[index] = s;
		this.softKeyIds[index] = n;
		if (!GameCanvas.midlet.switching) {
			markDirty(array);
		}
	}

	public static final void markFullDirty() {
		GameCanvas.dirtyRect[0] = 0;
		GameCanvas.dirtyRect[1] = 0;
		GameCanvas.dirtyRect[2] = 128;
		GameCanvas.dirtyRect[3] = 128;
		GameCanvas.dirty = true;
	}

	public static final void markDirty(final int[] array) {
		if (array == null) {
			return;
		}
		if (array[0] + array[2] <= 0 || array[1] + array[3] <= 0 || array[0] >= 128 || array[1] >= 128) {
			return;
		}
		unionRect(GameCanvas.dirtyRect, array);
		GameCanvas.dirty = true;
	}

	public static final void markDirtyRect(final int n, final int n2, final int n3, final int n4) {
		if (n + n3 <= 0 || n2 + n4 <= 0 || n >= 128 || n2 >= 128) {
			return;
		}
		unionRectAt(GameCanvas.dirtyRect, n, n2, n3, n4);
		GameCanvas.dirty = true;
	}

	public final void keyPressed(final int n) {
		GameCanvas.midlet.queueEvent(getGameAction(n), 0);
	}

	public final void keyReleased(final int n) {
		GameCanvas.midlet.queueEvent(getGameAction(n), 1);
	}

	public final void paint(final Graphics graphics) {
		if (GameCanvas.midlet.paused || !GameCanvas.dirty
				|| GameCanvas.midlet.switching
				|| (GameCanvas.midlet.screen != null
						&& GameCanvas.midlet.screen != this)) {
			return;
		}
		final int[] clipRect_ = GameCanvas.clipRect_;
		clipRect_[0] = GameCanvas.dirtyRect[0];
		clipRect_[1] = GameCanvas.dirtyRect[1];
		clipRect_[2] = GameCanvas.dirtyRect[2];
		clipRect_[3] = GameCanvas.dirtyRect[3];
		GameCanvas.dirtyRect[0] = 0;
		GameCanvas.dirtyRect[1] = 0;
		GameCanvas.dirtyRect[2] = 0;
		GameCanvas.dirtyRect[3] = 0;
		GameCanvas.dirty = false;
		graphics.setClip(clipRect_[0], clipRect_[1], clipRect_[2], clipRect_[3]);
		this.paintContent(graphics);
		this.paintOverlay(graphics);
	}

	public void onStateChanged(final boolean b) {
	}

	public void onSlot(final int n) {
	}

	public void onMenu(final int n) {
	}

	public void onTick(final long n) {
	}

	public void paintContent(final Graphics graphics) {
		paintScene(graphics);
	}

	public void paintOverlay(final Graphics graphics) {
	}

	public static final void openArchive() {
		GameCanvas.totalSize = 10;
		GameCanvas.blockSize = 10;
		GameCanvas.currentSector_ = -1;
		GameCanvas.sectorBuffer_ = new byte[10];
		GameCanvas.resourceBase = "";
		GameCanvas.sectorStream = new DataInputStream(
				new ByteArrayInputStream(GameCanvas.sectorBuffer_));
		GameCanvas.sectorPos = 10;
		try {
			final DataInputStream readStream = readStream(10);
			GameCanvas.blockSize = readStream.readInt();
			GameCanvas.totalSize = readStream.readInt();
			GameCanvas.entryCount_ = readStream.readShort();
			if (GameCanvas.blockSize == 0) {
				GameCanvas.blockSize = GameCanvas.totalSize;
			}
			GameCanvas.sectorCount_ = (GameCanvas.totalSize - 1) / GameCanvas.blockSize + 1;
			GameCanvas.sectorBuffer_ = new byte[GameCanvas.blockSize];
			GameCanvas.sectorStream = new DataInputStream(
					new ByteArrayInputStream(GameCanvas.sectorBuffer_));
			final int blockOffset_ = GameCanvas.sectorPos;
			GameCanvas.sectorPos = GameCanvas.blockSize;
			GameCanvas.currentSector_ = -1;
			seekSector(blockOffset_);
			GameCanvas.entryOffsets = new int[GameCanvas.entryCount_];
			GameCanvas.loadedGroups = new Object[GameCanvas.entryCount_];
			final DataInputStream readStream2 = readStream(GameCanvas.entryCount_ * 4);
			for (int i = 0; i < GameCanvas.entryCount_; ++i) {
				GameCanvas.entryOffsets[i] = readStream2.readInt();
			}
		} catch (IOException ex) {
			throw new RuntimeException(new StringBuffer().append("IOException Caught : ").append(ex.toString()).toString());
		}
	}

	public static final void closeArchive() {
		GameCanvas.entryOffsets = null;
		GameCanvas.loadedGroups = null;
		GameCanvas.currentGroup = null;
		GameCanvas.sectorBuffer_ = null;
		GameCanvas.sectorStream = null;
		GameCanvas.pendingValues_ = null;
		GameCanvas.loadedValues_ = null;
	}

	// Moves the read position by n bytes, loading another sector resource when the position leaves the current one.
	private static final void seekSector(int n) {
		final int currentSector_ = GameCanvas.currentSector_;
		GameCanvas.sectorPos += n;
		while (GameCanvas.sectorPos >= GameCanvas.blockSize) {
			++GameCanvas.currentSector_;
			GameCanvas.sectorPos -= GameCanvas.blockSize;
		}
		while (GameCanvas.sectorPos < 0) {
			--GameCanvas.currentSector_;
			GameCanvas.sectorPos += GameCanvas.blockSize;
		}
		if (GameCanvas.currentSector_ != currentSector_) {
			try {
				final String string = new StringBuffer().append("/").append(GameCanvas.resourceBase).append(".").append(String.valueOf(GameCanvas.currentSector_)).toString();
				final InputStream resourceAsStream = System.out.getClass().getResourceAsStream(string);
				n = 0;
				int read = 0;
				final int n2 = -1;
				do {
					n = resourceAsStream.read(GameCanvas.sectorBuffer_, read, GameCanvas.sectorBuffer_.length - read);
					read += n;
				} while (n != n2 && read < GameCanvas.sectorBuffer_.length);
				resourceAsStream.close();
			} catch (IOException ex) {
				throw new RuntimeException(new StringBuffer().append("IOException Caught : ").append(ex.toString()).toString());
			}
		}
		try {
			GameCanvas.sectorStream.reset();
			GameCanvas.sectorStream.skipBytes(GameCanvas.sectorPos);
		} catch (IOException ex2) {
			throw new RuntimeException(new StringBuffer().append("IOException Caught : ").append(ex2.toString()).toString());
		}
	}

	private static final int readBytes(final int n, final byte[] array, final int n2) {
		int n3 = 0;
		while (n3 < n) {
			seekSector(0);
			final int min = Math.min(GameCanvas.blockSize - GameCanvas.sectorPos, n - n3);
			System.arraycopy(GameCanvas.sectorBuffer_, GameCanvas.sectorPos, array, n3 + n2, min);
			n3 += min;
			GameCanvas.sectorPos += min;
		}
		return n2 + n3;
	}

	private static final DataInputStream readStream(final int n) {
		if (GameCanvas.sectorPos + n <= GameCanvas.blockSize) {
			seekSector(0);
			GameCanvas.sectorPos += n;
			return GameCanvas.sectorStream;
		}
		final byte[] array = new byte[n];
		final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
		readBytes(n, array, 0);
		return dataInputStream;
	}

	// Reads an n x n2 table whose columns are stored as bytes or shorts, optionally as one shared value per column.
	private static final int[][] readTable(final int n, final int n2, final boolean b, final boolean b2) {
		final int[][] array = new int[n][n2];
		final int[] array2 = new int[n2];
		final int[] array3 = new int[n2];
		int n3 = 0;
		int n4 = 0;
		try {
			final int n5 = (b ? 2 : 1) * n2;
			final int n6 = (n5 <= 8) ? 1 : ((n5 <= 16) ? 2 : 4);
			final DataInputStream readStream = readStream(n6);
			int int1 = 0;
			switch (n6) {
			case 1: {
				final byte byte1 = readStream.readByte();
				int1 = ((byte1 & 0x7F) | ((byte1 < 0) ? 128 : 0));
				break;
			}
			case 2: {
				final short short1 = readStream.readShort();
				int1 = ((short1 & 0x7FFF) | ((short1 < 0) ? 32768 : 0));
				break;
			}
			case 4: {
				int1 = readStream.readInt();
				break;
			}
			}
			for (int i = 0; i < n2; ++i) {
				final int n7 = (2 - ((int1 >>> i & 0x1) & 0x1)) * (b2 ? 2 : 1);
				final boolean b3 = b && ((int1 >>> n2 + i & 0x1) == 0x1);
				array2[i] = (b3 ? 0 : n7);
				array3[i] = (b3 ? n7 : 0);
				n4 += array2[i];
				n3 += array3[i];
			}
			final DataInputStream readStream2 = readStream(n3 + n4 * n);
			for (int j = 0; j < n2; ++j) {
				switch (array3[j]) {
				case 1: {
					array3[j] = readStream2.readByte();
					break;
				}
				case 2: {
					array3[j] = readStream2.readShort();
					break;
				}
				case 4: {
					array3[j] = readStream2.readInt();
					break;
				}
				}
			}
			for (int k = 0; k < n; ++k) {
				for (int l = 0; l < n2; ++l) {
					switch (array2[l]) {
					case 0: {
						array[k][l] = array3[l];
						break;
					}
					case 1: {
						array[k][l] = readStream2.readByte();
						break;
					}
					case 2: {
						array[k][l] = readStream2.readShort();
						break;
					}
					case 4: {
						array[k][l] = readStream2.readInt();
						break;
					}
					}
				}
			}
			return array;
		} catch (IOException ex) {
			throw new RuntimeException(new StringBuffer().append("IOException Caught : ").append(ex.toString()).toString());
		}
	}

	private static Boolean boxBoolean(final boolean b) {
		return b ? GameCanvas.boolTrue : GameCanvas.boolFalse;
	}

	// Reads a typed value from the archive. With b2 a reference tag comes first:
	// 0 reads a new value, 1 means null, higher tags point to an already loaded value.
	private static final Object readValue(final short n, final boolean b, final boolean b2) {
		Object dst = null;
		try {
			DataInputStream dataInputStream = null;
			short n3 = 0;
			if (b2) {
				dataInputStream = readStream(2);
				n3 = dataInputStream.readShort();
			}
			switch (n3) {
			case 1: {
				break;
			}
			case 0: {
				final int valueIndex_ = GameCanvas.valueIndex_;
				if (b2) {
					++GameCanvas.valueIndex_;
				}
				short n4;
				if (n == 0) {
					dataInputStream = readStream(2);
					n4 = dataInputStream.readShort();
				} else {
					n4 = n;
				}
				final char length = "\0\1\1\2\4\4\1\2\4\4\0\0\0\10\10\0\0\0\0\0\0\11\0\0\0\0\0\0\0\0\0\0\0\2\4\2\0\0\0\4\0\0\0\0\0\0\0\0\0\0\0\6\2\0\0\0\0\4\4\4\4\4\4\4\4".charAt(n4);
				if (length > 0) {
					dataInputStream = readStream(length);
				}
				switch (n4) {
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
					long n5 = dataInputStream.readInt();
					if (n5 < 0L) {
						n5 = 4294967296L + n5;
					}
					dst = new Long(n5);
					break;
				}
				case 6:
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
				case 33: {
					final int n6 = dataInputStream.readShort() * 3;
					final byte[] data = new byte[n6 + 12];
					dst = data;
					int i = 0;
					data[i++] = (byte) (n6 >>> 24);
					data[i++] = (byte) (n6 >>> 16 & 0xFF);
					data[i++] = (byte) (n6 >>> 8 & 0xFF);
					data[i++] = (byte) (n6 & 0xFF);
					readBytes(n6 + 4, data, writeChars("\u504C\u5445", data, i));
					break;
				}
				case 21: {
					// Assembles the image file bytes from stored chunks and an optional palette.
					int n7 = dataInputStream.readInt();
					final short short2 = dataInputStream.readShort();
					final short short3 = dataInputStream.readShort();
					final boolean boolean1 = dataInputStream.readBoolean();
					int n8 = n7 + 30;
					int n9 = short2 * 3;
					if (short2 > 0) {
						n9 += 12;
						n8 += n9;
					}
					int n10 = short3;
					if (short3 > 0) {
						n10 += 12;
						n8 += n10;
						n7 -= short3 + 4;
					}
					final byte[] data = new byte[n8];
					final Object[] array = new Object[3];
					dst = array;
					if (boolean1) {
						array[2] = data;
					}
					int pos = readBytes(17, data, writeChars("\u8950\u4E47\u0D0A\u1A0A\0\r\u4948\u4452", data, 0)) + n9;
					if (short3 > 0) {
						data[pos++] = 0;
						data[pos++] = 0;
						data[pos++] = (byte) (short3 >>> 8);
						data[pos++] = (byte) (short3 & 0xFF);
						pos = readBytes(short3 + 4, data, writeChars("\u7452\u4E53", data, pos));
					}
					final int end = writeChars("\0\u4945\u4E44\uAE42\u6082", data,
							readBytes(n7 - 21, data, writeChars("\u4944\u4154", data, readBytes(4, data, pos))));
					if (!boolean1) {
						final byte[] palette = (byte[]) readValue((short) 33, false, true);
						if (short2 > 0) {
							System.arraycopy(palette, 0, data, 33, palette.length);
						}
						array[1] = Image.createImage(data, 0, end);
					}
					break;
				}
				case 35: {
					final short n12 = dataInputStream.readShort();
					seekSector(-2);
					dst = readStream(n12 + 2).readUTF();
					break;
				}
				case 34: {
					final short n12 = dataInputStream.readShort();
					final short n13 = dataInputStream.readShort();
					switch (n12) {
					case 34: {
						final Object[] array2 = new Object[n13];
						dst = array2;
						for (int j = 0; j < n13; ++j) {
							array2[j] = readValue(n12, false, false);
						}
						break;
					}
					case 5: {
						final int[] array3 = new int[n13];
						dst = array3;
						for (int k = 0; k < n13; ++k) {
							array3[k] = ((Integer) readValue(n12, false, false)).intValue();
						}
						break;
					}
					case 1: {
						final boolean[] array4 = new boolean[n13];
						dst = array4;
						for (int l = 0; l < n13; ++l) {
							array4[l] = ((Boolean) readValue(n12, false, false)).booleanValue();
						}
						break;
					}
					case 35: {
						final String[] array5 = new String[n13];
						dst = array5;
						for (int n14 = 0; n14 < n13; ++n14) {
							array5[n14] = (String) readValue(n12, false, false);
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
					final int size = dataInputStream.readInt();
					final Object[] array6 = new Object[2];
					final int[] header = new int[1];
					final byte[] array8 = new byte[size];
					header[0] = n4;
					readBytes(size, array8, 0);
					array6[0] = header;
					array6[1] = array8;
					dst = array6;
					break;
				}
				case 51: {
					final short short4 = dataInputStream.readShort();
					final short short5 = dataInputStream.readShort();
					final short short6 = dataInputStream.readShort();
					final Object[] array10 = new Object[5];
					array10[0] = new int[6];
					dst = array10;
					final int[][] table = readTable(short6, 3, true, false);
					final Object[] array11 = (Object[]) readValue((short) 52, false, false);
					final int[] array12 = new int[2];
					array12[0] = short4;
					array12[1] = short5;
					array10[3] = array12;
					array10[4] = table;
					array10[1] = array11[0];
					((int[]) array10[0])[5] = 1;
					break;
				}
				case 52: {
					final short n17 = dataInputStream.readShort();
					final int[][][] array14 = new int[n17][3][2];
					final int[][] table2 = readTable(n17, 8, true, false);
					for (int n18 = 0; n18 < n17; ++n18) {
						for (int n19 = 0; n19 < 3; ++n19) {
							array14[n18][n19][0] = table2[n18][n19 * 2 + 0];
							array14[n18][n19][1] = table2[n18][n19 * 2 + 1];
						}
					}
					final Object[] array15 = new Object[2];
					array15[0] = array14;
					dst = array15;
					break;
				}
				case 37: {
					final Object[] frames = (Object[]) readValue((short) 52, false, true);
					final Object[] array12b = new Object[2];
					dst = array12b;
					array12b[0] = frames[0];
					array12b[1] = ((Object[]) readValue((short) 0, false, true))[1];
					break;
				}
				case 36: {
					final Object[] font = (Object[]) readValue((short) 51, false, true);
					final Object[] array14b = new Object[5];
					dst = array14b;
					final int[] state = new int[6];
					System.arraycopy(font, 0, array14b, 0, 5);
					System.arraycopy(font[0], 0, state, 0, 6);
					array14b[0] = state;
					array14b[2] = ((Object[]) readValue((short) 0, false, true))[1];
					break;
				}
				case 38: {
					final Object value13 = readValue((short) 39, false, false);
					final Object[] array15b = new Object[2];
					array15b[0] = value13;
					array15b[1] = ((Object[]) readValue((short) 0, false, true))[1];
					dst = array15b;
					break;
				}
				}
				if (b2) {
					GameCanvas.loadedValues_[valueIndex_] = dst;
				}
				break;
			}
			default: {
				dst = GameCanvas.loadedValues_[n3 - 2];
				break;
			}
			}
			if (b) {
				GameCanvas.pendingValues_[GameCanvas.pendingIndex_] = dst;
				++GameCanvas.pendingIndex_;
			}
			return dst;
		} catch (IOException ex) {
			throw new RuntimeException(new StringBuffer().append("IOException Caught : ").append(ex.toString()).toString());
		}
	}

	public static final boolean loadGroup(final short n, final short[] array) {
		boolean b = GameCanvas.loadedGroups[n] == null;
		try {
			if (b) {
				final int n2 = GameCanvas.entryOffsets[n] / GameCanvas.blockSize;
				final int n3 = GameCanvas.entryOffsets[n] % GameCanvas.blockSize;
				seekSector((n2 - GameCanvas.currentSector_) * GameCanvas.blockSize + (n3 - GameCanvas.sectorPos));
				final DataInputStream readStream = readStream(4);
				final int int1 = readStream.readInt();
				int n4 = 0;
				if (int1 > 0) {
					readStream(2 * int1);
					for (int i = 0; i < int1; ++i) {
						final int n5 = array[i];
						n4 += ((Object[]) GameCanvas.loadedGroups[n5]).length;
					}
				}
				final DataInputStream readStream2 = readStream(8);
				final int int2 = readStream2.readInt();
				final int int3 = readStream2.readInt();
				GameCanvas.pendingValues_ = new Object[int2];
				GameCanvas.loadedValues_ = new Object[n4 + int3];
				int n6 = 0;
				for (int j = 0; j < int1; ++j) {
					final int n7 = array[j];
					final Object[] array2 = (Object[]) GameCanvas.loadedGroups[n7];
					System.arraycopy(array2, 0, GameCanvas.loadedValues_, n6, array2.length);
					n6 += array2.length;
				}
				GameCanvas.pendingIndex_ = 0;
				GameCanvas.valueIndex_ = n4;
				for (int k = 0; k < int2; ++k) {
					readValue((short) 0, true, true);
				}
				GameCanvas.loadedGroups[n] = GameCanvas.pendingValues_;
				GameCanvas.pendingValues_ = null;
				GameCanvas.loadedValues_ = null;
			}
			System.gc();
		} catch (IOException ex) {
			throw new RuntimeException(new StringBuffer().append("IOException Caught : ").append(ex.getMessage()).toString());
		}
		return b;
	}

	public static final void selectGroup(final short n) {
		GameCanvas.currentGroup = (Object[]) GameCanvas.loadedGroups[n];
	}

	public static final void unloadGroup(final short n) {
		if ((Object[]) GameCanvas.loadedGroups[n] == GameCanvas.currentGroup) {
			GameCanvas.currentGroup = null;
		}
		GameCanvas.loadedGroups[n] = null;
		System.gc();
	}

	public static final Object getValue(final short n) {
		return GameCanvas.currentGroup[n];
	}

	public static final String getString(final short n) {
		return (String) GameCanvas.currentGroup[n];
	}

	public static final Object[] getFrameSet(final short n) {
		return (Object[]) GameCanvas.currentGroup[n];
	}

	public static final Image getImage(final short n) {
		return (Image) ((Object[]) GameCanvas.currentGroup[n])[1];
	}

	public static final Object[] getAnimation(final short n) {
		return (Object[]) GameCanvas.currentGroup[n];
	}

	public static final byte[] getBytes(final Object[] array) {
		return (byte[]) array[1];
	}

	public static final String getMimeType(final Object[] array) {
		final int[] array2 = (int[]) array[0];
		String element = null;
		final int n = array2[0] - 57;
		final Vector split = GameMidlet.split("audio/x-wav,audio/midi,[SPF],audio/vnd.qcelp,audio/x-tone-seq,[MMF],[IMY],audio/mpeg", ",");
		if (n >= 0 && n < split.size()) {
			element = (String) split.elementAt(n);
		}
		return element;
	}

	public static final int[] makeRect(final int n, final int n2, final int n3, final int n4) {
		final int[] array = new int[4];
		array[0] = n;
		array[1] = n2;
		array[2] = n3;
		array[3] = n4;
		return array;
	}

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

	public static final int[] unionRectAt(final int[] array, final int n, final int n2, final int n3, final int n4) {
		GameCanvas.tempRect[0] = n;
		GameCanvas.tempRect[1] = n2;
		GameCanvas.tempRect[2] = n3;
		GameCanvas.tempRect[3] = n4;
		return unionRect(array, GameCanvas.tempRect);
	}

	private static final Object[] newSprite() {
		final Object[] array = new Object[3];
		array[0] = new int[6];
		return array;
	}

	public static final Object[] spriteFromFrame(final short n) {
		return initSprite(newSprite(), GameCanvas.currentGroup[n]);
	}

	private static final Object[] initSprite(final Object[] array, final Object value) {
		final int[] array3 = (int[]) array[0];
		final Object[] array2 = (Object[]) value;
		final Object o = array2[0];
		if (o == null) {
			array3[5] = 0;
		} else if (o instanceof int[][][]) {
			array3[5] = 1;
		} else if (o instanceof int[]) {
			array3[5] = 2;
		}
		array[1] = array2[0];
		array[2] = array2[1];
		return array;
	}

	public static final void setSpritePos(final Object[] array, final int n, final int n2) {
		final int[] array2 = (int[]) array[0];
		applyFrame(array, 2);
		array2[0] = n;
		array2[1] = n2;
		applyFrame(array, 1);
	}

	public static final int getFrameWidth(final Object[] array, final int n) {
		final int[] array2 = (int[]) array[0];
		int n2 = 0;
		switch (array2[5]) {
		case 0: {
			n2 = ((Image) array[2]).getWidth();
			break;
		}
		case 1: {
			n2 = ((int[][][]) array[1])[n][1][0];
			break;
		}
		case 2: {
			final int[] array3 = (int[]) array[1];
			n2 = ((Image) array[2]).getWidth() / array3[0];
			break;
		}
		}
		return n2;
	}

	public static final int getSpriteWidth(final Object[] array) {
		return getFrameWidth(array, ((int[]) array[0])[3]);
	}

	public static final int getFrameHeight(final Object[] array, final int n) {
		final int[] array2 = (int[]) array[0];
		int n2 = 0;
		switch (array2[5]) {
		case 0: {
			n2 = ((Image) array[2]).getHeight();
			break;
		}
		case 1: {
			n2 = ((int[][][]) array[1])[n][1][1];
			break;
		}
		case 2: {
			final int[] array3 = (int[]) array[1];
			n2 = ((Image) array[2]).getHeight() / array3[1];
			break;
		}
		}
		return n2;
	}

	public static final int getSpriteHeight(final Object[] array) {
		return getFrameHeight(array, ((int[]) array[0])[3]);
	}

	public static final int[] getBounds(final Object[] array, final int[] array2) {
		final int[] array3 = (int[]) array[0];
		array2[0] = array3[0];
		array2[1] = array3[1];
		array2[2] = getFrameWidth(array, array3[3]);
		array2[3] = getFrameHeight(array, array3[3]);
		return array2;
	}

	public static final void setFrame(final Object[] array, final int n) {
		final int[] array2 = (int[]) array[0];
		applyFrame(array, 2);
		array2[3] = n;
		applyFrame(array, 1);
	}

	public static final void applyFrame(final Object[] array, final int n) {
		final int[] array2 = (int[]) array[0];
		if ((array2[4] != 1 && n == 2) || n == 1) {
			final int n2 = array2[3];
			GameCanvas.boundsRect[0] = array2[0];
			GameCanvas.boundsRect[1] = array2[1];
			GameCanvas.boundsRect[2] = getFrameWidth(array, n2);
			GameCanvas.boundsRect[3] = getFrameHeight(array, n2);
			if (array2[5] == 1) {
				final int[] array3 = ((int[][][]) array[1])[n2][2];
				final int[] array4 = GameCanvas.boundsRect;
				final int n3 = 0;
				array4[n3] += array3[n3];
				final int[] array5 = GameCanvas.boundsRect;
				final int n4 = 1;
				array5[n4] += array3[n4];
			}
			markDirty(GameCanvas.boundsRect);
		} else if (n != 2) {
			array2[4] = n;
		}
	}

	public static final int getStepCount(final Object[] array) {
		return ((int[]) array[3])[0];
	}

	public static final int getTextWidth(final Object[] array, final String s) {
		final int[][] array2 = (int[][]) array[4];
		final int[][][] array3 = (int[][][]) array[1];
		final int length = s.length();
		int n = 0;
		for (int i = 0; i < length; ++i) {
			final char char1 = s.charAt(i);
			int n2 = -1;
			for (int j = 0, n3 = array3.length - 1; j <= n3;) {
				final int n4 = (j + n3) / 2;
				final int n5 = array2[n4][0];
				if (char1 == n5) {
					n2 = n4;
					break;
				}
				if (char1 < n5) {
					n3 = n4 - 1;
				} else {
					j = n4 + 1;
				}
			}
			if (n2 >= 0) {
				final int[] array4 = array2[n2];
				if (i < length - 1) {
					n += array4[1] - array4[2];
				} else {
					n += getFrameWidth(array, n2);
				}
			}
		}
		return n;
	}

	public static final void drawSprite(final Graphics graphics, final Object[] array) {
		final int[] array2 = (int[]) array[0];
		if (array2[2] != 0) {
			return;
		}
		if (array2[5] == 0) {
			graphics.drawImage((Image) array[2], array2[0], array2[1], 20);
			return;
		}
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		final int[] bounds = getBounds(array, GameCanvas.frameRect_);
		if (bounds[2] == 0 || bounds[3] == 0) {
			return;
		}
		switch (array2[5]) {
		case 1: {
			final int[] array3 = ((int[][][]) array[1])[array2[3]][2];
			bounds[0] += array3[0];
			bounds[1] += array3[1];
			break;
		}
		}
		graphics.clipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
		switch (array2[5]) {
		case 1: {
			final int[] array4 = ((int[][][]) array[1])[array2[3]][0];
			bounds[0] -= array4[0];
			bounds[1] -= array4[1];
			break;
		}
		case 2: {
			final int[] array5 = (int[]) array[1];
			bounds[0] -= bounds[2] * (array2[3] % array5[0]);
			bounds[1] -= bounds[3] * (array2[3] / array5[0]);
			break;
		}
		}
		graphics.drawImage((Image) array[2], bounds[0], bounds[1], 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		array2[4] = 0;
	}

	public static final void drawSpriteAt(final Graphics graphics, final Object[] array, final int n, final int n2, final int n3) {
		final int[] array2 = (int[]) array[0];
		array2[0] = n;
		array2[1] = n2;
		array2[3] = n3;
		drawSprite(graphics, array);
	}

	public static final void drawText(final Graphics graphics, final Object[] array, final String s, final int n, final int n2, final int n3) {
		final int[][] array2 = (int[][]) array[4];
		int n4 = n;
		int n5 = n2;
		if ((n3 & 0x20) != 0x0) {
			n5 -= getSpriteHeight(array);
		} else if ((n3 & 0x2) != 0x0) {
			n5 -= getSpriteHeight(array) / 2;
		}
		if ((n3 & 0x8) != 0x0) {
			n4 -= getTextWidth(array, s);
		} else if ((n3 & 0x1) != 0x0) {
			n4 -= getTextWidth(array, s) / 2;
		}
		for (int n6 = 0; n6 < s.length(); ++n6) {
			final char char1 = s.charAt(n6);
			for (int n7 = 0; n7 < array2.length; ++n7) {
				final int[] array3 = array2[n7];
				if (array3[0] == char1) {
					drawSpriteAt(graphics, array, n4, n5, n7);
					n4 += array3[1] - array3[2];
					break;
				}
			}
		}
	}

	public static final void drawTextIn(final Graphics graphics, final Object[] array, final String s, final int[] array2, final int n) {
		drawText(graphics, array, s, array2[0], array2[1], n);
	}

	// Breaks text into pages of lines that fit the width and height of the given rectangle.
	public static final Vector wrapText(final String s, final int[] array, final Object[] array2) {
		final Vector<Vector<String>> vector = new Vector<Vector<String>>();
		final Vector split = GameMidlet.split(s, "\n|");
		final int stepCount = getStepCount(array2);
		final int n = array[3] / stepCount;
		final int textWidth = getTextWidth(array2, "  ");
		Vector<String> elt = new Vector<String>();
		for (int i = 0; i < split.size(); ++i) {
			final Vector split2 = GameMidlet.split((String) split.elementAt(i), " ");
			final String[] words = new String[split2.size()];
			split2.copyInto(words);
			String line = "";
			int n2 = 0;
			for (int j = 0; j < words.length; ++j) {
				final String word = words[j];
				final int textWidth2 = getTextWidth(array2, word);
				if (textWidth2 > 0) {
					String s2;
					int n5;
					if (n2 == 0) {
						s2 = word;
						n5 = textWidth2;
					} else {
						s2 = new StringBuffer().append(line).append(" ").append(word).toString();
						n5 = n2 + textWidth + textWidth2;
					}
					if (n5 < array[2]) {
						line = s2;
						n2 = n5;
					} else {
						if (n2 > 0 || elt.size() > 0) {
							elt.addElement(line);
						}
						line = word;
						n2 = textWidth2;
						if (elt.size() >= n) {
							vector.addElement(elt);
							elt = new Vector<String>();
						}
					}
				}
			}
			if (n2 > 0 || elt.size() > 0) {
				elt.addElement(line);
			}
			if (elt.size() >= n) {
				vector.addElement(elt);
				elt = new Vector<String>();
			}
		}
		if (elt.size() > 0) {
			vector.addElement(elt);
		}
		return (Vector) vector;
	}

	static {
		GameCanvas.dirtyRect = new int[4];
		GameCanvas.dirty = false;
		GameCanvas.tickCount = 0;
		GameCanvas.mode = 0;
		GameCanvas.running = false;
		GameCanvas.spareRect_ = new int[4];
		GameCanvas.layoutDirty_ = false;
		GameCanvas.clipRect_ = new int[4];
		GameCanvas.tempRect = new int[4];
		GameCanvas.boundsRect = new int[4];
		GameCanvas.frameRect_ = new int[4];
		boolTrue = new Boolean(true);
		boolFalse = new Boolean(false);
		emptyText = "";
		GameCanvas.stopped = false;
		GameCanvas.finishRequested = false;
		GameCanvas.resourcesLoaded = false;
		GameCanvas.animLooped = false;
	}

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

	private static void readRects(final byte[][] array, final DataInputStream dataInputStream) throws IOException
	{
		for (int i = 0; i < array.length; ++i) {
			for (int j = 0; j < array[i].length; ++j) {
				array[i][j] = dataInputStream.readByte();
			}
		}
	}

	// Fades a colour component from white (step 0) to its full value (step 10).
	private static int blend(final int n, final int n2) {
		return n + (255 - n) * (10 - n2) / 10;
	}

	private static void drawRects(final Graphics graphics, final byte[][] array, final int n, final int n2, final int n3, final int n4, final int n5) {
		graphics.setColor(blend(n, n4), blend(n2, n4), blend(n3, n4));
		for (int i = 0; i < array.length; ++i) {
			graphics.fillRect(6 + array[i][0] + 40 * n5, 64 + GameCanvas.midlet.screenWidth + array[i][1] - 35 * n5, array[i][2], array[i][3]);
		}
	}

	private static void paintScene(final Graphics graphics) {
		graphics.setColor(GameCanvas.midlet.bgColor);
		graphics.fillRect(0, 0, 128, 128);
		if (!GameCanvas.resourcesLoaded) {
			return;
		}
		final int[] array = new int[4];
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

	public static void tick(final long n) {
		if (GameCanvas.instance == null || !((Displayable)GameCanvas.instance).isShown() || GameCanvas.stopped) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException ex) {}
			return;
		}
		if (GameCanvas.animStep >= 100) {
			GameCanvas.animLooped = true;
			GameCanvas.animStep = 45;
		}
		if (GameCanvas.finishRequested && GameCanvas.animLooped) {
			stop();
			return;
		}
		markDirtyRect(0, 0, 128, 128);
		++GameCanvas.animStep;
		try {
			Thread.sleep(50L);
		} catch (InterruptedException ex2) {}
		if (GameCanvas.dirty) {
			((Canvas)GameCanvas.instance).repaint();
			((Canvas)GameCanvas.instance).serviceRepaints();
		}
	}

	private static void stop() {
		GameCanvas.stopped = true;
		GameCanvas.rectsBase = (byte[][])null;
		GameCanvas.rectsLevel1 = (byte[][])null;
		GameCanvas.rectsLevel2 = (byte[][])null;
		GameCanvas.rectsLevel3 = (byte[][])null;
		GameCanvas.instance = null;
	}
}
