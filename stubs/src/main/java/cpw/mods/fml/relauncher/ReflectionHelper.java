// Stand-in for Forge Mod Loader (host, not served): only what the project and the stand-in server call.
package cpw.mods.fml.relauncher;

import java.lang.reflect.Field;

public class ReflectionHelper {
    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(String[] names, Exception cause) {
            super(String.join(", ", names), cause);
        }
    }

    /** The first declared field found under one of the names, made accessible. */
    public static Field findField(Class<?> type, String... names) {
        Exception failure = null;
        for (String name : names) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                failure = e;
            }
        }
        throw new UnableToFindFieldException(names, failure);
    }

    /** The value of the instance's field under one of the names. */
    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> type, E instance, String... names) {
        try {
            // Every failure here and in the setter below comes out as UnableToFindFieldException;
            // FML wraps any failure of the get or set, a missing field included, in
            // UnableToAccessFieldException.
            return (T) findField(type, names).get(instance);
        } catch (IllegalAccessException e) {
            throw new UnableToFindFieldException(names, e);
        }
    }

    /** Sets the instance's field under one of the names to the value. */
    public static <T, E> void setPrivateValue(Class<? super T> type, T instance, E value, String... names) {
        try {
            findField(type, names).set(instance, value);
        } catch (IllegalAccessException e) {
            throw new UnableToFindFieldException(names, e);
        }
    }
}
