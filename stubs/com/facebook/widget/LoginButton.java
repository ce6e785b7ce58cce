// Stands for the Facebook SDK's LoginButton (plain stand-in): a click is a sign-in attempt on the active
// session, which fails here (no Facebook sign-in), see com.facebook.Session.
package com.facebook.widget;

import android.content.Context;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {
	public LoginButton(Context context) {
		super(context);
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(getContext());
			Session.setActiveSession(session);
		}
		session.login();
		return handled;
	}
}
