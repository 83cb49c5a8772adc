/*
 * Holds one field's limits for ResponseValidator. The public six-argument constructor leaves
 * allowedValues null, meaning there is no value list. The array constructor chains to it and then
 * replaces that null with a set built from the array.
 */
package app.settings;

import java.util.HashSet;
import java.util.Set;

public class ValidationRule {

    /**
     * A maxLength equal to this value makes checkValue skip the upper length bound.
     */
    public static int NO_MAX_LENGTH = -1;

    private String name;
    private boolean required;
    private boolean emptyAllowed;
    private int minLength;
    private int maxLength;
    private CharTypeLookup.CharType charType;
    private Set<String> allowedValues;

    public ValidationRule(String name, boolean required, boolean emptyAllowed, int minLength, int maxLength, CharTypeLookup.CharType charType) {
        this(name, required, emptyAllowed, minLength, maxLength, charType, (Set<String>)null);
    }

    /**
     * A null array throws NullPointerException in toSet. An empty array gives an empty set, which
     * rejects every non-empty value.
     */
    public ValidationRule(String name, boolean required, boolean emptyAllowed, int minLength, int maxLength, CharTypeLookup.CharType charType, String[] allowedValues) {
        this(name, required, emptyAllowed, minLength, maxLength, charType);
        this.allowedValues = toSet(allowedValues);
    }

    private ValidationRule(String name, boolean required, boolean emptyAllowed, int minLength, int maxLength, CharTypeLookup.CharType charType, Set<String> allowedValues) {
        this.name = name;
        this.required = required;
        this.emptyAllowed = emptyAllowed;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.charType = charType;
        this.allowedValues = allowedValues;
    }


    /**
     * Duplicate entries collapse into one, and the HashSet keeps no order from the array.
     */
    private synchronized <T> Set<T> toSet(T[] array){

        Set<T> set = new HashSet<T>(array.length);

        for(T value : array){
            set.add(value);
        }

        return set;
    }

    public boolean isEmptyAllowed() {
        return emptyAllowed;
    }

    public Set<String> getAllowedValues() {
        return allowedValues;
    }

    public String getName() {
        return name;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public boolean isRequired() {
        return required;
    }
}
