package com.lanmero.api;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lanmero.api.view.annotation.event.OnFocusChange;
import com.lanmero.api.view.annotation.event.OnItemClick;

/**
 * 注入 @ContentView 布局、@ViewInject 控件和事件方法；布局中找不到的控件跳过，不抛出。
 */
public class ViewUtils {

	private static final String TAG = "ViewUtils";

	public static void inject(Activity activity) {
		ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
		if (contentView != null) {
			activity.setContentView(contentView.value());
		}
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(Object handler, View view) {
		for (Field field : handler.getClass().getDeclaredFields()) {
			ViewInject viewInject = field.getAnnotation(ViewInject.class);
			if (viewInject == null) {
				continue;
			}
			Object target = find(view, viewInject.value(), field.getType());
			if (target == null) {
				continue;
			}
			try {
				field.setAccessible(true);
				field.set(handler, target);
			} catch (IllegalAccessException e) {
				Log.w(TAG, "skip " + field.getName(), e);
			}
		}
		for (Method method : handler.getClass().getDeclaredMethods()) {
			bindEvent(handler, method, view);
		}
	}

	private static void bindEvent(final Object handler, final Method method, View root) {
		method.setAccessible(true);
		OnClick onClick = method.getAnnotation(OnClick.class);
		if (onClick != null) {
			View target = find(root, onClick.value(), View.class);
			if (target != null) {
				target.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						invoke(handler, method, v);
					}
				});
			}
		}
		OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
		if (onItemClick != null) {
			AdapterView<?> target = find(root, onItemClick.value(), AdapterView.class);
			if (target != null) {
				target.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						invoke(handler, method, parent, view, position, id);
					}
				});
			}
		}
		OnFocusChange onFocusChange = method.getAnnotation(OnFocusChange.class);
		if (onFocusChange != null) {
			View target = find(root, onFocusChange.value(), View.class);
			if (target != null) {
				target.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						invoke(handler, method, v, hasFocus);
					}
				});
			}
		}
		OnCompoundButtonCheckedChange onChecked = method.getAnnotation(OnCompoundButtonCheckedChange.class);
		if (onChecked != null) {
			CompoundButton target = find(root, onChecked.value(), CompoundButton.class);
			if (target != null) {
				target.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						invoke(handler, method, buttonView, isChecked);
					}
				});
			}
		}
	}

	private static <T> T find(View root, int id, Class<T> type) {
		View target = root.findViewById(id);
		if (!type.isInstance(target)) {
			Log.w(TAG, "no view for id " + id);
			return null;
		}
		return type.cast(target);
	}

	private static void invoke(Object handler, Method method, Object... args) {
		try {
			method.invoke(handler, args);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		}
	}
}
