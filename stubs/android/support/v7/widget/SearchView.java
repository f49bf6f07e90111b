// Stands in for appcompat-v7's android.support.v7.widget.SearchView (served only from Google's own
// repository): a search field that opens from its search button and closes from its close
// button, with appcompat's child tree (which the reader walks by index) and the members the code
// calls.
package android.support.v7.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchView extends LinearLayout {

	public interface OnCloseListener {
		boolean onClose();
	}

	public interface OnQueryTextListener {
		boolean onQueryTextSubmit(String query);

		boolean onQueryTextChange(String newText);
	}

	private final ImageView mSearchButton;
	private final LinearLayout mEditFrame;
	private final EditText mQueryTextView;

	private OnClickListener mOnSearchClickListener;
	private OnCloseListener mOnCloseListener;
	private OnQueryTextListener mOnQueryTextListener;
	private String mOldQueryText = "";

	public SearchView(Context context) {
		super(context);
		// appcompat's order: search bar (badge, search button, edit frame (magnifier, search plate
		// (query text, close button))).
		LinearLayout searchBar = new LinearLayout(context);
		TextView badge = new TextView(context);
		badge.setVisibility(GONE);
		searchBar.addView(badge);
		mSearchButton = new ImageView(context);
		mSearchButton.setImageResource(android.R.drawable.ic_menu_search);
		searchBar.addView(mSearchButton);
		mEditFrame = new LinearLayout(context);
		ImageView magnifier = new ImageView(context);
		magnifier.setVisibility(GONE);
		mEditFrame.addView(magnifier);
		LinearLayout searchPlate = new LinearLayout(context);
		mQueryTextView = new EditText(context);
		mQueryTextView.setSingleLine(true);
		mQueryTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchPlate.addView(mQueryTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		ImageView closeButton = new ImageView(context);
		closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		searchPlate.addView(closeButton);
		mEditFrame.addView(searchPlate, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		searchBar.addView(mEditFrame, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(searchBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setIconified(true);

		mSearchButton.setOnClickListener(v -> {
			setIconified(false);
			mQueryTextView.requestFocus();
			if (mOnSearchClickListener != null) {
				mOnSearchClickListener.onClick(SearchView.this);
			}
		});
		// An empty field closes (unless the listener takes the close); otherwise it is emptied.
		closeButton.setOnClickListener(v -> {
			if (TextUtils.isEmpty(mQueryTextView.getText())) {
				if (mOnCloseListener == null || !mOnCloseListener.onClose()) {
					clearFocus();
					setIconified(true);
				}
			} else {
				// Only empties the field; appcompat's also refocuses it and shows the keyboard.
				mQueryTextView.setText("");
			}
		});
		mQueryTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newText = s.toString();
				if (mOnQueryTextListener != null && !newText.equals(mOldQueryText)) {
					mOnQueryTextListener.onQueryTextChange(newText);
				}
				mOldQueryText = newText;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mQueryTextView.setOnEditorActionListener((v, actionId, event) -> {
			submit();
			return true;
		});
	}

	public void setQueryHint(CharSequence hint) {
		mQueryTextView.setHint(hint);
	}

	public void setOnSearchClickListener(OnClickListener listener) {
		mOnSearchClickListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		mOnQueryTextListener = listener;
	}

	/**
	 * Sets the text (null empties it); with submit, a text that is not blank is submitted.
	 */
	public void setQuery(CharSequence query, boolean submit) {
		mQueryTextView.setText(query);
		mQueryTextView.setSelection(mQueryTextView.length());
		if (submit) {
			submit();
		}
	}

	/**
	 * Empties the field and closes it to its search button.
	 */
	public void onActionViewCollapsed() {
		setQuery("", false);
		clearFocus();
		setIconified(true);
	}

	/**
	 * Private here and only swaps the views; appcompat's public setIconified also runs the close
	 * or search-click handling.
	 */
	private void setIconified(boolean iconified) {
		mSearchButton.setVisibility(iconified ? VISIBLE : GONE);
		mEditFrame.setVisibility(iconified ? GONE : VISIBLE);
	}

	/**
	 * Without a listener that takes the text, the keyboard goes away.
	 */
	private void submit() {
		String query = mQueryTextView.getText().toString();
		if (TextUtils.getTrimmedLength(query) > 0
				&& (mOnQueryTextListener == null || !mOnQueryTextListener.onQueryTextSubmit(query))) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}
}
