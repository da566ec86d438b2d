/*
 * Static helpers used across the app: quiet sleeping and closing, locale lookup, MD5 hashing to
 * upper-case hex, timestamp reformatting, random strings, whole-file and size-bounded stream
 * reads, file writing and lenient integer parsing. Most helpers swallow their exceptions and
 * signal failure through the return value instead: null, an empty array, false or a default.
 * getLocale caches its answer, and toMd5Hex and the shared dateFormat both rely on it.
 */
package torvitix.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import torvitix.srtreader.AppGlobals;

public class CommonUtils {
    public static Random random = new Random();
    static String ALPHANUMERIC = "0123456789abcdefghijklmnopqrstuvwxyz"; //a-z0-9
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Cached by getLocale on first use; null until then.
     */
    private static Locale defaultLocale = null;

    /**
     * An interruption ends the wait early and is otherwise ignored.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns true when there is nothing to close or close succeeded, and false only when close
     * threw.
     */
    public static boolean closeQuietly(Closeable closer) {
        if (closer != null) {
            try {
                closer.close();
                return true;
            } catch (Exception e) {
            }
            return false;
        }
        return true;
    }

    /**
     * The view type is inferred from the assignment target, so a mismatched target fails with
     * ClassCastException in the caller.
     */
    public static <T extends View> T findViewIn(Activity parent, int id) {
        return parent.findViewById(id);
    }

    public static <T extends View> T findViewInView(View parent, int id) {
        return parent.findViewById(id);
    }

    /**
     * Caches the first non-null candidate: the platform default, then en_US, Locale.ROOT, and
     * finally the first available locale. Once a locale is cached, later changes to the default
     * locale are not picked up.
     */
    public static Locale getLocale() {
        if (defaultLocale == null)
            defaultLocale = Locale.getDefault();
        if (defaultLocale == null)
            defaultLocale = new Locale("en", "US");
        if (defaultLocale == null)
            defaultLocale = Locale.ROOT;
        if (defaultLocale == null) {
            Locale[] locs = Locale.getAvailableLocales();
            if (locs.length > 0)
                defaultLocale = locs[0];
        }
        return defaultLocale;
    }

