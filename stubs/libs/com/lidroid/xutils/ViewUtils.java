// Stand-in for xUtils 2's ViewUtils: fills @ViewInject fields and binds the @On... event methods by view id.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    /**
     * Ids not found under root leave their field, or their event, as it is.
     */
    public static void inject(Object handler, View root) {
        for (Field field : handler.getClass().getDeclaredFields()) {
            ViewInject viewInject = field.getAnnotation(ViewInject.class);
            if (viewInject == null) {
                continue;
            }
            View view = root.findViewById(viewInject.value());
            if (view == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(handler, view);
            } catch (Exception e) {
                LogUtils.e("inject " + field.getName() + ": " + e);
            }
        }
        for (final Method method : handler.getClass().getDeclaredMethods()) {
            OnClick onClick = method.getAnnotation(OnClick.class);
            OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
            OnCompoundButtonCheckedChange onCheckedChange = method.getAnnotation(OnCompoundButtonCheckedChange.class);
            method.setAccessible(true);
            final Object target = handler;
            try {
                for (int id : onClick == null ? new int[0] : onClick.value()) {
                    View view = root.findViewById(id);
                    if (view != null) {
                        view.setOnClickListener(v -> invoke(method, target, v));
                    }
                }
                for (int id : onItemClick == null ? new int[0] : onItemClick.value()) {
                    View view = root.findViewById(id);
                    if (view != null) {
                        ((AdapterView<?>) view).setOnItemClickListener(
                                (parent, v, position, rowId) -> invoke(method, target, parent, v, position, rowId));
                    }
                }
                for (int id : onCheckedChange == null ? new int[0] : onCheckedChange.value()) {
                    View view = root.findViewById(id);
                    if (view != null) {
                        ((CompoundButton) view).setOnCheckedChangeListener(
                                (button, isChecked) -> invoke(method, target, button, isChecked));
                    }
                }
            } catch (Exception e) {
                LogUtils.e("inject " + method.getName() + ": " + e);
            }
        }
    }

    /**
     * Calls an event method; an exception it throws goes on to the caller as it is.
     */
    private static void invoke(Method method, Object handler, Object... args) {
        try {
            method.invoke(handler, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
