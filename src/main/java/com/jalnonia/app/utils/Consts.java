package com.jalnonia.app.utils;

/**
 * 常量接口，由各界面实现。
 * 不声明任何成员：实现它的Activity直接使用MODE_PRIVATE、RESULT_OK等继承来的常量，同名成员会产生歧义。
 */
public interface Consts {
}
