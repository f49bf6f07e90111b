// Stands in for appcompat-v7's android.support.v7.app.ActionBarActivity (served only from Google's
// own repository): a support-v4 FragmentActivity whose support action bar drives the platform one.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		final android.app.ActionBar bar = getActionBar();
		if (bar == null) {
			return null;
		}
		return new ActionBar() {
			@Override
			public void show() {
				bar.show();
			}

			@Override
			public void hide() {
				bar.hide();
			}
		};
	}
}
