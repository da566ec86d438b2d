/*
 * Decodes a whole byte stream into text lines. The charset comes from a UTF-8 byte-order mark or
 * else from UniversalDetector, with UTF-8 as the fallback. The data is buffered in memory once and
 * read again through a ByteArrayInputStream, and every reader opened on it is registered in a
 * CloseableScope that closes them in the finally block. The caller's stream is read to its end but
 * not closed.
 */
package torvitix.common;

import android.util.Log;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class TextReader {
    /**
     * Returns an empty list for a null or empty stream, and any lines read before an IOException.
     * For example, 2 bytes without a mark skip detection and are decoded as UTF-8.
     */
    public static List<String> readLines(InputStream stream) {
        List<String> lines = new ArrayList<>();
        CloseableScope scope = new CloseableScope();
        try {
            if (stream != null) {
                try {
                    byte[] data = CommonUtils.readAll(stream);

                    if (data != null && data.length > 0) {
                        ByteArrayInputStream input = scope.track(new ByteArrayInputStream(data));
                        String charsetName = null;

                        // Detects the UTF-8 BOM EF BB BF.
                        boolean hasBom = data.length >= 3 &&
                                ((data[0] & 0xFF) == 0xef &&
                                        (data[1] & 0xFF) == 0xbb &&
                                        (data[2] & 0xFF) == 0xbf);

                        // detect the charset only for data longer than 3 bytes without BOM
                        if (data.length > 3 && !hasBom) {
                            // The mark is set at position 0, before any byte is read, and
                            // ByteArrayInputStream ignores the read limit, so the reset below
                            // rewinds to the first byte for decoding.
                            input.mark(data.length + 8);
                            byte[] buffer = new byte[4096];
                            UniversalDetector detector = new UniversalDetector(null);
                            int len = -1;
                            // Feeds the detector 4096-byte chunks until it is confident or the
                            // data runs out.
                            while ((len = input.read(buffer)) > 0 && !detector.isDone()) {
                                detector.handleData(buffer, 0, len);
                            }
                            detector.dataEnd();
                            charsetName = detector.getDetectedCharset();
                            detector.reset();
                            input.reset();
                        } else {
                            // Skips the BOM; a short file without one is read whole.
                            if (hasBom) input.skip(3);
                            // with bom same as UTF-8
                        }
                        // Falls back to UTF-8 when no charset was detected or the runtime lacks it.
                        if (charsetName == null || charsetName.isEmpty() || !Charset.isSupported(charsetName))
                            charsetName = "UTF-8";
                        InputStreamReader ir = scope.track(new InputStreamReader(input, charsetName));
                        BufferedReader br = scope.track(new BufferedReader(ir));
                        String line;
                        while ((line = br.readLine()) != null) {
                            lines.add(line);
                        }
                        // The scope closes these again in finally; a second close has no effect.
                        br.close();
                        ir.close();
                    }
                } catch (IOException e) {
                    Log.d("SrtReader", e.getMessage());
                }
            }
        } finally {
            CommonUtils.closeQuietly(scope);
        }
        return lines;
    }
}
