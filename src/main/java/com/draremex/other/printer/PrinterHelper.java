/*
 * Prints an order slip on a Bluetooth printer from a text template whose lines hold value
 * placeholders and four-character formatting markers. The constructor reads the printer settings
 * from the default shared preferences and creates the printer only when printing is enabled.
 * getPrintOrder then connects to the printer. In the connect callback it fills order values into
 * each line, splits the line at markers into text and command bytes, and prints it line by line.
 * Both the success and the failure callbacks end by calling finish on the printer.
 */
package com.draremex.other.printer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.draremex.other.printer.device.BluetoothPrinter;
import com.draremex.other.printer.device.PrinterCommands;

import java.io.InputStream;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class PrinterHelper extends ContextWrapper {

    /**
     * Stays null when printing is disabled or the printer could not be created, and getPrintOrder
     * returns at once in that case.
     */
    private BluetoothPrinter mPrinter = null;
    private PrinterParameter mParameter;

    public PrinterHelper(Context base) {
        super(base);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mParameter = new PrinterParameter(sharedPreferences);
        if (mParameter.isAvailable) {
            try {
                mPrinter = new BluetoothPrinter(mParameter.mac);
            } catch (Exception ex) {
                // A failed creation leaves mPrinter null, so getPrintOrder returns before any code
                // that reads mParameter.
                mParameter = null;
            }
        }
    }


    /**
     * Replaces %id_order%, %address%, %distance%, %wait%, %bonus% and %price% in each template
     * line, with second formatted by getFormatTime; nothing is printed for a null or empty
     * template.
     */
    public void getPrintOrder(final String input, final String orderId, final String address, final double distance,
                              final int second, final double price, final double bonus) {
        if (mPrinter == null) return;
        if (input == null || input.isEmpty()) return;
        mPrinter.connectPrinter(new BluetoothPrinter.PrinterConnectListener() {
            @Override
            public void onConnected(BluetoothPrinter.Commands commands, InputStream socketInputStream) {
                commands.printUnicode(PrinterCommands.INIT);
                // Each template line is printed as its own unit, with the printer reset, alignment
                // and code table set again before it.
                String[] lines = input.split("\n");
                for (String line : lines) {
                    commands.printUnicode(PrinterCommands.RESET_PRINTER);
                    commands.printUnicode(PrinterCommands.ESC_ALIGN_LEFT);
                    // With transcription on, the multilingual table is chosen, and the same flag
                    // is passed to addPrintBuffer for every text segment; otherwise the Cyrillic
                    // table is used.
                    commands.printUnicode(!mParameter.isOnTranscription ? PrinterCommands.SELECT_CYRILLIC_CHARACTER_CODE_TABLE
                            : PrinterCommands.SELECT_MULTILINGUAL_CHARACTER_CODE_TABLE);
                    if (line.contains("%id_order%"))
                        line = line.replace("%id_order%", orderId == null ? "0" : orderId);
                    if (line.contains("%address%"))
                        line = line.replace("%address%", address);
                    if (line.contains("%distance%"))
                        line = line.replace("%distance%", String.valueOf(distance));
                    if (line.contains("%wait%"))
                        line = line.replace("%wait%", getFormatTime(second));
                    if (line.contains("%bonus%"))
                        line = line.replace("%bonus%", String.valueOf(bonus));
                    if (line.contains("%price%"))
                        line = line.replace("%price%", String.valueOf(price));
                    Command[] commandValues = new Command[]{
                            new Command("%nn%", PrinterCommands.TEXT_DEFAULT),
                            new Command("%nb%", PrinterCommands.TEXT_NORMAL_BOLD),
                            new Command("%mb%", PrinterCommands.TEXT_MEDIUM_BOLD),
                            new Command("%lb%", PrinterCommands.TEXT_LARGE_BOLD),
                            new Command("%la%", PrinterCommands.ESC_ALIGN_LEFT),
                            new Command("%ca%", PrinterCommands.ESC_ALIGN_CENTER),
                            new Command("%ra%", PrinterCommands.ESC_ALIGN_RIGHT),
                            new Command("%dl%", PrinterCommands.FEED_PAPER_AND_CUT)};
                    // positions of all 4-character formatting markers in the line, sorted
                    TreeMap<Integer, byte[]> values = new TreeMap<>();
                    // Every start position is searched for every marker, so each occurrence ends
                    // up keyed by its own index; repeat hits at the same index just store the same
                    // bytes again.
                    for (int i = 0; i <= line.length(); i++) {
                        for (int y = 0; y < 8; y++) {
                            Command val = commandValues[y];
                            int indexVal = line.indexOf(val.getCommand(), i);
                            if (indexVal >= 0) {
                                values.put(indexVal, val.getVal());
                            }
                        }
                    }
                    // Example: "%lb%Total%nn%" gives keys 0 and 9, so beg is 0 and no leading text
                    // is printed; key 0 sends the bold bytes and sets beg to 4; key 9 prints
                    // "Total" and then TEXT_DEFAULT, sends the default bytes and sets beg to 13,
                    // which is the line length, so no trailing text is printed.
                    int beg = values.size() > 0 ? values.firstKey() : 0;
                    if (beg > 0) {
                        //print text before the first marker
                        commands.addPrintBuffer(line.substring(0, values.firstKey()),mParameter.isOnTranscription);
                    }
                    if (values.size() > 0) {
                        for (Integer key : values.keySet()) {
                            // Text is printed only when there is a gap between the previous
                            // marker's end and this one, so adjacent markers add no empty segment.
                            if (key > beg) {
                                //print text
                                commands.addPrintBuffer(line.substring(beg, key),mParameter.isOnTranscription);
                                //print_commands none
                                commands.addPrintBuffer(PrinterCommands.TEXT_DEFAULT);
                            }
                            //print sort_values
                            commands.addPrintBuffer(values.get(key));
                            beg = key + 4;
                        }
                        // Text after the last marker is printed only when anything follows its
                        // four characters.
                        if (values.lastKey() + 4 < line.length()) {
                            //print text
                            commands.addPrintBuffer(line.substring(values.lastKey() + 4),mParameter.isOnTranscription);
                            //print_commands none
                            commands.addPrintBuffer(PrinterCommands.TEXT_DEFAULT);
                        }
                    } else {
                        //print line
                        commands.addPrintBuffer(line,mParameter.isOnTranscription);
                    }

                    // Sends the buffered line, restores the default style, feeds one line and
                    // empties the buffer so the next line starts fresh.
                    commands.bufferPrint();
                    commands.printUnicode(PrinterCommands.TEXT_DEFAULT);
                    commands.printUnicode((byte)0x0A);
                    commands.clearBuffer();
                }
                commands.addNewLine(2);
                mPrinter.finish();
            }

            @Override
            public void onFailed(Exception e) {
                // Falls back to toString when the exception has no message, so the log and the
                // toast always get text.
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                Log.e("PRINTER", message);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                mPrinter.finish();
            }
        });
    }

    /**
     * Splits a count of seconds into hours, leftover minutes and leftover seconds; for example,
     * 3725 becomes 01:02:05.
     */
    private String getFormatTime(int second) {
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.SECONDS.toHours(second), TimeUnit.SECONDS.toMinutes(second)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS
                        .toHours(second)), TimeUnit.SECONDS.toSeconds(second)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS
                        .toMinutes(second)));
    }

    /**
     * Pairs a marker string with the command bytes that replace it in the printed output.
     */
    private class Command {
        private String command;
        private byte[] val;

        Command(String command, byte[] val) {
            this.command = command;
            this.val = val;
        }

        String getCommand() {
            return this.command;
        }

        byte[] getVal() {
            return this.val;
        }
    }

    /**
     * Holds the enabled flag, the transcription flag and the printer MAC read from preferences,
     * with false, false and an empty string used when a key is unset.
     */
    class PrinterParameter {
        private boolean isAvailable=false;
        private boolean isOnTranscription=false;
        private String mac=null;

        PrinterParameter(SharedPreferences sharedPreferences){
            isAvailable=sharedPreferences.getBoolean("bluetooth_printer",false);
            isOnTranscription=sharedPreferences.getBoolean("bluetooth_transcription",false);
            mac=sharedPreferences.getString("bluetooth_mac","");
        }
    }
}
