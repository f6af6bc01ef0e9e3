package com.j1.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 *
 * 标记需要在主线程上执行的方法（如UI相关操作）。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UIMainThread {

    //为true时表示该方法需要在主线程调用，不要求时设置为false
    public boolean value() default true;
}
