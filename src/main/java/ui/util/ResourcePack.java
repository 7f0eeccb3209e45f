/*
 * Reads a classpath file of named byte blobs into a name-keyed table when the pack is opened, and
 * turns an entry into an image when asked for it by name. A missing resource gives an empty pack.
 * A read error keeps the entries read before it and still returns the pack.
 */
package ui.util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A pack of named files: an int count, then per file its UTF name, an int length and the bytes.
 */
public final class ResourcePack {

    private Hashtable files = new Hashtable();

    public static ResourcePack open(String path) {
        ResourcePack pack = new ResourcePack();
        InputStream in = ResourcePack.class.getResourceAsStream(path);
        if (in == null) {
            return pack;
        }
        DataInputStream data = new DataInputStream(in);
        try {
            int count = data.readInt();
            for (int i = 0; i < count; i++) {
                String name = data.readUTF();
                // The length prefix sizes the buffer, and readFully throws on a short stream,
                // which lands in the catch below.
                byte[] bytes = new byte[data.readInt()];
                data.readFully(bytes);
                pack.files.put(name, bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RandomUtil.closeQuietly(data);
        return pack;
    }

    public Image loadImage(String name) {
        byte[] bytes = (byte[]) files.get(name);
        if (bytes == null) {
            return null;
        }
        return Image.createImage(bytes, 0, bytes.length);
    }
}
