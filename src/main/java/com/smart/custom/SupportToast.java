package com.smart.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.tornero.ai.R;

public class SupportToast extends SuperToast {
	@Override
	protected View createView(LayoutInflater layoutInflator) {
		return layoutInflator.inflate(R.layout.supertoast, null);
	}

	public SupportToast(Context context, int duration) {
		super(context, duration);
	}

	/**
	 * Length is applied through setDuration after construction; msgRes goes to the constructor's
	 * second parameter, SuperToast's type (TYPE_CREATE, TYPE_COMPLETE or TYPE_PROGRESS).
	 */
	public static SupportToast create(Context c, int length, int msgRes) {
		SupportToast toast = new SupportToast(c, msgRes);
		toast.setDuration(length);
		return toast;
	}

}
