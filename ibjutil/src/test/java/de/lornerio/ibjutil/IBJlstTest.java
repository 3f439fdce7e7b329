/*
 * Round-trip tests for IBJlst, which writes a key=value header followed by records and reads both
 * back. A small record type dumps a double and then the bytes of its name, and a builder lambda
 * turns those bytes back into records. Each round trip compares the byte counts, the header maps
 * and the record text. One test also checks the raw bytes for the header layout and the length
 * prefix of the first record. Another checks that read returns -1 for a missing file, for
 * malformed header lines and for a cut last record.
 */
package de.lornerio.ibjutil;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IBJlstTest {

    /**
     * Record whose dump is 8 bytes of double followed by the name. A null name dumps to zero
     * bytes, and build maps empty data back to a null name, so the empty record also survives a
     * round trip.
     */
    static class Rec implements IBJlst.Dump {
        String name;
        double value;

        Rec(String name, double value) {
            this.name=name;
            this.value=value;
        }

        public byte[] dump(ByteOrder order, Charset cset) {
            if (name==null) return new byte[0];
            byte[] n=name.getBytes(cset);
            return ByteBuffer.allocate(8+n.length).order(order).putDouble(value).put(n).array();
        }

        static Rec build(byte[] data, ByteOrder order, Charset cset) {
            if (data.length==0) return new Rec(null, 0.0);
            // The name starts after the 8-byte double: the 13 bytes of "alpha" with its double
            // give a 5-byte name.
            return new Rec(new String(data, 8, data.length-8, cset), ByteBuffer.wrap(data).order(order).getDouble());
        }

        public String toString() {
            return name+"="+value;
        }
    }

    @Rule
    public TemporaryFolder tmp=new TemporaryFolder();

    private static ArrayList<Rec> records() {
        ArrayList<Rec> l=new ArrayList<Rec>();
        l.add(new Rec("alpha", 1.5));
        l.add(new Rec(null, 0.0)); // dumps to zero bytes
        l.add(new Rec("beta", -2.25));
        return l;
    }

    /** Writes the records with the header, reads them back and checks counts and content. */
    private Map<String, String> roundTrip(Map<String, String> hdr, File f) throws Exception {
        ArrayList<Rec> recs=records();
        int written=new IBJlst<Rec>(hdr, recs).write(f.getPath());
        // write returns the number of bytes it wrote, which must equal the file size.
        assertEquals(f.length(), written);
        Map<String, String> h=new LinkedHashMap<String, String>();
        ArrayList<Rec> l=new ArrayList<Rec>();
        // The read list starts with a stale entry, so the content check also proves that read
        // replaces earlier entries instead of appending. The header check passes only if write
        // added ByteOrder and Encoding to hdr.
        l.add(new Rec("stale", 0.0));
        assertEquals(f.length(), new IBJlst<Rec>(h, l).read(f.getPath(), (data, order, cset) -> Rec.build(data, order, cset)));
        assertEquals(recs.toString(), l.toString());
        assertEquals(hdr, h);
        return h;
    }

    @Test
    public void roundTripBigEndian() throws Exception {
        Map<String, String> hdr=new LinkedHashMap<String, String>();
        hdr.put("ByteOrder", "BIG_ENDIAN");
        hdr.put("Title", "test");
        File f=tmp.newFile("big.lst");
        Map<String, String> h=roundTrip(hdr, f);
        assertEquals(Charset.defaultCharset().displayName(), h.get("Encoding"));
        byte[] b=Files.readAllBytes(f.toPath());
        // The header has one key=value line per entry in insertion order, with Encoding last, and
        // an empty line closes it.
        String head="ByteOrder=BIG_ENDIAN\nTitle=test\nEncoding="+h.get("Encoding")+"\n\n";
        assertEquals(head, new String(b, 0, head.length(), "US-ASCII"));
        // length field of the first record: 8 bytes of double and "alpha"
        assertEquals(13, ByteBuffer.wrap(b, head.length(), 4).order(ByteOrder.BIG_ENDIAN).getInt());
    }

    @Test
    public void roundTripRecordsNativeOrderAndDefaultCharset() throws Exception {
        Map<String, String> h=roundTrip(new LinkedHashMap<String, String>(), tmp.newFile("native.lst"));
        assertEquals(ByteOrder.nativeOrder().toString(), h.get("ByteOrder"));
        assertEquals(Charset.defaultCharset().displayName(), h.get("Encoding"));
    }

    @Test
    public void readFailsOnMissingFileBadHeaderAndCutRecord() throws Exception {
        ArrayList<Rec> l=new ArrayList<Rec>();
        IBJlst<Rec> lst=new IBJlst<Rec>(null, l);
        // A header map of null is accepted, and a missing file gives -1 rather than an exception.
        assertEquals(-1, lst.read(new File(tmp.getRoot(), "none.lst").getPath(), Rec::build));
        // A line with two '=' signs and a line with none are both rejected.
        for (String bad : new String[] { "A=B=C\n\n", "AB\n\n" }) {
            File f=tmp.newFile();
            Files.write(f.toPath(), bad.getBytes("US-ASCII"));
            assertEquals(bad, -1, lst.read(f.getPath(), Rec::build));
        }
        File f=tmp.newFile("cut.lst");
        new IBJlst<Rec>(null, records()).write(f.getPath());
        try (RandomAccessFile raf=new RandomAccessFile(f, "rw")) {
            // Cutting 7 bytes leaves the third record incomplete (4-byte length, 8-byte double, 4
            // bytes of "beta") while the first two stay whole.
            raf.setLength(f.length()-7);
        }
        assertEquals(-1, lst.read(f.getPath(), Rec::build));
        // Records read before the cut stay in the list even though read returned -1.
        assertEquals("[alpha=1.5, null=0.0]", l.toString());
    }
}
