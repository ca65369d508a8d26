import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Build tool (not part of the game): turns the readable sources in src/main/res into the binary
 * files the game reads from the jar root.
 *
 * Usage: java src/build/MakeResources.java <srcdir> <outdir>
 *
 * Inputs, all UTF-8 text; blank lines and lines starting with '#' are skipped:
 *   *texts*.txt  "<decimal text id><TAB><text>", every such file in srcdir, ASCII only
 *   p.txt        "<row 1..25><TAB><string>"
 *   data.txt     "r<file> <chunk or first-last> <kind> [args]", kinds:
 *                  empty                              0 bytes
 *                  midi                               the smallest Standard MIDI File (26 bytes)
 *                  trig                               3 x 64 big-endian shorts: sin, cos, tan (1024 = 1.0)
 *                  links c0,c1,c2,c3 ...              u8 column count, then 4 ints per column
 *                  anim parts=N duration=T [w=W h=H color=0xRRGGBB] [image=ID]  blank animation, N parts of
 *                                     T ticks (0 = forever); with a colour each part is a W x H rectangle,
 *                                     with an image (resource id of an rgb chunk) that W x H image
 *                  rgb w=W h=H color=0xRRGGBB         a W x H image of one colour (format 254: raw RGB)
 *                Chunks not listed are empty; a file has chunks 0..highest listed.
 *
 * Outputs:
 *   p            records of (signed byte row, writeUTF string)
 *   l0_0         chunk 0: 2 unused bytes, then writeUTF of the 128-entry character table
 *   l<hi>_<lo>   one file per text id T (hi = T>>>16, lo = T&0xffff), chunks 0..lo, the text in
 *                chunk lo as one byte per character (the byte indexes the character table)
 *   r<N>         chunked data files
 * Container: int total length (including itself), int chunk count, one absolute int offset per
 * chunk, then the chunk data.
 */
public class MakeResources {

	static File out;

	public static void main(String[] args) throws IOException {
		File src = new File(args[0]);
		// out must be set before any write, because write resolves every name against it.
		out = new File(args[1]);
		out.mkdirs();
		writeStrings(new File(src, "p.txt"));
		writeTexts(src);
		writeData(new File(src, "data.txt"));
	}

