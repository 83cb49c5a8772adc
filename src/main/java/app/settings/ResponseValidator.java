/*
 * Checks a response map against a list of ValidationRule entries. validate applies the rules in
 * order and stops at the first failure. checkField handles whether the key is present and whether
 * the value is one String or a list of them, and checkValue applies the emptiness, allowed-value
 * and length limits to each String. The rule's character type plays no part here.
 */
package app.settings;

import java.util.List;
import java.util.Map;
import java.util.Set;

import util.Logger;

public class ResponseValidator {

    private static String TAG = "OssRespValidator";


    private List<ValidationRule> rules;
    private Map<String, Object> response;

    public ResponseValidator(List<ValidationRule> rules, Map<String, Object> response) {
        this.rules = rules;
        this.response = response;
    }


    /**
     * A missing key fails only for required rules; for optional rules it passes without any value
     * checks.
     */
    private boolean checkField(ValidationRule signle, Map<String, Object> response) {

        String eleName = signle.getName();


        if (signle.isRequired()) {
            if (response.containsKey(eleName) == false) {
                Logger.debug(TAG, "Not found [" + eleName + "] element(required). NG.");
                return false;
            }
        } else {
            if (response.containsKey(eleName) == false) {
                Logger.debug(TAG, "Not found [" + eleName + "] element(optional). OK.");
                return true;
            }
        }

        Object value = response.get(eleName);

        // Any non-String value is cast to List<String>, so other types fail with
        // ClassCastException. Every element must pass, and an empty list passes.
        if (value instanceof String) {
            return checkValue(signle, (String) value);
        }


        // a non-string value is a list of strings
        for (String strValue : (List<String>) value) {
            if (checkValue(signle, strValue) == false) {

                return false;
            }

        }

        return true;
    }

    private boolean checkValue(ValidationRule signle, String value) {

        String eleName = signle.getName();

        int valueLen = value.length();

        // 一文字も無いとき
        if (valueLen == 0) {
            if (signle.isEmptyAllowed()) {
                return true;

            } else {
                Logger.debug(TAG, "[" + eleName + "] element has empty value(not allowed). NG.");
                return false;
            }
        }


        // 値指定
        Set<String> allowedValues = signle.getAllowedValues();

        // When an allowed set exists, membership alone decides and the length limits are skipped.
        // With {"0","1"}, the value "2" fails and is logged with the set listed in its iteration
        // order.
        if (allowedValues != null) {

            if (allowedValues.contains(value)) {
                return true;
            } else {
                StringBuilder items = new StringBuilder();
                for (String v : allowedValues) {
                    if (items.length() != 0) {
                        items.append(',');
                    }
                    items.append(v);
                }
                Logger.error(TAG, "[" + eleName + "] element has invalid value. actual=[" + value
                        + "]," + "allowed=[" + items.toString() + "]");
                return false;
            }
        }




        // Both limits are inclusive: with min 2 and max 4, "abcd" passes and "abcde" fails. A max
        // of NO_MAX_LENGTH leaves only the minimum check.
        int minLength = signle.getMinLength();
        if (valueLen < minLength) {
            Logger.error(TAG, "Length of [" + eleName + "] element's value is invalid. min=["
                    + minLength + "]," + "actual=[" + valueLen + "(" + value + ")].");

            return false;
        }


        int maxLength = signle.getMaxLength();
        if (maxLength == ValidationRule.NO_MAX_LENGTH) {
            return true;

        } else if (valueLen > maxLength) {
            Logger.error(TAG, "Length of [" + eleName + "] element's value is invalid. max=["
                    + maxLength + "]," + "actual=[" + valueLen + "(" + value + ")].");

            return false;

        }

        return true;

    }


    public boolean validate() {

        for (ValidationRule signle : rules) {
            if (checkField(signle, response) == false) {
                return false;
            }
        }

        return true;
    }

}
