/*
 * Maps each call-control command to a fixed integer id so a command can travel as a plain int, and
 * turns such an int back into its constant through fromId.
 */
package app.call.extension;

/**
 * コマンド種別
 *
 */
public enum CommandType {

    /**
     * 発信を開始します。
     */
    START_CALL(1),

    /**
     * 発信を中止します。
     */
    CANCEL_CALL(2),

    /**
     * 着信に応答します。
     */
    ACCEPT_CALL(3),

    /**
     * 着信を拒否します。
     */
    REJECT_CALL(4),

    /**
     * 通話を終了します。
     */
    END_CALL(5),

    /**
     * 連絡先リストを取得します。
     */
    GET_CONTACT_LIST(6),

    /**
     * 連絡先情報を取得します。
     */
    GET_CONTACT_INFO(7),

    /**
     * 通話履歴のリストを取得します。
     */
    GET_CALL_LOG_LIST(8),

    /**
     * お気に入りのリストを取得します。
     */
    GET_FAVORITE_LIST(9),

    /**
     * 通話状態を取得します。
     */
    GET_CALL_STATE(10),

    /**
     * 保留します。
     */
    HOLD(11),

    /**
     * 保留状態を取得します。
     */
    GET_HOLD_STATE(12);

    /**
     * IDです。
     */
    final int id;

    /**
     * フィールドを初期化します。
     */
    CommandType(final int id) {
        this.id = id;
    }

    /**
     * IDを指定し、対応するCommandTypeを取得します。
     *
     * @param id 取得したいCommandTypeのID。
     *
     * @return CommandType指定のID値に対応するCommandType。
     *
     */
    public static CommandType fromId(final int id) {
        // Scans every constant in declaration order; the ids 1 through 12 are all distinct, so at
        // most one can match, e.g. fromId(8) returns GET_CALL_LOG_LIST.
        for (CommandType commandType : CommandType.values()) {
            if (id == commandType.getId()) {
                return commandType;
            }
        }

        // Any id outside 1 to 12, such as 0 or 13, ends here instead of returning null, so callers
        // must catch IllegalArgumentException or pass only known ids.
        throw new IllegalArgumentException("ID " + id + " not found.");
    }

    /**
     * IDを取得します。
     *
     * @return IDを返します。
     *
     */
    public int getId() {
        return this.id;
    }
}
