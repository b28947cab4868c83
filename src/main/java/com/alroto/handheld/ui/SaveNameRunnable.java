/*
 * Second save step in full-name mode: shows the wait indicator and submits a SessionOperation with
 * a request holding the full name field's text, with its other two fields null.
 * EditProfileFragment posts this after the profile save succeeds and gets the outcome in its
 * onChanged.
 */
package com.alroto.handheld.ui;

import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.SessionOperation;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;

import app.request.UserAccountRequest;

public final class SaveNameRunnable implements Runnable {

	public final EditProfileFragment fragment;

	public SaveNameRunnable(EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		((WaitIndicator)fragment.getActivity()).showWait();
		Class sessionOperationClass = SessionOperation.class;
		String fullName = fragment.fullNameInput.getText().toString();
		OperationViewModel.submitParam(fragment, fragment, sessionOperationClass, new UserAccountRequest.RequestAccount(
				null
				,	fullName
				,	null
		));

	}
}
