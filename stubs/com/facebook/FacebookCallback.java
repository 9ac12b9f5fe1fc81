package com.facebook;

/** Stand-in for the Facebook SDK (DESIGN.md): the outcome of a Facebook call. */
public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
