// Stands in for appcompat-v7's android.support.v7.app.ActionBar (served only from Google's own
// repository): the support action bar, with the members the code calls.
package android.support.v7.app;

public abstract class ActionBar {

	public abstract void show();

	public abstract void hide();
}
