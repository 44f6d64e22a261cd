package com.draremex.other.printer.device;

/**
 * Standard ESC/POS command bytes used by the receipt printer.
 */
public class PrinterCommands {

    public static final byte[] INIT = {0x1B, 0x40};
    public static final byte[] RESET_PRINTER = {0x1B, 0x40};

    public static final byte[] ESC_ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ESC_ALIGN_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] ESC_ALIGN_RIGHT = {0x1B, 0x61, 0x02};

    // ESC ! n: bit 3 bold, bit 4 double height, bit 5 double width
    public static final byte[] TEXT_DEFAULT = {0x1B, 0x21, 0x00};
    public static final byte[] TEXT_NORMAL_BOLD = {0x1B, 0x21, 0x08};
    public static final byte[] TEXT_MEDIUM_BOLD = {0x1B, 0x21, 0x28};
    public static final byte[] TEXT_LARGE_BOLD = {0x1B, 0x21, 0x38};

    // ESC t n: code page 17 = PC866 (Cyrillic) on most printers, 2 = PC850 (multilingual)
    public static final byte[] SELECT_CYRILLIC_CHARACTER_CODE_TABLE = {0x1B, 0x74, 0x11};
    public static final byte[] SELECT_MULTILINGUAL_CHARACTER_CODE_TABLE = {0x1B, 0x74, 0x02};

    // GS V 66 0: feed to the cutter and cut
    public static final byte[] FEED_PAPER_AND_CUT = {0x1D, 0x56, 0x42, 0x00};

    private PrinterCommands() {
    }
}
