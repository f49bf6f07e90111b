/*
 * Checks that Translations picks its strings by the JVM default locale: Slovak and English give
 * their own words, German falls back to English, an unknown key gives an empty string, and the
 * test language "xx" checks blank-line handling.
 */
package eu.obrarix.localization;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class TranslationsTest
{
	private static final String[] KEYS = {"piano_login_title", "piano_login_positive", "piano_login_negative",
			"piano_login_user_name_hint", "piano_login_password_hint", "piano_invalid_login_title",
			"piano_invalid_login_message", "piano_invalid_login_positive", "piano_invalid_login_negative"};

	@Test
	public void aKeyComesFromTheLanguagesAsset()
	{
		// The default locale is JVM-wide, so it is saved here and restored in finally to keep it
		// from leaking into other tests.
		Locale before = Locale.getDefault();
		try
		{
			Locale.setDefault(new Locale("sk"));
			assertEquals("Heslo", new Translations().translate("piano_login_password_hint"));
			// The key is the assertion message, so a failure names the key that has no
			// translation.
			for (String key : KEYS) assertNotEquals(key, "", new Translations().translate(key));

			Locale.setDefault(Locale.ENGLISH);
			assertEquals("Password", new Translations().translate("piano_login_password_hint"));
			for (String key : KEYS) assertNotEquals(key, "", new Translations().translate(key));
			// An unknown key yields "", so the non-empty checks above show that each key was
			// found.
			assertEquals("", new Translations().translate("no_such_key"));

			// A language without an asset falls back to English.
			Locale.setDefault(Locale.GERMAN);
			assertEquals("Password", new Translations().translate("piano_login_password_hint"));
		}
		finally
		{
			Locale.setDefault(before);
		}
	}

	@Test
	public void aBlankLineInTheLanguageFileIsSkipped()
	{
		Locale before = Locale.getDefault();
		try
		{
			Locale.setDefault(new Locale("xx"));
			assertEquals("Sign in", new Translations().translate("piano_login_title"));
			assertEquals("a=b", new Translations().translate("piano_login_positive"));
		}
		finally
		{
			Locale.setDefault(before);
		}
	}
}
