/*
 * Prints debug lines to standard output, but only while the flag set by setDebugMode is on. An
 * object whose class carries DebugLog is expanded by reflection into its simple class name and
 * public field values; anything else is passed to println as is.
 */
package org.landanor.core;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.landanor.annotation.DebugLog;

/**
 * 调试日志, 调试模式打开时输出到标准输出
 */
public class Logger {
    private volatile boolean debugMode;

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * 输出一行调试信息
     * <p>类型带有 {@link DebugLog} 的对象输出类名和每个 public 字段, 数组逐个元素输出; 其他对象输出其文本
     *
     * @param message 要输出的内容
     */
    public void d(Object message) {
        if (!debugMode) {
            return;
        }
        // A null message also takes this branch and prints "null" instead of failing on getClass.
        if (message == null || !message.getClass().isAnnotationPresent(DebugLog.class)) {
            System.out.println(message);
            return;
        }
        StringBuilder line = new StringBuilder(message.getClass().getSimpleName()).append(" {");
        for (Field field : message.getClass().getFields()) {
            Object value;
            try {
                value = field.get(message);
            } catch (IllegalAccessException e) {
                value = e;
            }
            // Object arrays are printed element by element, for example [a, b], instead of as an
            // array identity.
            line.append(' ').append(field.getName()).append('=')
                    .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        System.out.println(line.append(" }"));
    }
}
