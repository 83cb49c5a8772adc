/*
 * Static null checks that throw IllegalStateException or NullPointerException with or without a
 * message, returning the checked value where a return type exists.
 */
package di;

public final class Preconditions {

    public static <T> void requireSet(T instance, Class<T> clazz){
        if (instance == null){
            throw new IllegalStateException(clazz.getCanonicalName() + " must be set");
        }
    }

    public static <T> T requireNonNullObject(T reference){
        // Calling getClass on null throws NullPointerException with no message, which gives the
        // null check without an explicit branch.
        reference.getClass();
        return reference;
    }

    public static <T> T requireNonNullWithMessage(T reference, String errorMessage){
        if (reference == null){
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    public static <T> T requireProvided(T value){
        if (value == null){
            throw new NullPointerException(
                    "Cannot return null from a non-@Nullable @Provides method"
            );
        }
        return value;
    }


}
