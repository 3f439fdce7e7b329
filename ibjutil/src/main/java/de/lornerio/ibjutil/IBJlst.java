/*
 * Saves and loads a list of records as a file with a text header followed by length-prefixed
 * binary records. write takes the charset and byte order from the header's Encoding and ByteOrder
 * entries, adding the platform defaults when they are absent, then writes the header lines, each
 * record's dump bytes and a closing zero length. read clears the header and list, parses header
 * lines byte by byte, switching charset and order as those entries appear, and passes each
 * record's bytes to a Build factory. Both methods return the number of bytes handled, or -1 after
 * printing the exception.
 */
package de.lornerio.ibjutil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Files hold "key=value" header lines, a blank line, then records each prefixed by a 4-byte length
 * in the header's byte order, ended by a zero length at the end of the file.
 */
public class IBJlst<T extends IBJlst.Dump> {

    /**
     * The returned array becomes one record, and its length is written in that record's 4-byte
     * prefix.
     */
    public interface Dump {
        byte[] dump(ByteOrder order, Charset cset);
    }

    /**
     * Receives exactly the bytes of one record, with the order and charset taken from the file's
     * header.
     */
    public interface Build<U> {
        U build(byte[] data, ByteOrder order, Charset cset);
    }

    public static boolean DEBUG=false;

    Map<String, String> header;
    ArrayList<T> list;

    /**
     * A null header becomes an empty insertion-ordered map, so header lines are written in the
     * order they were put. The list is stored as given, so read clears and refills the caller's
     * list.
     */
    public IBJlst(Map<String, String> hdr, ArrayList<T> lst) {
        if (hdr == null) {
            hdr = new LinkedHashMap<String, String>();
        }
        header = hdr;
        list = lst;
    }

    public int write(String fileName) throws Exception {
        int count=0;
        FileOutputStream fos=null;
        BufferedOutputStream bos=null;
        ByteOrder order=ByteOrder.nativeOrder();
        Charset cset=Charset.defaultCharset();
        String s=null;
        try {
            // get charset and byteorder from header
            s=header.get("Encoding");
            if (s!=null) {
                cset=Charset.forName(s);
            } else {
                // Storing the default back into the header makes the file name the charset that
                // was actually used.
                header.put("Encoding", cset.displayName());
            }
            s=header.get("ByteOrder");
            if (s!=null) {
                // Any other ByteOrder text keeps native order, while the header still writes the
                // unrecognised text.
                if (s.equalsIgnoreCase("LITTLE_ENDIAN")) order=ByteOrder.LITTLE_ENDIAN;
                else if (s.equalsIgnoreCase("BIG_ENDIAN")) order=ByteOrder.BIG_ENDIAN;
            } else {
                header.put("ByteOrder", order.toString());
            }
            File f = new File(fileName);
            fos = new FileOutputStream(f);
            bos = new BufferedOutputStream(fos);
            // Only the first byte of the encoded newline is kept. read looks for that single byte
            // value in the header.
            int nl="\n".getBytes(cset)[0];

            // write header
            for (String key : header.keySet()) {
                byte[] bytes=(key+"="+header.get(key)+"\n").getBytes(cset);
                bos.write(bytes);
                count+=bytes.length;
            }
            bos.write(nl);
            count++;

            // write data
            ByteBuffer bb=ByteBuffer.allocate(4);
            bb.order(order);
            for (T t:list) {
                // A record that dumps to zero bytes gets length 0; read takes a zero length as the
                // end of the list only at the end of the file.
                byte[] bytes=t.dump(order, cset);
                // clear resets the position, so putInt overwrites index 0 and array() returns all
                // four bytes of the new length.
                bb.clear();
                bb.putInt(bytes.length);
                bos.write(bb.array());
                count+=4;
                bos.write(bytes);
                count+=bytes.length;
            }
            bb.clear();
            bb.putInt(0);
            bos.write(bb.array());
            count+=4;
            bos.close(); bos=null;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            // The byte count is dropped, and a partly written file may remain.
            count=-1;
            if (bos!=null) {
                try { bos.close(); bos=null; } catch (Exception ee) { }
            }
        }
        return count;
    }