	/** Non-comment lines of a file, each split once at the first TAB (or at spaces if tabs is false). */
	static List<String[]> lines(File f, boolean tabs) throws IOException {
		List<String[]> result = new ArrayList<>();
		int n = 0;
		// n counts every line, skipped ones included, so error messages give the real line number
		// in the file.
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			n++;
			if (line.isBlank() || line.startsWith("#"))
				continue;
			// The limit of 2 keeps further tabs inside the text. The space form trims first, so
			// leading blanks yield no empty first word.
			String[] parts = tabs ? line.split("\t", 2) : line.trim().split("\\s+");
			if (tabs && parts.length != 2)
				throw new IOException(f + ":" + n + ": expected <number><TAB><text>");
			result.add(parts);
		}
		return result;
	}

	static void writeStrings(File f) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for (String[] line : lines(f, true)) {
			int row = Integer.parseInt(line[0].trim());
			if (row < 1 || row > 25)
				throw new IOException(f + ": row " + row + " is outside 1..25");
			// Rows 1..25 fit in the one signed byte the format stores.
			data.writeByte(row);
			// writeUTF stores a 2-byte length, so one string can take at most 65535 encoded bytes.
			data.writeUTF(line[1]);
		}
		write("p", bytes.toByteArray());
	}

	static void writeTexts(File src) throws IOException {
		File[] files = src.listFiles((dir, name) -> name.contains("texts") && name.endsWith(".txt"));
		// Files are sorted by path and read in a fixed order, so a duplicate id is always reported
		// against the later file.
		Arrays.sort(files);
		Map<Integer, String> texts = new TreeMap<>();
		for (File f : files) {
			for (String[] line : lines(f, true)) {
				int id = Integer.parseInt(line[0].trim());
				// Id 0 would map to l0_0 and overwrite the character table written below.
				if (id <= 0)
					throw new IOException(f + ": text id " + id + " is reserved (0 is the character table)");
				if (texts.put(id, line[1]) != null)
					throw new IOException(f + ": text id " + id + " is defined twice");
				for (char c : line[1].toCharArray())
					if (c < 0x20 || c > 0x7e)
						throw new IOException(f + ": text id " + id + " has a character outside printable ASCII");
			}
		}

		// Character table: entry i is (char)i for printable ASCII, a space elsewhere, so a text is
		// stored as its ASCII bytes.
		StringBuilder table = new StringBuilder();
		for (int i = 0; i < 128; i++)
			table.append(i >= 0x20 && i <= 0x7e ? (char) i : ' ');
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// These are the 2 unused bytes. writeUTF then adds its own 2-byte length, 128 here, as
		// every table entry encodes to one byte.
		data.writeShort(0);
		data.writeUTF(table.toString());
		write("l0_0", container(List.of(bytes.toByteArray())));

		for (Map.Entry<Integer, String> e : texts.entrySet()) {
			int id = e.getKey();
			// Text id 131073 has hi 2 and lo 1, so it goes to l2_1 with chunk 0 empty and the text
			// in chunk 1. A large lo means many empty chunks, each costing a 4-byte offset.
			int lo = id & 0xffff;
			List<byte[]> chunks = new ArrayList<>();
			for (int i = 0; i < lo; i++)
				chunks.add(new byte[0]);
			// This is lossless because every character was checked above to be printable ASCII.
			// Each byte is therefore below 128 and indexes the character table.
			chunks.add(e.getValue().getBytes(StandardCharsets.US_ASCII));
			write("l" + (id >>> 16) + "_" + lo, container(chunks));
		}
	}

	static void writeData(File f) throws IOException {
		Map<String, TreeMap<Integer, byte[]>> files = new TreeMap<>();
		for (String[] w : lines(f, false)) {
			if (w.length < 3 || !w[0].startsWith("r"))
				throw new IOException(f + ": bad line: " + String.join(" ", w));
			// "3" gives first = last = 3, and "2-5" gives 2..5. All chunks of a range share the
			// same byte array.
			String[] range = w[1].split("-");
			int first = Integer.parseInt(range[0]);
			int last = Integer.parseInt(range[range.length - 1]);
			// The chunk is built before its range is checked, so a bad kind or option is reported
			// even on a line that also repeats a chunk.
			byte[] chunk = chunk(w);
			TreeMap<Integer, byte[]> chunks = files.computeIfAbsent(w[0], k -> new TreeMap<>());
			for (int i = first; i <= last; i++)
				if (chunks.put(i, chunk) != null)
					throw new IOException(f + ": " + w[0] + " chunk " + i + " is defined twice");
		}
		for (Map.Entry<String, TreeMap<Integer, byte[]>> e : files.entrySet()) {
			List<byte[]> chunks = new ArrayList<>();
			// Gaps below the highest listed chunk become empty chunks, so a chunk number always
			// equals its position in the container.
			for (int i = 0; i <= e.getValue().lastKey(); i++)
				chunks.add(e.getValue().getOrDefault(i, new byte[0]));
			write(e.getKey(), container(chunks));
		}
	}

	static byte[] chunk(String[] w) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		switch (w[2]) {
			case "empty":
				break;
			case "midi":
				// Format 0, 1 track, 96 ticks per quarter note, only an End-of-Track event.
				data.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
						'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0});
				break;
			case "trig":
				// 256 angle units per turn, first quarter only.
				for (int k = 0; k < 64; k++)
					data.writeShort((int) Math.round(1024 * Math.sin(2 * Math.PI * k / 256)));
				for (int k = 0; k < 64; k++)
					data.writeShort((int) Math.round(1024 * Math.cos(2 * Math.PI * k / 256)));
				// Tan overflows a short near a quarter turn, so it is clamped. k = 63 gives about
				// 41700 and becomes 32767. k = 62 gives about 20800 and still fits.
				for (int k = 0; k < 64; k++)
					data.writeShort((int) Math.min(32767, Math.round(1024 * Math.tan(2 * Math.PI * k / 256))));
				break;
			case "links":
				// The column count is stored in one byte, so a line can hold at most 255 columns.
				data.writeByte(w.length - 3);
				for (int j = 3; j < w.length; j++) {
					String[] column = w[j].split(",");
					if (column.length != 4)
						throw new IOException("links: each column needs 4 ints: " + w[j]);
					for (String v : column)
						data.writeInt(Integer.parseInt(v));
				}
				break;
			case "anim":
				// Colour and image default to -1, meaning not given, because 0x000000 is itself a
				// valid colour.
				Map<String, Integer> opt = new TreeMap<>(Map.of("parts", 1, "duration", 0, "w", 1, "h", 1, "color", -1, "image", -1));
				for (int j = 3; j < w.length; j++) {
					String[] kv = w[j].split("=");
					if (kv.length != 2 || !opt.containsKey(kv[0]))
						throw new IOException("anim: unknown option " + w[j]);
					// Integer.decode takes decimal, 0x or # hex, and a leading 0 as octal, so
					// "010" means 8.
					opt.put(kv[0], Integer.decode(kv[1]));
				}
				int parts = opt.get("parts");
				int duration = opt.get("duration");
				// A single duration over 255 switches every part to 16-bit durations, because the
				// header flag covers the whole animation.
				boolean wideDurations = duration > 255;
				data.writeByte(wideDurations ? 2 : 0);   // header: byte coordinates; bit 1 = 16-bit durations
				data.writeByte(parts);
				data.writeByte(0);                       // loop flag
				data.writeByte(0);                       // absolute-time flag
				data.writeByte(0);                       // anchor x
				data.writeByte(0);                       // anchor y
				data.writeByte(opt.get("w"));
				data.writeByte(opt.get("h"));
				data.writeByte(0);                       // unused
				for (int i = 0; i < parts; i++)
					data.writeByte(255);                 // part link: own data
				for (int i = 0; i < parts; i++) {
					if (wideDurations)
						data.writeShort(duration);
					else
						data.writeByte(duration);
				}
				data.writeByte(0);                       // no bounds, no key tracks
				int color = opt.get("color");
				int image = opt.get("image");
				for (int i = 0; i < parts; i++) {
					// A part gets width 0 and no layer when neither colour nor image is given.
					// When both are given, the image wins.
					data.writeByte(color < 0 && image < 0 ? 0 : opt.get("w")); // part width
					data.writeByte(0);                   // unused
					data.writeByte(0);                   // box count
					data.writeShort(color < 0 && image < 0 ? 0 : 1); // layer count
					if (image >= 0) {                    // one image centred on the anchor
						data.writeByte(1);
						// The offset is half the size, negated, and stored as a signed byte. w =
						// 10 gives -5. An odd w = 7 gives -3, leaving one more column right of the
						// anchor.
						data.writeByte(-opt.get("w") / 2);
						data.writeByte(-opt.get("h") / 2);
						data.writeByte(0);               // scale 1, not flipped
						data.writeInt(image);
						data.writeByte(254);             // raw RGB
					} else if (color >= 0) {             // one filled rectangle centred on the anchor
						data.writeByte(2);
						data.writeByte(color >> 16 & 255);
						data.writeByte(color >> 8 & 255);
						data.writeByte(color & 255);
						data.writeByte(-opt.get("w") / 2);
						data.writeByte(-opt.get("h") / 2);
						data.writeByte(opt.get("w"));
						data.writeByte(opt.get("h"));
					}
				}
				break;
			case "rgb":
				Map<String, Integer> size = new TreeMap<>(Map.of("w", 1, "h", 1, "color", 0));
				for (int j = 3; j < w.length; j++) {
					String[] kv = w[j].split("=");
					if (kv.length != 2 || !size.containsKey(kv[0]))
						throw new IOException("rgb: unknown option " + w[j]);
					size.put(kv[0], Integer.decode(kv[1]));
				}
				// Only the width is stored. w=2 h=3 gives 2 + 18 = 20 bytes of chunk.
				data.writeShort(size.get("w"));
				for (int k = size.get("w") * size.get("h"); k > 0; k--) {
					data.writeByte(size.get("color") >> 16 & 255);
					data.writeByte(size.get("color") >> 8 & 255);
					data.writeByte(size.get("color") & 255);
				}
				break;
			default:
				throw new IOException("unknown kind " + w[2]);
		}
		return bytes.toByteArray();
	}

	static byte[] container(List<byte[]> chunks) throws IOException {
		// The header is the two ints plus one offset per chunk, so the first chunk starts right
		// after it. Two chunks of 3 and 5 bytes give a header of 16, offsets 16 and 19, and a
		// total of 24.
		int total = 8 + 4 * chunks.size();
		for (byte[] c : chunks)
			total += c.length;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(total);
		data.writeInt(chunks.size());
		int offset = 8 + 4 * chunks.size();
		for (byte[] c : chunks) {
			data.writeInt(offset);
			offset += c.length;
		}
		for (byte[] c : chunks)
			data.write(c);
		return bytes.toByteArray();
	}

	static void write(String name, byte[] content) throws IOException {
		// This overwrites any file of the same name left by an earlier run.
		try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
			f.write(content);
		}
	}
}
