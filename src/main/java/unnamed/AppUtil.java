/*
 * Runs blocking LCDUI dialogs, loads resource files unmasked with a repeating key and parses them
 * into parameters, and sends HTTP GET or POST requests. It also has string helpers for splitting,
 * zero padding and URL encoding. The dialog methods share the static display and dialogDone: each
 * puts up a form, polls until the display shows it, then either polls dialogDone or runs a given
 * task, and finally restores the screen that was current before. loadDecoded stores the number of
 * bytes it read in dataLength, and the parsers read that value right after to size the text they
 * split into lines. fetchString decodes the bytes from fetchBytes with a charset chosen by a
 * numeric code.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Shared helpers for blocking dialogs, masked resource loading and HTTP requests.
 */
public final class AppUtil {

    // --- Application-wide static state ---
    public static boolean dialogDone;
    /**
     * Index picked in the choice dialog. It is seeded to 0 before the wait, and nothing in this
     * class changes it afterwards.
     */
    public static int choiceResult;
    public static ChoiceGroup choiceGroup;
    public static ChoiceGroup secondChoiceGroup;
    /**
     * Display that showAndWait drives; each dialog method replaces it with the one passed in
     * before using it.
     */
    public static Display display;

    /**
     * Number of bytes the last loadDecoded call read from its data resource; the parsers build
     * their text from only this many bytes.
     */
    private static int dataLength;

    /**
     * The initial selection index of choice dialogs. This class never changes it, so choice
     * dialogs always start at index 0.
     */
    private static int selection = 0;

    // ========================================================================
    // Application utilities
    // ========================================================================

    public static void showForm(String title, String text,
                                String buttonLabel,
                                Runnable runnable, Display disp, CommandListener listener) {
        // The calling thread blocks in sleep loops until the dialog ends, and the screen current
        // on entry is captured first so it can be put back at the end.
        AppUtil.display = disp;
        Displayable previous = AppUtil.display.getCurrent();
        sleep(200L);

        Form form = new Form(title);
        form.append(text);

        // With no runnable, the form gets an OK-type command (type 4) handled by the given
        // listener, and the wait ends only when dialogDone turns true; nothing in this class sets
        // it to true.
        if (runnable == null) {
            form.addCommand(new Command(buttonLabel, 4, 1));
            form.setCommandListener(listener);

            // This is reset before the form is shown so that a true value left over from an earlier
            // dialog cannot end the wait at once, and a press on the shown form is not lost.
            dialogDone = false;
            showAndWait(form);
            while (!dialogDone) {
                sleep(200L);
            }
        } else {
            // With a runnable, the form is only shown while the task runs on this thread; no
            // command is added and the listener is not attached.
            showAndWait(form);
            runnable.run();
        }

        // Restores the screen that was current on entry, blocking until it is displayed again.
        showAndWait(previous);
    }

    public static void showChoiceForm(String title, String label,
                                      String choice1, String choice2,
                                      Runnable runnable, Display disp, CommandListener listener) {
        AppUtil.display = disp;
        Displayable previous = AppUtil.display.getCurrent();
        sleep(200L);

        Form form = new Form(title);
        // Type 1 makes an exclusive choice group, so exactly one entry is selected at a time.
        choiceGroup = new ChoiceGroup(label, 1);
        // choice2 is appended first, so it sits at index 0 and is the entry the seeded result of 0
        // refers to; choice1 sits at index 1.
        choiceGroup.append(choice2, null);
        choiceGroup.append(choice1, null);
        form.append(choiceGroup);

        if (runnable == null) {
            form.addCommand(new Command("\u78ba\u8a8d", 4, 1));
            form.setCommandListener(listener);
            // The listener is cast to ItemStateListener, so it must implement both interfaces or
            // this throws ClassCastException.
            form.setItemStateListener((ItemStateListener) listener);

            dialogDone = false;
            // Seeds the result with the initial index, which is always 0.
            choiceResult = getSelection();
            showAndWait(form);
            while (!dialogDone) {
                sleep(200L);
            }
        } else {
            showAndWait(form);
            runnable.run();
        }

        showAndWait(previous);
    }

