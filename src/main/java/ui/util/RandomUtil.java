/*
 * Static helpers shared by the UI: resource loading (images, UTF-8 text lines and binary records
 * typed out as text), text wrapping and drawing in one shared small system font, integer
 * trigonometry from a sine table, easing steps, and small drawing helpers. loadLines feeds
 * loadRecords and Animation.load. wrapText feeds getLineCount and drawWrappedText, so measuring
 * and drawing break text the same way.
 */
package ui.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: images, text, drawing, numbers and timing.
 */
public final class RandomUtil {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    /**
     * Wrapped lines are drawn lineHeight pixels apart, the font height plus 4.
     */
    public static int lineHeight = fontHeight + 4;
    private static Random rand = new Random();
    // sin of 0..90 degrees, scaled by 1024
    private static final short[] SIN = new short[91];

    static {
        for (int i = 0; i <= 90; i++) {
            // Adding 0.5 rounds to the nearest value: index 30 holds 512 and index 90 holds 1024.
            SIN[i] = (short) (Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    private RandomUtil() {
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a UTF-8 text resource as lines; null when it is missing.
     */
    public static String[] loadLines(String path) {
        InputStream in = RandomUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            byte[] buf = new byte[1024];
            byte[] data = new byte[0];
            int n;
            // Each chunk is appended by copying into a new, larger array; the loop stops when read
            // returns 0 or -1.
            while ((n = in.read(buf)) > 0) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(buf, 0, grown, data.length, n);
                data = grown;
            }
            String text = new String(data, "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == '\n') {
                    // trim removes the '\r' of CRLF endings, and blank lines are dropped, so
                    // indexes count only non-empty lines.
                    String line = text.substring(start, i).trim();
                    if (line.length() > 0) {
                        lines.addElement(line);
                    }
                    start = i + 1;
                }
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (Exception e) {
            // A read or decoding failure also gives null, the same as a missing resource.
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Breaks text into lines no wider than width; '\n' starts a new line.
     */
    public static String[] wrapText(String text, Font f, int width) {
        Vector lines = new Vector();
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = ++i;
            } else if (f.substringWidth(text, start, i - start + 1) > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
            } else {
                i++;
            }
        }
        // An empty text still gives one empty line; a trailing '\n' adds none.
        if (start < text.length() || lines.size() == 0) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static int getLineCount(String text, int width) {
        return text == null ? 0 : wrapText(text, font, width).length;
    }

    public static void drawWrappedText(Graphics g, String text, int width, int x, int y, int rgb) {
        String[] lines = wrapText(text, font, width);
        g.setColor(rgb);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * lineHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void sleepMillis(long ms) {
        sleep(ms);
    }

    /**
     * A random number from 0 to n - 1.
     */
    public static int random(int n) {
        // >>> 1 makes the number non-negative before %, so the result stays in 0..n-1; n of 0
        // throws ArithmeticException.
        return (rand.nextInt() >>> 1) % n;
    }

    /**
     * A byte read from data, as the unsigned value 0..255.
     */
    public static int toUnsigned(int value) {
        return value & 0xFF;
    }

    public static short toShort(byte value) {
        // Byte -1 becomes 255.
        return (short) (value & 0xFF);
    }

    /**
     * One step of at most speed from value toward target.
     */
    public static int moveToward(int value, int target, int speed) {
        // Never passes target: value 10, target 13, speed 5 gives 13.
        if (value < target) {
            return Math.min(value + speed, target);
        }
        return Math.max(value - speed, target);
    }

    /**
     * max comes before min in the parameter list.
     */
    public static int clampAdd(int value, int delta, int max, int min) {
        return Math.max(min, Math.min(max, value + delta));
    }

    /**
     * Half the way from value to target each frame, at least one pixel.
     */
    public static int clampScroll(int value, int target) {
        // From 0 toward 10 the values go 0, 5, 7, 8, 9, then 10 once the halved step rounds to 0.
        int step = (target - value) / 2;
        if (step == 0) {
            return target;
        }
        return value + step;
    }

    public static void closeQuietly(Object stream) {
        try {
            if (stream instanceof InputStream) {
                ((InputStream) stream).close();
            } else if (stream instanceof OutputStream) {
                ((OutputStream) stream).close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when the rectangle outer {x, y, w, h} covers the rectangle inner.
     */
    public static boolean containsAll(int[] inner, int[] outer) {
        // Edges that touch count as covered.
        return outer[0] <= inner[0] && outer[1] <= inner[1]
                && outer[0] + outer[2] >= inner[0] + inner[2]
                && outer[1] + outer[3] >= inner[1] + inner[3];
    }

    public static int[] saveClip(Graphics g) {
        return new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
    }

    public static void restoreClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static String decodeString(String text) {
        return text;
    }

    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform,
            int x, int y, int anchor) {
        // A null image draws nothing.
        if (image != null) {
            g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    /**
     * Draws value with a strip of ten digit glyphs, left to right from x.
     */
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y) {
        // Math.abs drops the sign. Each glyph is a tenth of the strip's width: with a 100 px
        // strip, "7" is taken from x 70, 10 px wide.
        String text = String.valueOf(Math.abs(value));
        int w = digits.getWidth() / 10;
        for (int i = 0; i < text.length(); i++) {
            g.drawRegion(digits, (text.charAt(i) - '0') * w, 0, w, digits.getHeight(), 0, x + i * w, y,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void drawFrame(Graphics g, Image skin, int x, int y, int w, int h) {
        g.setColor(0x756042);
        // w - 1 and h - 1 keep the outline inside the w×h box.
        g.drawRect(x, y, w - 1, h - 1);
        if (skin != null) {
            g.drawImage(skin, x, y, Graphics.LEFT | Graphics.TOP);
            // The skin image is drawn at each corner, with anchors that keep it inside the box.
            g.drawImage(skin, x + w, y, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(skin, x, y + h, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(skin, x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public static void drawScrollBar(Graphics g, int total, int top, int visible, int x, int y, int h) {
        g.setColor(0x5A462B);
        g.fillRect(x, y, 6, h);
        g.setColor(0xB6AB97);
        // The thumb starts at h * top / total and is h * visible / total long, at least 4 px;
        // total must not be 0. With h 100, total 50, top 10, visible 5, it sits 20 px down and is
        // 10 px long.
        g.fillRect(x + 1, y + h * top / total, 4, Math.max(4, h * visible / total));
    }

    /**
     * cos of deg degrees, scaled by 1024.
     */
    public static int cos(int deg) {
        return sin(deg + 90);
    }

    public static int sin(int deg) {
        // Brings any angle into 0..359 first: -30 becomes 330, giving -SIN[30], which is -512.
        deg = ((deg % 360) + 360) % 360;
        if (deg <= 90) {
            return SIN[deg];
        } else if (deg <= 180) {
            return SIN[180 - deg];
        } else if (deg <= 270) {
            return -SIN[deg - 180];
        }
        return -SIN[360 - deg];
    }

    /**
     * One step of a wheel angle toward its target.
     */
    public static int stepAngle(int angle, int target) {
        // Closes a third of the gap per call and snaps to target once the gap is under 3; there is
        // no wrap-around at 360, so 350 toward 10 turns the long way.
        int step = (target - angle) / 3;
        if (step == 0) {
            return target;
        }
        return angle + step;
    }

    /**
     * Reads a text of records, one a line, each a list of typed values written with
     * DataOutputStream: b12 a byte, s12 a short, i12 an int, "text" a UTF string. Lines that start
     * with # are comments. Each record comes back as a stream over its bytes.
     */
    public static Vector loadRecords(String path) {
        String[] lines = loadLines(path);
        if (lines == null) {
            return null;
        }
        Vector records = new Vector();
        for (int i = 0; i < lines.length; i++) {
            // Lines starting with '#' are skipped and give no record.
            if (!lines[i].startsWith("#")) {
                records.addElement(new DataInputStream(new ByteArrayInputStream(encode(lines[i]))));
            }
        }
        return records;
    }

    public static byte[] encode(String line) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            int i = 0;
            while (i < line.length()) {
                char c = line.charAt(i);
                if (c == '"') {
                    // Quoted text has no escapes; a missing closing quote makes end -1, substring
                    // throws, and the catch below returns the bytes written so far.
                    int end = line.indexOf('"', i + 1);
                    out.writeUTF(line.substring(i + 1, end));
                    i = end + 1;
                } else if (c == ' ') {
                    i++;
                } else {
                    int end = line.indexOf(' ', i);
                    if (end < 0) {
                        end = line.length();
                    }
                    // The first character is the type letter and the rest of the token is the
                    // number: "b12 s-3" writes the byte 0x0C, then the short as 0xFF 0xFD. Any
                    // letter other than b or s writes an int.
                    int value = Integer.parseInt(line.substring(i + 1, end));
                    if (c == 'b') {
                        out.writeByte(value);
                    } else if (c == 's') {
                        out.writeShort(value);
                    } else {
                        out.writeInt(value);
                    }
                    i = end;
                }
            }
        } catch (Exception e) {
            // After a failure, the bytes written before it are still returned.
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }
}
