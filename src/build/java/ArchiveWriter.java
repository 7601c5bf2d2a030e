/*
 * Builds 24 resource groups, each in its own in-memory stream, through chained value() and writer
 * calls. main then joins them behind a header of absolute offsets into one archive file and writes
 * a second file of zero bytes. Every writer appends to its instance's DataOutputStream and bumps
 * two counters, which main copies into the group's preamble. So each writer call must be preceded
 * by exactly one value(), or be none(). Frame sets and fonts share frameTable and picture, which
 * sizes a one-grey PNG to the largest frame.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build code, not part of the MIDlet jar: writes the resource archive ".0" and "jd.blob" that
 * GameCanvas reads, into the folder given as the first argument. The layout follows
 * GameCanvas.openArchive, loadGroup and readValue; every picture is a blank placeholder of one
 * grey level and every sound a few zero bytes.
 */
public class ArchiveWriter {

	/**
	 * The grey levels handed to image(); every pixel of a picture gets one of them.
	 */
	private static final int BLACK = 0;
	private static final int GREY = 128;
	private static final int WHITE = 255;

	/**
	 * One instance holds one group: bytes collects what out writes, and main appends it after the
	 * group's counts.
	 */
	private ByteArrayOutputStream bytes;
	private DataOutputStream out;
	/**
	 * valueCount counts top-level entries, nulls included. newValueCount counts every tag() call,
	 * nested ones too, so one frame set adds 1 here and 3 there: tag 37, tag 0 and the image's tag
	 * 21.
	 */
	private int valueCount;
	private int newValueCount;

	public static void main(String[] args) throws IOException {
		// Both files go into args[0], which mkdirs creates if needed; with no argument main stops
		// with an index exception.
		File dir = new File(args[0]);
		dir.mkdirs();
		// A group's index is its position in this array; groups not filled below, such as 5 or 12,
		// still get a preamble with zero counts.
		ArchiveWriter[] groups = new ArchiveWriter[24];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = new ArchiveWriter();
		}

		for (int i = 0; i < 3; i++) {
			// Group 0 gets line height 12, 6 by 9 glyphs and advance 7; groups 1 and 2 get 10, 5
			// by 7 and 6.
			groups[i].value().font(i == 0 ? 12 : 10, i == 0 ? 6 : 5, i == 0 ? 9 : 7, i == 0 ? 7 : 6);
		}

		ArchiveWriter g = groups[3];
		// Six frames of differing sizes; picture() makes the single image 96 by 28, the largest
		// width and height among them.
		g.value().frameSet(GREY, new int[][] {{96, 28}, {96, 2}, {96, 2}, {96, 2}, {64, 11}, {64, 11}});
		g.value().image(26, 34, GREY);
		g.none();
		g.value().strings(new String[] {"Klondike", "Scorpion", "Free Cell", "Castle", "Yukon",
				"Klondike", "Scorpion", "Free Cell", "Castle", "Yukon", "Scores"});
		g.value().strings(new String[] {"Play", "Scores", "Options", "About", "Credits", "Exit",
				"Continue", "New game", "Start a new game? The saved game will be lost.",
				"Quit the game?"});
		g.value().strings(new String[] {"Draw", "Scoring", "Sound", "Moves", "Appearance",
				"Three", "One", "Vegas", "Normal", "On", "Off", "Free", "Guided",
				"Colours", "Cards", "Back", "Both", "Sound", "Vibra", "Off", "Sound"});
		g.value().strings(new String[] {"Vegas totals", "Best times", "No times yet for this game.",
				"Clear the best times of", "games?", "All games", "Clear all Vegas totals?"});
		g.value().string("$");
		g.value().string("");
		g.value().strings(new String[] {"Back", "", "", "No", "", "", "Clear", "Select", "", "Yes", "Menu"});
		g.value().ints(new int[] {0x006600, 0x000066, 0x660000});
		g.none();
		g.none();
		g.value().ints(new int[] {43, 43, 43, 43, 43});
		g.value().ints(new int[] {60, 60, 60, 60, 60});
		g.value().sound();
		// frames(4, 7, 4) gives four rows of {7, 4}.
		g.value().frameSet(WHITE, frames(4, 7, 4));