    public static int getChoiceResult() {
        return choiceResult;
    }

    public static int getSelection() {
        return selection;
    }

    /**
     * Asks the display to show d, then polls every 100 ms until getCurrent returns that exact
     * object, since setCurrent may take effect later; it returns only once d is current.
     */
    private static void showAndWait(Displayable d) {
        display.setCurrent(d);
        while (display.getCurrent() != d) {
            sleep(100L);
        }
    }

    /**
     * Interruption is swallowed, so an interrupted thread just resumes early instead of stopping.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Splits on every delim and keeps empty fields: "a,,b" gives {"a", "", "b"} and "a," gives
     * {"a", ""}. A null or empty str yields null, not an empty array.
     */
    public static final String[] split(String str, char delim) {
        if (str == null || str.length() == 0) {
            return null;
        }
        Vector result = new Vector();
        int start = 0;
        // start becomes -1 once the piece after the last delimiter is added, which ends the loop.
        while (start != -1) {
            int next = str.indexOf(delim, start);
            if (next == -1) {
                result.addElement(str.substring(start));
                start = -1;
            } else {
                result.addElement(str.substring(start, next));
                start = next + 1;
            }
        }
        String[] arr = new String[result.size()];
        for (int i = 0; i < result.size(); i++) {
            arr[i] = (String) result.elementAt(i);
        }
        return arr;
    }

    /**
     * Left-pads the decimal form of value with zeros up to width: padLeft(7, 3) gives "007". A
     * value already as long as width, like padLeft(1234, 2), comes back unchanged.
     */
    public static String padLeft(int value, int width) {
        String s = new StringBuffer().append("").append(value).toString();
        if (s.length() < width) {
            int pad = width - s.length();
            String prefix = "";
            for (int i = 0; i < pad; i++) {
                prefix = new StringBuffer().append(prefix).append("0").toString();
            }
            s = new StringBuffer().append(prefix).append(s).toString();
        }
        return s;
    }

