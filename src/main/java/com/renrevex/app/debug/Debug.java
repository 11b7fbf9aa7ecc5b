/*
 * Holds two global mutable debug flags; isIndebug starts false and waitToDo starts true.
 */
package com.renrevex.app.debug;

public class Debug {

    /**
     * 是否处于调试状态
     */
    public static boolean isIndebug = false;

    //递交测试申请，强制等待开发者测试后再继续进行
    public static boolean waitToDo = true;
}