		groups[4].value().frameSet(GREY, frames(6, 22, 23));
		groups[6].value().frameSet(WHITE, frames(4, 9, 7));
		groups[7].value().frameSet(WHITE, frames(20, 9, 9));
		groups[8].value().frameSet(GREY, frames(1, 120, 76));
		groups[9].value().frameSet(GREY, frames(1, 110, 26));
		groups[9].value().frameSet(GREY, frames(5, 120, 16));
		// Values 0 and 1 of group 10 are null, so the loop from 2 to 6 runs five times and fills
		// positions 2 to 6.
		groups[10].none();
		groups[10].none();
		for (int i = 2; i <= 6; i++) {
			groups[10].value().frameSet(GREY, frames(5, 120, 16));
		}

		g = groups[11];
		int[][] cards = frames(13, 15, 23);
		// Frames 8 and 9 become 7 by 7 and share one size array, which is only read; the picture
		// stays 15 by 23.
		cards[8] = cards[9] = new int[] {7, 7};
		g.value().frameSet(WHITE, cards);
		g.value().frameSet(GREY, frames(9, 112, 10));
		int[][] marks = frames(30, 5, 7);
		// The last four of the 30 marks, indices 26 to 29, are 5 by 5.
		for (int i = 26; i < 30; i++) {
			marks[i] = new int[] {5, 5};
		}
		g.value().frameSet(BLACK, marks);
		g.value().frameSet(GREY, frames(1, 128, 13));
		g.value().frameSet(GREY, frames(6, 9, 9));
		g.value().string("Paused");
		g.value().string("Press select to go on");
		g.value().ints(new int[] {0x006600, 0x000066, 0x660000});
		g.value().ints(new int[] {0x008800, 0x000088, 0x880000});
		g.value().ints(new int[] {0xFFFFFF, 0xFFFFFF, 0xFFFFFF});
		g.value().sound();
		g.value().sound();
		g.value().sound();

		groups[14].value().frameSet(GREY, frames(1, 128, 128));
		groups[14].value().sound();

		g = groups[19];
		g.value().frameSet(BLACK, frames(12, 9, 11));
		g.value().frameSet(GREY, frames(1, 96, 30));
		g.value().frameSet(GREY, frames(2, 128, 13));
		g.value().frameSet(GREY, frames(6, 22, 23));
		g.value().sound();
		g.value().strings(new String[] {"You win!", "Every card is home. Well played!"});

		groups[20].value().string("$");
		groups[20].value().string("");
		groups[20].value().frameSet(GREY, frames(1, 64, 16));

		groups[22].value().strings(new String[] {"About", "Solitaire: five card games. Version ", "."});
		groups[23].value().strings(new String[] {"Credits",
				"Game design, code and art: the Solitaire developers.|Thanks for playing!"});
		groups[23].value().strings(new String[] {"Help",
				"Klondike|Build the seven columns down in alternating colours; an empty column takes "
						+ "a King. Select the stock to turn one or three cards onto the waste, and the "
						+ "empty stock to turn the waste over. Win by moving all cards onto the four "
						+ "foundations, Ace to King by suit.|Key 5 shows this help.",
				"Scorpion|Build down in suit; any face-up run moves, and an empty column takes a "
						+ "King. Select the stock to deal one card to each of columns 1 to 3. A "
						+ "complete suit from King to Ace leaves the table. Win by clearing all four "
						+ "suits.|Key 5 shows this help.",
				"Free Cell|All cards are dealt face up. Build the eight columns down in alternating "
						+ "colours; each of the four free cells holds one card, and an empty column "
						+ "takes any card. Free cells and columns let you move longer runs. Win by "
						+ "moving all cards onto the foundations, Ace to King by suit.|Key 5 shows "
						+ "this help.",
				"Castle|The Aces start on the foundations. Build the eight columns down regardless "
						+ "of suit; an empty column takes any card, and empty columns let you move "
						+ "longer runs. There is no stock. Win by moving all cards onto the "
						+ "foundations.|Key 5 shows this help.",
				"Yukon|Build the seven columns down in alternating colours. Any face-up run moves, "
						+ "even out of order, and an empty column takes a King. There is no stock. "
						+ "Win by moving all cards onto the foundations, Ace to King by suit.|Key 5 "
						+ "shows this help."});