    /**
     * Subtracts the key from data with the key cycled, so byte k becomes data[k] - key[k %
     * key.length], wrapping within byte range. With data {10, 20, 30} and key {1, 2} the result is
     * {9, 18, 29}. The nested loop covers whole key passes and the second loop covers the last
     * data.length % key.length bytes. The work is done on a copy, so data is left as it was. A
     * null argument throws IllegalArgumentException.
     */
    private static byte[] unmask(byte[] key, byte[] data) {
        if (key != null && data != null) {
            int idx = 0;
            byte[] result = new byte[data.length];
            System.arraycopy(data, 0, result, 0, data.length);
            for (int i = 0; i < data.length / key.length; i++) {
                for (int j = 0; j < key.length; j++) {
                    result[idx++] -= key[j];
                }
            }
            for (int i = 0; i < data.length % key.length; i++) {
                result[idx++] -= key[i];
            }
            return result;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reads a whole resource sized by available(), then tries to read the key resource and unmask
     * the data with it. If anything in the key step throws, the error is printed and the raw bytes
     * are returned undecoded. The count of bytes actually read is saved through setDataLength
     * after both steps, so callers read getDataLength right after this call.
     */
    private static byte[] loadDecoded(String dataFile, String keyFile) {
        DataInputStream dataStream = null;
        DataInputStream keyStream = null;
        byte[] raw = null;
        byte[] decoded = null;
        boolean useDecoded = true;
        try {
            dataStream = RecordStorage.openResource(dataFile);
            raw = new byte[dataStream.available()];
            int read = dataStream.read(raw);
            decoded = new byte[read];
            try {
                keyStream = RecordStorage.openResource(keyFile);
                byte[] key = new byte[keyStream.available()];
                keyStream.read(key);
                decoded = unmask(key, raw);
            } catch (Exception e) {
                useDecoded = false;
                System.out.println(new StringBuffer().append("Get key error: keyname=")
                        .append(keyFile)
                        .append("Exception=")
                        .append(e.toString())
                        .toString());
            }
            setDataLength(read);
        } catch (Throwable ignored) {
        } finally {
            if (dataStream != null) {
                try {
                    dataStream.close();
                    keyStream.close();
                } catch (Exception e) {
                }
            }
        }
        return useDecoded ? decoded : raw;
    }

    private static int getDataLength() {
        return dataLength;
    }

    private static void setDataLength(int length) {
        dataLength = length;
    }

    /**
     * Returns count values from the decoded fi resource, one per line, taking the text after the
     * first '=' and dropping the line's last character, so the line a=xyz followed by a carriage
     * return gives xyz. If there are fewer lines than count or a line fails to parse, the error is
     * printed and the rest of the array stays null.
     */
    public static String[] loadFiParams(int count) {
        String[] params = new String[count];
        byte[] data = loadDecoded("fi", "key");
        String[] lines = split(new String(data, 0, getDataLength()), '\n');
        try {
            for (int i = 0; i < count; i++) {
                params[i] = lines[i].substring(lines[i].indexOf("=") + 1, lines[i].length() - 1);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("parameters Fi Error Exception=")
                    .append(e.toString())
                    .toString());
        }
        return params;
    }

    /**
     * Rebuilds SmsSendForm.pendingMessages from the decoded sns resource. Lines before the first
     * line containing gitem get the key "rate-" plus the text from the second character up to '=',
     * so r5=abc maps rate-5 to abc. From that line on, keys are "gameitem" plus the text from
     * index 5 up to '=', so gitem3=xyz maps gameitem3 to xyz. Values are trimmed.
     */
    public static void loadGameItems() {
        SmsSendForm.pendingMessages = new Hashtable();
        // Any parse error is swallowed, leaving the entries added before it in the new table.
        try {
            byte[] data = loadDecoded("sns", "key");
            String[] lines = split(new String(data, 0, getDataLength()), '\n');
            // Stays 0 when no line contains gitem, so then every line goes through the gameitem
            // loop.
            int splitIndex = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].indexOf("gitem") != -1) {
                    splitIndex = i;
                    break;
                }
            }
            for (int i = 0; i < splitIndex; i++) {
                SmsSendForm.pendingMessages.put(
                        new StringBuffer().append("rate-")
                                .append(lines[i].substring(1, lines[i].indexOf("=")))
                                .toString(),
                        new String(lines[i].substring(lines[i].indexOf("=") + 1, lines[i].length()).trim()));
            }
            for (int i = splitIndex; i < lines.length; i++) {
                SmsSendForm.pendingMessages.put(
                        new StringBuffer().append("gameitem")
                                .append(lines[i].substring(5, lines[i].indexOf("=")))
                                .toString(),
                        new String(lines[i].substring(lines[i].indexOf("=") + 1, lines[i].length()).trim()));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends a request and returns at most 2048 bytes of the response body, or null on any
     * exception or on a status other than 200 or 302. Method 0 is a GET on the full url. Any other
     * method POSTs to the part before '?' with the query string after it as the body, so a POST
     * url without '?' throws inside the try and yields null. encoding is only passed on to
     * redirected calls.
     */
    private static byte[] fetchBytes(String url, int method, int encoding) {
        HttpConnection conn = null;
        OutputStream outStream = null;
        DataInputStream inStream = null;
        try {
            if (method == 0) {
                conn = (HttpConnection) Connector.open(url);
                conn.setRequestMethod("GET");
            } else {
                conn = (HttpConnection) Connector.open(url.substring(0, url.indexOf("?")));
                conn.setRequestMethod("POST");
                outStream = ((OutputConnection) conn).openOutputStream();
                byte[] postData = url.substring(url.indexOf("?") + 1).getBytes();
                for (int i = 0; i < postData.length; i++) {
                    System.out.println(new StringBuffer().append("AAtemp[").append(i).append("]=").append(postData[i]).toString());
                }
                outStream.write(url.substring(url.indexOf("?") + 1).getBytes());
                outStream.flush();
            }
            int responseCode = conn.getResponseCode();
            if (responseCode != 200 && responseCode != 302) {
                throw new IOException(new StringBuffer().append("HTTP response code: ").append(responseCode).toString());
            }
            byte[] result;
            // A 302 is followed by calling this method again on the Location header with the same
            // method, so each redirect opens a new connection while finally closes the current
            // one.
            if (responseCode == 302) {
                String redirectUrl = conn.getHeaderField("location");
                result = fetchBytes(redirectUrl, method, encoding);
            } else {
                inStream = ((InputConnection) conn).openDataInputStream();
                byte[] buf = new byte[2048];
                int total = 0;
                int count = 0;
                // Reads one byte at a time until end of stream or the buffer is full
                while ((count = inStream.read(buf, total, 1)) > 0 && ((total += count) != buf.length)) {
                }
                int length = total;
                result = new byte[length];
                System.arraycopy(buf, 0, result, 0, length);
            }
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            if (inStream != null) {
                try { inStream.close(); } catch (Exception ignored) {}
            }
            if (outStream != null) {
                try { outStream.close(); } catch (Exception ignored) {}
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Fetches the body and decodes it by code: 0 the platform default, 1 UTF-8, 2 BIG5, 3
     * ISO8859_1, and any other value the microedition.encoding property. It returns null when the
     * fetch fails or the body is empty, and the string "-1" when decoding throws, such as for a
     * charset the device lacks.
     */
    public static String fetchString(String url, int method, int encoding) {
        byte[] data = fetchBytes(url, method, encoding);
        if (data == null || data.length == 0) {
            return null;
        }
        int length = data.length;
        String result = null;
        try {
            switch (encoding) {
                case 0:
                    result = new String(data, 0, length);
                    break;
                case 1:
                    result = new String(data, 0, length, "UTF-8");
                    break;
                case 2:
                    result = new String(data, 0, length, "BIG5");
                    break;
                case 3:
                    result = new String(data, 0, length, "ISO8859_1");
                    break;
                default:
                    result = new String(data, 0, length,
                            System.getProperty("microedition.encoding"));
            }
        } catch (Exception e) {
            return "-1";
        }
        return result;
    }

    /**
     * Keeps letters, digits, '-', '_', '.' and '*' and turns spaces into '+'. Every other
     * character is percent-encoded byte by byte in the given charset with uppercase hex, so '/'
     * becomes %2F and, in UTF-8, é becomes %C3%A9. For an unsupported charset, getBytes throws
     * UnsupportedEncodingException, an IOException, and the platform default is used instead.
     */
    public static String urlEncode(String text, String encoding) {
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isUnreserved(c)) {
                if (c == ' ') {
                    c = '+';
                }
                result.append((char) c);
            } else {
                byte[] bytes;
                try {
                    bytes = new String(text.substring(i, i + 1)).getBytes(encoding);
                } catch (IOException e) {
                    bytes = new String(text.substring(i, i + 1)).getBytes();
                }
                for (int j = 0; j < bytes.length; j++) {
                    result.append('%');
                    // The mask after the shift keeps negative bytes correct: byte 0xC3 gives high
                    // 12, written as 'C' (65 + 12 - 10), and low 3, written as '3'.
                    int high = (bytes[j] >> 4) & 0xF;
                    result.append((char) ((high < 10) ? (48 + high) : (65 + high - 10)));
                    int low = bytes[j] & 0xF;
                    result.append((char) ((low < 10) ? (48 + low) : (65 + low - 10)));
                }
            }
        }
        return result.toString();
    }

    /**
     * Code points 97-122 and 65-90 are letters, 48-57 are digits, and 32, 45, 95, 46 and 42 are
     * space, '-', '_', '.' and '*'.
     */
    private static boolean isUnreserved(int c) {
        return (c >= 97 && c <= 122) || (c >= 65 && c <= 90)
                || (c >= 48 && c <= 57) || c == 32 || c == 45
                || c == 95 || c == 46 || c == 42;
    }

    public static DataOutputStream openOutputStream2(int recordId, byte[] data,
                                                     int length, String storeName) throws IOException {
        return RecordOutputStream.create(recordId, data, length, storeName);
    }
}
