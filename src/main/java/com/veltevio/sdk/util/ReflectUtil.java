/*
 * Calls a public static method by its name and argument count, through reflection.
 */
package com.veltevio.sdk.util;

import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * 按方法名和参数个数调用类的静态方法, args为null时无参数
     */
    public static Object invokeMethod(String className, String methodName, Object... args) throws Exception {
        int count = args == null ? 0 : args.length;
        for (Method method : Class.forName(className).getMethods()) {
            // The first match in getMethods order wins; overloads with the same count are not told
            // apart by parameter type.
            if (method.getName().equals(methodName) && method.getParameterTypes().length == count) {
                // A null receiver means only static methods can be called this way.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }
}