		// Groups left null here are written with a dependency count of zero.
		short[][] dependencies = new short[24][];
		dependencies[3] = new short[] {12, 13, 18};
		dependencies[11] = new short[] {15, 4, 18};
		dependencies[19] = new short[] {15, 4, 5};
		dependencies[20] = new short[] {21};
		dependencies[22] = new short[] {16};
		dependencies[23] = new short[] {17};

		// Groups lie end to end in body, so a group's offset is the header size plus everything
		// body holds before it.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Two ints, the group count as a short and one int offset per group: 4 + 4 + 2 + 96 = 106
		// bytes for 24 groups.
		int header = 4 + 4 + 2 + 4 * groups.length;
		int[] offsets = new int[groups.length];
		for (int i = 0; i < groups.length; i++) {
			offsets[i] = header + body.size();
			// Preamble of each group: dependency count, the short entries, the top-level count and
			// the tag count, then the group's own bytes.
			DataOutputStream group = new DataOutputStream(body);
			short[] deps = dependencies[i] == null ? new short[0] : dependencies[i];
			group.writeInt(deps.length);
			for (int j = 0; j < deps.length; j++) {
				group.writeShort(deps[j]);
			}
			group.writeInt(groups[i].valueCount);
			group.writeInt(groups[i].newValueCount);
			// flush passes anything still held by out into bytes before bytes is copied.
			groups[i].out.flush();
			groups[i].bytes.writeTo(body);
		}

		DataOutputStream archive = new DataOutputStream(new FileOutputStream(new File(dir, ".0")));
		// A zero int, then the whole file length including this header.
		archive.writeInt(0);
		archive.writeInt(header + body.size());
		archive.writeShort(groups.length);
		for (int i = 0; i < groups.length; i++) {
			archive.writeInt(offsets[i]);
		}
		body.writeTo(archive);
		archive.close();

