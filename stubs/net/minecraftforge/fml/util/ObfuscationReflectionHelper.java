// Stand-in for Forge's ObfuscationReflectionHelper: finds a declared field by its (SRG) name and makes it accessible.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

public final class ObfuscationReflectionHelper {
    public static Field findField(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("no field " + name + " in " + owner.getName(), e);
        }
    }
}
