/*
 * Turns a printer address into an open RFCOMM link and a Commands writer that converts text to one
 * byte per output character. The usual order is to construct with the address, call
 * connectPrinter, write through Commands inside onConnected, then call finish. Commands can send
 * bytes at once or collect them in its own buffer until bufferPrint is called. The socket and its
 * stream are shared by the connecting thread and finish(), and both take the lock on the printer
 * object.
 */
package com.draremex.other.printer.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * ESC/POS receipt printer reached over Bluetooth SPP (RFCOMM). connectPrinter() connects on a
 * worker thread and hands a {@link Commands} writer to the listener on that thread; a failure is
 * reported on the main thread. finish() releases the connection and may be called more than once.
 */
public class BluetoothPrinter {

    private static final String TAG = "PRINTER";
    /**
     * The standard Serial Port Profile service UUID, used for both the secure and the insecure
     * socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mAdapter;
    private final String mMac;
    /**
     * These are null before a connection and after finish(), and are written only while holding
     * the lock on this object.
     */
    private BluetoothSocket mSocket;
    private OutputStream mOutput;

    public interface PrinterConnectListener {
        void onConnected(Commands commands, InputStream socketInputStream);

        void onFailed(Exception e);
    }

    /**
     * @throws IllegalStateException    when the device has no Bluetooth
     * @throws IllegalArgumentException when mac is not a valid address such as "00:11:22:AA:BB:CC"
     */
    @SuppressWarnings("deprecation")
    public BluetoothPrinter(String mac) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) throw new IllegalStateException("Bluetooth is not available");
        // checkBluetoothAddress accepts only uppercase hex digits, so a lowercase address such as
        // "00:11:22:aa:bb:cc" is upper-cased before the check and before it is stored.
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase()))
            throw new IllegalArgumentException("Invalid printer address: " + mac);
        mMac = mac.toUpperCase();
    }

    public void connectPrinter(final PrinterConnectListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Commands commands;
                InputStream input;
                try {
                    if (!mAdapter.isEnabled()) throw new IOException("Bluetooth is turned off");
                    try {
                        // Without the needed permission this call can throw SecurityException, and
                        // connecting goes on anyway.
                        mAdapter.cancelDiscovery(); // discovery slows the connection down
                    } catch (SecurityException ignored) {
                    }
                    BluetoothDevice device = mAdapter.getRemoteDevice(mMac);
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    try {
                        // connect() blocks until the link is up or fails, which is why all of this
                        // runs off the main thread.
                        socket.connect();
                    } catch (IOException e) {
                        // Some cheap printers only accept an unauthenticated link.
                        close(socket);
                        socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                        socket.connect();
                    }
                    synchronized (BluetoothPrinter.this) {
                        // The fields are set under the same lock as finish(), so a concurrent
                        // finish() sees either no connection or both fields set.
                        mSocket = socket;
                        mOutput = socket.getOutputStream();
                    }
                    input = socket.getInputStream();
                    commands = new Commands(mOutput);
                } catch (final Exception e) {
                    // Releases anything already stored before the failure is reported. Calling it
                    // with nothing connected only leaves both fields null.
                    finish();
                    // The error is normalised so that onFailed always gets a message. For example,
                    // a NullPointerException with no message becomes "Printer connection failed:
                    // NullPointerException", and a SecurityException is wrapped with a permission
                    // message.
                    final Exception error = e.getMessage() == null
                            ? new IOException("Printer connection failed: " + e.getClass().getSimpleName(), e)
                            : (e instanceof SecurityException ? new IOException("No Bluetooth permission: " + e.getMessage(), e) : e);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed(error);
                        }
                    });
                    return;
                }
                // This runs on the worker thread, so the listener may do blocking writes here but
                // must switch threads for UI work.
                listener.onConnected(commands, input);
            }
        }, "BluetoothPrinter").start();
    }

    /** Flushes, waits briefly so the printer takes the tail, then closes the connection. */
    public synchronized void finish() {
        if (mOutput != null) {
            try {
                mOutput.flush();
                // The flush runs first, so an exception from it skips this pause, and the stream
                // is still closed below.
                Thread.sleep(300);
            } catch (Exception ignored) {
            }
            try {
                mOutput.close();
            } catch (IOException ignored) {
            }
            mOutput = null;
        }
        close(mSocket);
        mSocket = null;
    }

    private static void close(BluetoothSocket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Writes commands and text to the connected printer. Write errors are logged. */
    public static class Commands {
        private final OutputStream out;
        /**
         * Bytes collected by addPrintBuffer are kept here. bufferPrint sends them without emptying
         * the buffer, so only clearBuffer resets it.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        Commands(OutputStream out) {
            this.out = out;
        }

        /** Sends raw bytes at once. */
        public void printUnicode(byte... data) {
            write(data);
        }

        public void addPrintBuffer(byte[] data) {
            if (data != null) buffer.write(data, 0, data.length);
        }

        /**
         * Appends text: in CP866 (matches the Cyrillic code table) or, with translit, as ASCII
         * with Cyrillic letters written in Latin ("Привет" becomes "Privet").
         */
        public void addPrintBuffer(String text, boolean translit) {
            if (text == null) return;
            byte[] data = translit ? toAscii(text) : toCp866(text);
            buffer.write(data, 0, data.length);
        }

        public void bufferPrint() {
            write(buffer.toByteArray());
        }

        public void clearBuffer() {
            buffer.reset();
        }

        /** Sends n line feeds at once. */
        public void addNewLine(int n) {
            // Each line feed is written and flushed on its own. An n of zero or less sends
            // nothing.
            for (int i = 0; i < n; i++) write(new byte[]{0x0A});
        }

        private void write(byte[] data) {
            if (data == null || data.length == 0) return;
            try {
                // Any failure is only logged, so callers get no signal that the printer went away.
                out.write(data);
                out.flush();
            } catch (IOException e) {
                Log.e(TAG, "write failed: " + e.getMessage());
            }
        }

        static byte[] toCp866(String s) {
            // Each char becomes exactly one byte, so a character outside the handled ranges, or
            // each half of a surrogate pair, becomes '?'.
            byte[] r = new byte[s.length()];
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                int b;
                // For example, U+0412 falls in the first range and gives 0x80 + 2 = 0x82.
                if (c < 0x80) b = c;
                else if (c >= 0x410 && c <= 0x43F) b = 0x80 + (c - 0x410); // А..п
                else if (c >= 0x440 && c <= 0x44F) b = 0xE0 + (c - 0x440); // р..я
                else if (c == 'Ё') b = 0xF0;
                else if (c == 'ё') b = 0xF1;
                else if (c == 'Є') b = 0xF2;
                else if (c == 'є') b = 0xF3;
                else if (c == 'Ї') b = 0xF4;
                else if (c == 'ї') b = 0xF5;
                else if (c == 'Ў') b = 0xF6;
                else if (c == 'ў') b = 0xF7;
                else if (c == '°') b = 0xF8;
                else if (c == '№') b = 0xFC;
                else if (c == '\u00A0') b = 0xFF;
                else b = '?';
                r[i] = (byte) b;
            }
            return r;
        }

        /**
         * Each index in CYR selects the Latin string at the same index in LAT, so both must hold
         * 38 entries in the same order.
         */
        private static final String CYR = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяіїєґў";
        private static final String[] LAT = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m",
                "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya",
                "i", "yi", "ye", "g", "u"};

        static byte[] toAscii(String s) {
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c < 0x80) {
                    sb.append(c);
                    continue;
                }
                // Upper-case letters are looked up through their lower-case form. For example, 'Щ'
                // finds index 25, "shch", which becomes "Shch" below.
                int k = CYR.indexOf(Character.toLowerCase(c));
                if (k < 0) {
                    sb.append('?');
                } else if (Character.isUpperCase(c) && LAT[k].length() > 0) {
                    sb.append(Character.toUpperCase(LAT[k].charAt(0))).append(LAT[k].substring(1));
                } else {
                    sb.append(LAT[k]);
                }
            }
            byte[] r = new byte[sb.length()];
            // Every char in sb is below 0x80 at this point, so the cast keeps each one unchanged
            // as a single ASCII byte.
            for (int i = 0; i < r.length; i++) r[i] = (byte) sb.charAt(i);
            return r;
        }
    }
}