    public int read(String fileName, Build<T> factory) {
        int count=0;
        // clear entries
        list.clear();
        header.clear();
        // set defaults
        Charset cset=Charset.defaultCharset();
        ByteOrder order=ByteOrder.nativeOrder();
        if (DEBUG) {
            System.out.printf("native order = %s\n", order);
        }
        FileInputStream fis=null;
        BufferedInputStream bis=null;
        try {
            File f = new File(fileName);
            fis = new FileInputStream(f);
            bis = new BufferedInputStream(fis);
            // find encoding of "\n"
            int nl="\n".getBytes(cset)[0];
            int nr,l,nb=0;
            // Each header line must fit in these 32000 bytes; a longer one raises an exception and
            // read returns -1.
            byte[] bytes=new byte[32000];
            byte[] ba;
            String s;
            while (true) {  // read header lines up to the empty line
                if (bis.read(bytes, nb, 1) < 1) throw new Exception("unexpected end of file");
                ++count;
                if (bytes[nb]==nl) {
                    // A newline at position 0 is the empty line that ends the header.
                    if (nb==0) break;
                    s=new String(bytes,0,nb,cset);
                    if (DEBUG) {
                        System.out.printf("READ HDR: %s\n", s);
                    }
                    // "a=b" splits into two parts, but "a=" gives one part and "a=b=c" gives
                    // three, and both are rejected.
                    String[] ss=s.split("[=]");
                    if (ss.length!=2) {
                        throw new Exception("invalid header entry \""+s+"\"");
                    }
                    // add header entry
                    header.put(ss[0],ss[1]);
                    if (ss[0].equalsIgnoreCase("Encoding")) {
                        // Later header lines are decoded with this charset, while the newline byte
                        // found at the start stays unchanged.
                        cset=Charset.forName(ss[1]);
                    } else if (ss[0].equalsIgnoreCase("ByteOrder")) {
                        if (ss[1].equalsIgnoreCase("LITTLE_ENDIAN")) order=ByteOrder.LITTLE_ENDIAN;
                        else if (ss[1].equalsIgnoreCase("BIG_ENDIAN")) order=ByteOrder.BIG_ENDIAN;
                    }
                    nb=0;
                } else {
                    ++nb;
                }
            }
            // read data
            ba=new byte[4];
            ByteBuffer bb=ByteBuffer.wrap(ba);
            bb.order(order);
            if (DEBUG) {
                System.out.printf("using order = %s\n", order);
            }
            while (true) {
                bb.clear();
                nr=bis.read(ba);
                if (DEBUG) {
                    System.out.printf("A nr=%d\n", nr);
                }
                if (nr!=4) throw new Exception("can't read length field");
                count+=nr;
                // The bytes 00 00 00 05 give 5 in BIG_ENDIAN but 83886080 in LITTLE_ENDIAN.
                l=bb.getInt();
                if (DEBUG) {
                    System.out.printf("len=%d\n", l);
                }
                // A zero length ends the list only when available() reports nothing left.
                // Otherwise the factory builds a record from an empty array.
                if (l==0 && bis.available()==0) {
                    break;
                } else {
                    bytes=new byte[l];
                    // This single read must return all l bytes; a short read throws.
                    nr=bis.read(bytes);
                    if (DEBUG) {
                        System.out.printf("B nr=%d\n", nr);
                    }
                    if (nr!=l) throw new Exception("can't read record");
                    count+=nr;
                    T t=factory.build(bytes, order, cset);
                    list.add(t);
                }
            }
            bis.close(); bis=null;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            count=-1;
            if (bis!=null) {
                try { bis.close(); bis=null; } catch (Exception ee) { }
            }
        }
        // The count covers the header bytes, each 4-byte length and the record bytes, the same
        // total that write returns for the same file.
        return count;
    }
}