    /**
     * Returns the 16-byte digest, or an empty array if the runtime has no MD5 implementation.
     */
    public static byte[] md5(byte[] input) {
        byte[] md = new byte[0];
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(input);
            md = algorithm.digest();
        } catch (NoSuchAlgorithmException ignored) {
        }
        return md;
    }

    public static String toMd5Hex(byte[] input) {
        byte[] md = md5(input);

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < md.length; i++) {
            // A byte whose high nibble is zero gives a one-digit hex string, so a zero is
            // prepended: 0x0a becomes 0a and 0xab stays ab. After upper-casing, these become 0A
            // and AB.
            if ((md[i] & 0xf0) <= 0) // toHexString for each byte
                hexString.append("0").append(Integer.toHexString(0xFF & md[i]));
            else
                hexString.append(Integer.toHexString(0xFF & md[i]));
        }
        return hexString.toString().toUpperCase(getLocale());
    }

    /**
     * Shared parser for stored timestamps with 24-hour time; formatDateTime reads through it.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", CommonUtils.getLocale());

    /**
     * Parses the stored pattern and renders it again with the device's own date and time formats,
     * taken from AppGlobals.mainActivity. Text that fails to parse is returned unchanged.
     */
    public static String formatDateTime(String dateTime) {
        try {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(AppGlobals.mainActivity);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(AppGlobals.mainActivity);
            Date date = CommonUtils.dateFormat.parse(dateTime);
            return String.format("%s %s", dateFormat.format(date), timeFormat.format(date));
        } catch (ParseException e) {
        }
        return dateTime;
    }

    /**
     * Builds len characters drawn from ALPHANUMERIC with the shared random; a len of zero or less
     * gives an empty string.
     */
    public static String randomString(int len) {
        final StringBuilder sb = new StringBuilder();
        final int ci = ALPHANUMERIC.length() - 1;
        for (int i = 0; i < len; i++) {
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ci)));
        }
        return sb.toString();
    }

    /**
     * Returns the whole file in one array, or null when the file is missing, empty or cannot be
     * read.
     */
    public static byte[] readFileBytes(String filename) {
        byte[] content = null;
        FileInputStream fin = null;
        try {
            File f = new File(filename);
            if (f.exists() && f.length() > 0) {
                content = new byte[(int) f.length()];
                fin = new FileInputStream(f);
                fin.read(content);
                fin.close();
                // already closed, nothing left for finally
                fin = null;
            }
        } catch (Exception e) {
        } finally {
            if (null != fin) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }
        }
        return content;
    }

    /**
     * Drains the stream to its end without closing it. A ByteArrayInputStream reports its
     * remaining length exactly through available, so it is read in one call; other streams are
     * copied in 1024-byte chunks through a ByteArrayOutputStream.
     */
    public static byte[] readAll(InputStream stream) {
        int nRead;
        byte[] buf = new byte[0];
        if (stream instanceof ByteArrayInputStream) {
            try {
                int size = stream.available();
                buf = new byte[size];
                stream.read(buf, 0, size);
            } catch (IOException ignored) {
            }
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[1024];
            try {
                while ((nRead = stream.read(buf, 0, buf.length)) != -1) {
                    bos.write(buf, 0, nRead);
                }
                bos.close();
                buf = bos.toByteArray();
            } catch (IOException ignored) {
            }
        }
        return buf;
    }

    /**
     * Returns the remaining content only when it is strictly shorter than size, and an empty array
     * otherwise; reading stops at the first chunk that reaches the limit, so a large source is
     * never read in full. With size 100, a 60-byte stream gives its 60 bytes, while a 100-byte or
     * 5000-byte stream gives an empty array.
     */
    public static byte[] readUpTo(InputStream stream, int size) {
        int nRead;
        byte[] buf = new byte[0];
        if (stream instanceof ByteArrayInputStream) {
            try {
                int size0 = stream.available();
                // As in the chunked branch below, a length equal to size counts as too large.
                if (size0 < size) {
                    buf = new byte[size0];
                    stream.read(buf, 0, size0);
                }
            } catch (IOException ignored) {
            }
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[1024];
            int totalRead = 0;
            try {
                while ((nRead = stream.read(buf, 0, buf.length)) != -1) {
                    bos.write(buf, 0, nRead);
                    totalRead += nRead;
                    if (totalRead >= size)
                        break;
                }
                // A total below size means the loop reached end of stream before the limit.
                if (totalRead < size) {
                    bos.close();
                    buf = bos.toByteArray();
                } else {
                    buf = new byte[0];
                }
            } catch (IOException ignored) {
            }
        }
        return buf;
    }

    /**
     * Opens the URI through the content resolver and applies readUpTo's size rule. The result is
     * null when the URI cannot be opened or reading throws, and empty when the content is not
     * smaller than size.
     */
    public static byte[] readUri(Context context, Uri uri, int size) {
        byte[] result = null;
        ContentResolver cr = context.getContentResolver();
        InputStream stream = null;
        try {
            stream = cr.openInputStream(uri);
            if (stream != null) {
                result = CommonUtils.readUpTo(stream, size);
                stream.close();
                // already closed, nothing left for finally
                stream = null;
            }
        } catch (Exception ignored) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Creates or overwrites fileName; returns false if opening, writing or closing threw, and true
     * otherwise.
     */
    public static boolean writeFile(byte[] content, String fileName) {
        boolean res = true;
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(fileName);
            fo.write(content);
            fo.flush();//!!! flush before close
            fo.close();
            // already closed, nothing left for finally
            fo = null;
        } catch (Exception e) {
            res = false;
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException ignored) {
                }
            }
        }
        return res;
    }

    /**
     * Copies the rest of the stream into a new or truncated file in 4096-byte chunks, and leaves
     * the input open for the caller; IO errors propagate.
     */
    public static void copyToFile(InputStream stream, String file) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        FileOutputStream fos = new FileOutputStream(file);
        while ((len = stream.read(buffer, 0, buffer.length)) != -1) {
            fos.write(buffer, 0, len);
        }
        fos.close();
    }

    /**
     * Falls back to defaultValue for null, blank or malformed text, for example "12a"; "42" gives
     * 42.
     */
    public static int parseIntOr(String text, int defaultValue) {
        int value = defaultValue;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
        }
        return value;
    }
}
