/*
 * Log levels passed to LogUtil; only ERROR changes how a message is printed.
 */
package com.rixengine.base;

public enum AlxLogLevel {
    MARK,
    ERROR
}
