/*
 * Builds toasts whose view is inflated from the custom_toast layout, with the message set on that
 * layout's first child. The resource-id overload resolves the string and delegates to the string
 * overload.
 */
package com.normezo.test.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belratro.selftest.R;

/**
 * 自定义Toast信息
 */
public class CustomToast extends Toast {

	public CustomToast(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, String info, int duration) {
		Toast toast = null;

		// A null context yields a null toast, so callers must check before calling show.
		if( context == null ){
			return toast;
		}

		toast = new CustomToast(context);
		ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(
				R.layout.custom_toast, null);
		// The layout's first child must be a TextView, or this cast throws.
		TextView textView = (TextView) layout.getChildAt(0);
		textView.setText(info);

		toast.setView(layout);
		toast.setDuration(duration);

		return toast;
	}
	
	public static Toast makeText(Context context, int resId, int duration) {
		if( context == null ){
			return null;
		}
		
		String info = context.getResources().getString(resId);
		return makeText(context, info, duration);
		
	}

}
