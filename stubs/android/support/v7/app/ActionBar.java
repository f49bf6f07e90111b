// Stands in for appcompat-v7's android.support.v7.app.ActionBar (served only from Google's own
// repository): the support action bar, with the members the code calls.
package android.support.v7.app;

import android.view.View;

public abstract class ActionBar {

	public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

	public abstract void show();

	public abstract void hide();

	public abstract int getDisplayOptions();
	public abstract void setDisplayOptions(int options);
	public abstract CharSequence getTitle();
	public abstract void setTitle(CharSequence title);
	public abstract void setCustomView(int resId);
	public abstract void setCustomView(View view);
	public abstract View getCustomView();
	public abstract void setDisplayHomeAsUpEnabled(boolean showHomeAsUp);
	public abstract void setDisplayUseLogoEnabled(boolean useLogo);
	public abstract void setDisplayShowHomeEnabled(boolean showHome);
	public abstract void setDisplayShowTitleEnabled(boolean showTitle);
}