		FileOutputStream blob = new FileOutputStream(new File(dir, "jd.blob"));
		// (71 + 7 + 10 + 15) * 4 = 412 zero bytes.
		blob.write(new byte[(71 + 7 + 10 + 15) * 4]);
		blob.close();
	}

	private ArchiveWriter() {
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}

	/**
	 * Each row is its own array, so callers may replace single rows, as main does for cards and
	 * marks.
	 */
	private static int[][] frames(int count, int width, int height) {
		int[][] sizes = new int[count][];
		for (int i = 0; i < count; i++) {
			sizes[i] = new int[] {width, height};
		}
		return sizes;
	}

	/** Starts a top-level value. */
	private ArchiveWriter value() {
		// Only counts. The chained call after it writes the value, so each value() in main is
		// followed by exactly one writer call.
		valueCount++;
		return this;
	}

	/** A null top-level value. */
	private void none() throws IOException {
		// A short 1, where a new value in tag() starts with a short 0; newValueCount is left
		// alone.
		valueCount++;
		out.writeShort(1);
	}

	/** A new value: its reference tag and, unless the reader knows it, its type. */
	private void tag(int type) throws IOException {
		newValueCount++;
		out.writeShort(0);
		// Type 0 writes no type short; frameSet and font use it for the nested value that follows
		// their own tag.
		if (type != 0) {
			out.writeShort(type);
		}
	}

	private void string(String s) throws IOException {
		tag(35);
		out.writeUTF(s);
	}

	private void strings(String[] s) throws IOException {
		// 34 is followed by an element type (here 35, as string() uses), a short count, then the
		// entries; writeUTF throws on any entry over 65535 encoded bytes.
		tag(34);
		out.writeShort(35);
		out.writeShort(s.length);
		for (int i = 0; i < s.length; i++) {
			out.writeUTF(s[i]);
		}
	}

	private void ints(int[] v) throws IOException {
		tag(34);
		// The same list form as strings(), with element type 5 and four-byte ints.
		out.writeShort(5);
		out.writeShort(v.length);
		for (int i = 0; i < v.length; i++) {
			out.writeInt(v[i]);
		}
	}

	private void sound() throws IOException {
		// A length of 4, then four zero bytes.
		tag(61);
		out.writeInt(4);
		out.write(new byte[4]);
	}

	/** A frame set: the frames, then one picture as large as the largest frame. */
	private void frameSet(int grey, int[][] sizes) throws IOException {
		// Tag 37 for the set and tag 0 for its frame table; with the image's tag 21, one frame set
		// adds one value and three tags.
		tag(37);
		tag(0);
		frameTable(sizes);
		picture(sizes, grey);
	}

	/** A font of the printable ASCII characters, every glyph frame one size; space draws nothing. */
	private void font(int lineHeight, int width, int height, int advance) throws IOException {
		tag(36);
		tag(0);
		// 95 glyphs, character codes 32 to 126.
		int count = 127 - 32;
		out.writeShort(lineHeight);
		out.writeShort(0);
		out.writeShort(count);
		out.writeByte(0);
		int[][] sizes = new int[count][];
		for (int i = 0; i < count; i++) {
			out.writeShort(32 + i);
			out.writeShort(advance);
			out.writeShort(0);
			// Space, i = 0, gets a zero-width frame but still moves the pen by advance; the
			// picture takes its size from the other glyphs.
			sizes[i] = new int[] {i == 0 ? 0 : width, height};
		}
		frameTable(sizes);
		picture(sizes, BLACK);
	}

	/** The 52 body: rows of srcX, srcY, width, height, offsetX, offsetY, 0, 0. */
	private void frameTable(int[][] sizes) throws IOException {
		// Each row is eight shorts (16 bytes), so six frames take 4 + 96 bytes; every frame's
		// source corner is 0, 0 of the picture.
		out.writeShort(sizes.length);
		out.writeShort(0);
		for (int i = 0; i < sizes.length; i++) {
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(sizes[i][0]);
			out.writeShort(sizes[i][1]);
			for (int j = 0; j < 4; j++) {
				out.writeShort(0);
			}
		}
	}

	private void picture(int[][] sizes, int grey) throws IOException {
		// Starting at 1 keeps the picture at least 1 by 1, even when every frame is empty or has
		// zero width.
		int width = 1;
		int height = 1;
		for (int i = 0; i < sizes.length; i++) {
			width = Math.max(width, sizes[i][0]);
			height = Math.max(height, sizes[i][1]);
		}
		image(width, height, grey);
	}

	/**
	 * An image: the PNG bytes that readValue does not write itself, for an 8-bit greyscale
	 * picture of one level, then a null palette.
	 */
	private void image(int width, int height, int grey) throws IOException {
		tag(21);
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(width);
		d.writeInt(height);
		// The PNG IHDR body: width, height, bit depth 8, colour type 0 (greyscale), then
		// compression, filter and interlace all 0.
		d.write(new byte[] {8, 0, 0, 0, 0});

		// Each row is one filter byte, left 0 (no filter) by the zeroed array, then width grey
		// bytes; 26 by 34 gives 27 * 34 = 918 bytes.
		byte[] raw = new byte[(width + 1) * height];
		for (int y = 0; y < height; y++) {
			for (int x = 1; x <= width; x++) {
				raw[y * (width + 1) + x] = (byte) grey;
			}
		}
		// Deflater's default output is a zlib stream, which is what PNG keeps in IDAT; the loop
		// drains it 1024 bytes at a time until finished.
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			idat.write(buffer, 0, deflater.deflate(buffer));
		}
		byte[] data = idat.toByteArray();

		// 17 is the 13 IHDR bytes plus their CRC, followed by the IDAT length, data and CRC, and 2
		// more.
		out.writeInt(17 + 4 + data.length + 4 + 2);
		out.writeShort(0);
		out.writeShort(0);
		out.writeBoolean(false);
		out.write(ihdr.toByteArray());
		out.writeInt(crc("IHDR", ihdr.toByteArray()));
		out.writeInt(data.length);
		out.write(data);
		out.writeInt(crc("IDAT", data));
		// Ends with a short 0 and a short 1, the same short none() writes for a null value.
		out.writeShort(0);
		out.writeShort(1);
	}

	/**
	 * CRC32 is the CRC PNG uses, taken over the chunk type and then its data. getValue returns it
	 * as a long from 0 to 2^32 - 1, and the int cast keeps the 32 bits writeInt needs.
	 */
	private static int crc(String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		return (int) crc.getValue();
	}
}
