// Stands in for appcompat-v7's android.support.v7.app.ActionBarActivity (served only from Google's
// own repository): a support-v4 FragmentActivity whose support action bar drives the platform one.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ActionBarActivity extends FragmentActivity {

	/**
	 * Each call gives a new wrapper around the platform bar, and null when the activity has none;
	 * appcompat's keeps one instance.
	 */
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

			@Override public int getDisplayOptions() { return bar.getDisplayOptions(); }
			@Override public void setDisplayOptions(int options) { bar.setDisplayOptions(options); }
			@Override public CharSequence getTitle() { return bar.getTitle(); }
			@Override public void setTitle(CharSequence title) { bar.setTitle(title); }
			@Override public void setCustomView(int resId) { bar.setCustomView(resId); }
			@Override public void setCustomView(View view) { bar.setCustomView(view); }
			@Override public View getCustomView() { return bar.getCustomView(); }
			@Override public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) { bar.setDisplayHomeAsUpEnabled(showHomeAsUp); }
			@Override public void setDisplayUseLogoEnabled(boolean useLogo) { bar.setDisplayUseLogoEnabled(useLogo); }
			@Override public void setDisplayShowHomeEnabled(boolean showHome) { bar.setDisplayShowHomeEnabled(showHome); }
			@Override public void setDisplayShowTitleEnabled(boolean showTitle) { bar.setDisplayShowTitleEnabled(showTitle); }
		};
	}

	/**
	 * As appcompat's, the menu's action views (a SearchView) are made in the action bar's themed
	 * context, so that they take the bar's colours.
	 */
	@Override
	public MenuInflater getMenuInflater() {
		return getActionBar() != null ? new MenuInflater(getActionBar().getThemedContext()) : super.getMenuInflater();
	}

	/**
	 * As appcompat does, the options menu is handed over wrapped: an item's SearchView sits in the
	 * bar inside a FrameLayout (so its layout params are FrameLayout's), while the item's
	 * getActionView still gives the SearchView itself.
	 */
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return super.onCreatePanelMenu(featureId, featureId == Window.FEATURE_OPTIONS_PANEL ? (Menu) wrap(menu, Menu.class) : menu);
	}

	private Object wrap(final Object target, Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("setActionView") && args[0] instanceof SearchView) {
				FrameLayout frame = new FrameLayout(this);
				frame.addView((View) args[0]);
				args[0] = frame;
			}
			Object result = invoke(method, target, args);
			if (method.getName().equals("getActionView") && result instanceof FrameLayout
					&& ((FrameLayout) result).getChildAt(0) instanceof SearchView) {
				return ((FrameLayout) result).getChildAt(0);
			}
			return result instanceof MenuItem ? (result == target ? proxy : wrap(result, MenuItem.class)) : result;
		});
	}

	private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
