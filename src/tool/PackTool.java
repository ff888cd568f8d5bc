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
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Build tool, run by Maven as `java PackTool.java SOURCE_DIR OUT_DIR`: makes the game's resources
 * from the plain-text sources in SOURCE_DIR.
 * <ul>
 * <li>strings.txt (key, tab, text) and frames.txt give the language packs /Rocky0.rsg .. /Rocky5.rsg
 * in the format Widget.openResource reads: the string table RockyStrings and one frame a screen.</li>
 * <li>palettes.txt names the palettes of /rockpal.muk, the pack Rocky.openPackEntry reads.</li>
 * <li>/rocky.anm and /club.anm get 30 one-frame animations, every part at image frame 0.</li>
 * <li>art.txt lists the blank placeholder art (indexed PNGs of one flat colour, or clear ones) and
 * sounds (an empty MIDI song, an AMR file with no frames).</li>
 * </ul>
 */
public class PackTool
{
    public static void main(String[] args) throws IOException
    {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // One pack is built once and written unchanged as all six language files, Rocky0.rsg to
        // Rocky5.rsg.
        byte[] pack = languagePack(lines(new File(src, "strings.txt")), lines(new File(src, "frames.txt")));
        for (int i = 0; i < 6; i++)
            write(new File(out, "Rocky" + i + ".rsg"), pack);
        write(new File(out, "rockpal.muk"), palettePack(lines(new File(src, "palettes.txt"))));
        byte[] anims = animations();
        write(new File(out, "rocky.anm"), anims);
        write(new File(out, "club.anm"), anims);
        for (String line : lines(new File(src, "art.txt")))
        {
            // Fields are name, width, height, and any fourth field makes the PNG clear.
            String[] f = line.split("\\s+");
            if (f[0].endsWith(".mid"))
                write(new File(out, f[0]), hex("4d546864000000060000000100604d54726b0000000400ff2f00"));
            else if (f[0].endsWith(".amr"))
                write(new File(out, f[0]), "#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            else
                write(new File(out, f[0]), png(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f.length > 3));
        }
    }

    /** The lines of a source file, without blank lines and # comments. */
    private static List<String> lines(File f) throws IOException
    {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                result.add(line);
        return result;
    }

    private static void write(File f, byte[] data) throws IOException
    {
        try (FileOutputStream os = new FileOutputStream(f))
        {
            os.write(data);
        }
    }

    /**
     * 32-byte header, the marker 0x15000000, entries of UTF name and absolute offset ended by an
     * empty name, then each entry's data.
     */
    private static byte[] languagePack(List<String> strings, List<String> frames) throws IOException
    {
        // Sorted maps fix the entry order, so the offset loop and the data loop both walk the
        // entries the same way.
        TreeMap<String, byte[]> entries = new TreeMap<>();
        TreeMap<Integer, String> table = new TreeMap<>();
        for (String line : strings)
        {
            // The limit of 2 lets the text hold tabs. A line without a tab throws
            // ArrayIndexOutOfBoundsException.
            String[] f = line.split("\t", 2);
            // A repeated key keeps the last text, and the count at 87 counts distinct keys.
            table.put(Integer.valueOf(f[0]), f[1]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(table.size());
        for (Integer key : table.keySet())
        {
            data.writeInt(key);
            data.writeUTF(table.get(key));
        }
        entries.put("RockyStrings", bytes.toByteArray());

        String name = null;
        String[] head = null;
        List<String[]> children = new ArrayList<>();
        // A sentinel header flushes the last frame. It also adds to the caller's list. Children
        // before the first header are dropped, and so are the children of a header with no name.
        frames.add("frame");
        for (String line : frames)
        {
            // The limit of 10 keeps a child's text field, its spaces included, in one piece.
            String[] f = line.split("\\s+", 10);
            if (!f[0].equals("frame"))
            {
                children.add(f);
                continue;
            }
            if (null != name)
                entries.put(name, frame(head, children));
            name = f.length > 1 ? f[1] : null;
            head = f;
            children.clear();
        }

        // 0x20 bytes of header plus the 4-byte marker. Each entry takes its writeUTF length (2
        // bytes plus the name) and a 4-byte offset. Names are counted one byte a char, so they
        // must be ASCII. Example: RockyStrings and "main" give 36 + 18 + 10 + 6 = 70.
        int offset = 0x24;
        for (String entry : entries.keySet())
            offset += 2 + entry.length() + 4;
        // The terminator is an empty name and an int 0.
        offset += 2 + 4;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[0x20]);
        out.writeInt(0x15000000);
        for (String entry : entries.keySet())
        {
            out.writeUTF(entry);
            out.writeInt(offset);
            offset += entries.get(entry).length;
        }
        out.writeUTF("");
        out.writeInt(0);
        for (byte[] entry : entries.values())
            out.write(entry);
        return file.toByteArray();
    }

    /**
     * "frame NAME flags x y w h" and its children "button|text|image tag flags fg bg x y w h text",
     * in the layout the frame constructor Widget(Widget, String, String, boolean) reads.
     */
    private static byte[] frame(String[] head, List<String[]> children) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(Integer.parseInt(head[2]));
        out.writeInt(children.size());
        for (int i = 3; i < 7; i++)
            out.writeShort(Integer.parseInt(head[i]));
        for (String[] child : children)
        {
            for (int i = 1; i < 5; i++)
                out.writeInt(Integer.decode(child[i]));
            // An unknown type gives -1, written as the byte 0xFF.
            out.writeByte(Arrays.asList("button", "text", "image").indexOf(child[0]));
            for (int i = 5; i < 9; i++)
                out.writeShort(Integer.parseInt(child[i]));
            out.writeUTF(child.length > 9 ? child[9] : "");
        }
        return bytes.toByteArray();
    }

    /** Entry count, then 24-byte entries (16-byte name, offset, length), all little-endian. */
    private static byte[] palettePack(List<String> names)
    {
        int count = names.size();
        // Each palette is 256 RGB triples of 768 bytes. Two palettes give 4 + 48 + 1536 = 1588
        // bytes.
        byte[] pack = new byte[4 + 24 * count + 768 * count];
        littleEndian(pack, 0, count);
        for (int i = 0; i < count; i++)
        {
            String name = names.get(i).trim();
            byte[] ascii = name.getBytes(StandardCharsets.US_ASCII);
            // Names fit in 16 bytes and are zero-padded because the array starts zeroed. Non-ASCII
            // chars become '?'.
            System.arraycopy(ascii, 0, pack, 4 + 24 * i, ascii.length);
            int offset = 4 + 24 * count + 768 * i;
            littleEndian(pack, 4 + 24 * i + 16, offset);
            littleEndian(pack, 4 + 24 * i + 20, 768);
            // one flat colour a palette, told apart by its name
            int colour = name.hashCode() & 0x7f7f7f | 0x404040;
            for (int c = 0; c < 256; c++)
            {
                pack[offset + 3 * c] = (byte) (colour >> 16);
                pack[offset + 3 * c + 1] = (byte) (colour >> 8);
                pack[offset + 3 * c + 2] = (byte) colour;
            }
        }
        return pack;
    }

    private static void littleEndian(byte[] b, int at, int value)
    {
        // The low byte goes first.
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (value >> (8 * i));
    }

    /**
     * Version 16, type 1, 30 animations of one frame: five parts (body, leg, head, arm, gear),
     * each stored as image frame and layer (flag 2), part n on layer n.
     */
    private static byte[] animations()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(16);
        bytes.write(1);
        bytes.write(0);
        // write keeps the low 8 bits, so the count and p must stay below 256.
        bytes.write(30);
        for (int a = 0; a < 30; a++)
        {
            bytes.write(1);
            bytes.write(5);
            bytes.write(10);
            bytes.write(4);
            for (int p = 0; p < 5; p++)
                bytes.write(2);
            for (int p = 0; p < 5; p++)
            {
                bytes.write(0);
                bytes.write(p);
            }
        }
        return bytes.toByteArray();
    }

    /** An 8-bit indexed PNG of one colour, with a one-entry palette; clear ones are transparent. */
    private static byte[] png(int w, int h, boolean clear) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(hex("89504e470d0a1a0a"));
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 8, colour type 3 (indexed), standard compression and filter, no interlace.
        hd.write(hex("0803000000"));
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "PLTE", hex("808080"));
        if (clear)
            chunk(out, "tRNS", hex("00"));
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels))
        {
            // Each row is a filter byte 0 plus w zero pixels (index 0). A 4x2 image is 10 bytes.
            z.write(new byte[(w + 1) * h]);
        }
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
    {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        // The PNG CRC covers the type and the data, not the length.
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static byte[] hex(String s)
    {
        // A trailing odd digit is dropped.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
