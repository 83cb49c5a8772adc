/*
 * Parses one logcat text line into a level letter, tag and message, and maps the level to an
 * android.util.Log priority. Lines that are too short or have no colon after the tag throw
 * IllegalArgumentException.
 */
package app.log;

import android.util.Log;

public class LogEntry {
    /** 日付/時刻 */
    private final long timestamp;
    /** ログレベル */
    private final String levelCode;
    /** タグ */
    private String tag;
    /** ログメッセージ */
    private final String message;
    /** 優先度 */
    private final int priority;

    public LogEntry(String line, long timestamp) {
        this.timestamp = timestamp;

        // 最低22文字必要：03-04 00:43:13.908 I/Tag(1234): message
        if (line.length() < 22)
            throw new IllegalArgumentException();

        // In "03-04 00:43:13.908 I/Tag(1234): message" the level is at 19 and the tag starts at
        // 21, so the search skips the time's colons and stops after the tag.
        int idx = line.indexOf(':', 21);
        if (idx < 0)
            throw new IllegalArgumentException();

        levelCode = line.substring(19, 20);
        tag       = line.substring(21, idx);
        int parenIdx = tag.indexOf('(');
        // Tag(1234) becomes Tag; a tag that starts with a parenthesis is kept whole.
        if (parenIdx > 0)
            tag = tag.substring(0, parenIdx);
        message   = line.substring(idx + 1);

        if ("E".equals(levelCode)) {
            priority = Log.ERROR;
        } else if ("W".equals(levelCode)) {
            priority = Log.WARN;
        } else if ("I".equals(levelCode)) {
            priority = Log.INFO;
        } else if ("D".equals(levelCode)) {
            priority = Log.DEBUG;
        } else if ("V".equals(levelCode)) {
            priority = Log.VERBOSE;
        } else {  // default is INFO
            priority = Log.INFO;
        }
    }

    public int getPriority() {
        return priority;
    }

    public String getTag() {
        return tag;
    }
}
