/*
 * Converts feature mode text to a numeric code and back, matching the three known names regardless
 * of case.
 */
package ims.core;

/**
 * コア設定値モードユーティリティ
 */
public final class FeatureMode {

    /**
     * 文字列内容=>数値の変換と同一性判定
     */
    public final static boolean sameMode(String lval,String rval){
        // Two unrecognized or null strings both parse to -1, so they compare as the same mode.
        return parseMode(lval) == parseMode(rval);
    }

    /**
     * 文字列内容を数値へ変換する。
     * <pre>
     * "Disabled" => 0
     * "Enabled"  => 1
     * "Mandatory"=> 2
     * default    => -1
     * </pre>
     */
    public final static int parseMode(String mode){
        if("Disabled".equalsIgnoreCase(mode)){
            return 0;
        }
        else if("Enabled".equalsIgnoreCase(mode)){
            return 1;
        }
        else if("Mandatory".equalsIgnoreCase(mode)){
            return 2;
        }

        return -1;
    }

    public final static String modeName(int mode){
        switch(mode){
        case 0:
            return "Disabled";

        case 1:
            return "Enabled";

        case 2:
            return "Mandatory";

        // -1, which parseMode returns for unknown text, gets its own name, separate from codes
        // that match nothing.
        case -1:
            return "UNDEFINED";

        default:
            return "<Undefined>";
        }
    }
}
