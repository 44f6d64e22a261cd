package com.draremex.data;

/**
 * Parser of the poll reply: "<s>" + blocks + "</s>", a block is "<tag>" rows "</tag>",
 * rows separated by CRLF, columns by "|".
 */
public class Processing {

    /** True when reply contains "<tag>" and, after it, "</tag>". */
    public boolean parser_check(String tag, String reply) {
        if (reply == null || tag == null) return false;
        int start = reply.indexOf("<" + tag + ">");
        if (start < 0) return false;
        return reply.indexOf("</" + tag + ">", start + tag.length() + 2) >= 0;
    }

    /** Rows of the block split on "\r\n", cells split on "|" (trailing empty cells kept); null when absent or empty. */
    public String[][] parser(String tag, String reply) {
        if (!parser_check(tag, reply)) return null;
        String open = "<" + tag + ">";
        int start = reply.indexOf(open) + open.length();
        int end = reply.indexOf("</" + tag + ">", start);
        String body = reply.substring(start, end);
        if (body.isEmpty()) return null;
        String[] rows = body.split("\r\n", -1);
        String[][] result = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            result[i] = rows[i].split("\\|", -1);
        }
        return result;
    }
}
