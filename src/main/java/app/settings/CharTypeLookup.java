/*
 * Maps character-type code strings to CharType constants. Each constant carries a fixed code
 * string, and fromCode compares its input against those codes one constant at a time. It returns
 * INVALID for null, empty or unknown input.
 */
package app.settings;

public class CharTypeLookup {

    /**
     * Each constant's code is the exact, case-sensitive string that fromCode matches. The codes of
     * all constants shown differ, so each code maps to exactly one constant.
     */
    public static enum CharType {
        ZENKAKU("double"), //全角

        ZENKAKU_OSS1("double_oss1"), //全角
        ZENKAKU_OSS2("double_oss2"), //全角
        ZENKAKU_OSS3("double_oss3"), //全角
        ZENKAKU_OSS4("double_oss4"), //全角
        ZENKAKU_OSS5("double_oss5"), //全角
        ZENKAKU_KANA("double_kana"), //全角カナ

        ZENKAKU_KANA_OSS1("double_kana_oss1"), //全角カナ
        ZENKAKU_KANA_OSS2("double_kana_oss2"), //全角カナ

        HANKAKU_NUM("half_num"), //半角数値
        HANKAKU_ALPHA("half_alpha"), //半角英字
        HANKAKU_ALPHA_NUM("half_alpha_num"), //半角英数

        TEL_NO("telno"), //ＴＥＬ
        TEL_NO2("telno2"),
        TEL_NO_050("telno_050"),

        MAIL_ADDR("mail"), //Ｍａｉｌアドレス

        ANY("any"),        // 全ての文字列
        /**
         * INVALID's code is empty. fromCode returns it for empty input before any comparison, and
         * also for every code that no other constant claims.
         */
        INVALID("") // サーバーの想定しない文字種
        ;

        private String code;

        private CharType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Comparison uses String.equals, so it is case-sensitive and does no trimming: "half_num"
     * gives HANKAKU_NUM, while "Half_Num" or " half_num" fall through to INVALID.
     */
    public static CharType fromCode(String code) {

        // Null and empty input go straight to INVALID without any comparison.
        if (code == null || code.length() == 0) {
            return CharType.INVALID;
        }
        if (CharType.ZENKAKU.getCode().equals(code)) {
            return CharType.ZENKAKU;
        }

        if (CharType.ZENKAKU_OSS1.getCode().equals(code)) {
            return CharType.ZENKAKU_OSS1;
        }

        if (CharType.ZENKAKU_OSS2.getCode().equals(code)) {
            return CharType.ZENKAKU_OSS2;
        }

        if (CharType.ZENKAKU_OSS3.getCode().equals(code)) {
            return CharType.ZENKAKU_OSS3;
        }

        if (CharType.ZENKAKU_OSS4.getCode().equals(code)) {
            return CharType.ZENKAKU_OSS4;
        }

        if (CharType.ZENKAKU_OSS5.getCode().equals(code)) {
            return CharType.ZENKAKU_OSS5;
        }

        if (CharType.ZENKAKU_KANA.getCode().equals(code)) {
            return CharType.ZENKAKU_KANA;
        }

        if (CharType.ZENKAKU_KANA_OSS1.getCode().equals(code)) {
            return CharType.ZENKAKU_KANA_OSS1;
        }

        if (CharType.ZENKAKU_KANA_OSS2.getCode().equals(code)) {
            return CharType.ZENKAKU_KANA_OSS2;
        }

        if (CharType.HANKAKU_NUM.getCode().equals(code)) {
            return CharType.HANKAKU_NUM;
        }

        if (CharType.HANKAKU_ALPHA.getCode().equals(code)) {
            return CharType.HANKAKU_ALPHA;
        }

        if (CharType.HANKAKU_ALPHA_NUM.getCode().equals(code)) {
            return CharType.HANKAKU_ALPHA_NUM;
        }

        if (CharType.TEL_NO.getCode().equals(code)) {
            return CharType.TEL_NO;
        }

        if (CharType.TEL_NO2.getCode().equals(code)) {
            return CharType.TEL_NO2;
        }

        if (CharType.TEL_NO_050.getCode().equals(code)) {
            return CharType.TEL_NO_050;
        }

        if (CharType.MAIL_ADDR.getCode().equals(code)) {
            return CharType.MAIL_ADDR;
        }

        if (CharType.ANY.getCode().equals(code)) {
            return CharType.ANY;
        }

        // Reached for any non-empty code that matches none of the constants above, so an unknown
        // code never raises an exception.
        return CharType.INVALID;
    }

}
