package eu.obrarix.localization;

import eu.obrarix.Piano;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * Class provide simple language file localization.
 * Language resource file must be in standard java resources directory within assets folder.
 * <br>File name has following format: "piano-lang-[ENG-2-LETTERS-LANGUAGE-CODE].txt"
 * e.g.: "piano-lang-en.txt"
 * <br>File content must have following format:
 * <br>[KEY(MUST NOT CHANGE]=[TRANSLATION]
 * e.g.: "paywall-message=User unlimited account required for access"
 */
public class Translations {
    /**
     * Stays null until the first translate call loads the file; it also stays null when neither
     * language file is found, so every call retries the load.
     */
    protected HashMap<String, String> translations;

    /**
     * Method return locale 2 letter language code
     * @return 2 letter language code
     */
    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Translate key and value conform language file based on locale assets.
     * @param key translatable text key
     * @return translated text value
     */
    public String translate(String key) {
        String res = "";
        // Loads lazily on first use; a failed read leaves the map null, so later calls try again
        // instead of caching the failure.
        if(translations == null){
            try {
                translations = loadTranslations();
            } catch (IOException e) {
                translations = null;
            }
        }

        // A missing key, or no file at all, yields an empty string rather than null.
        if(translations != null &&  translations.containsKey(key)){
            res = translations.get(key);
        }

        return res;
    }

    /**
     * Writes the translations field as a side effect and returns the same map; an empty file
     * returns null.
     */
    protected HashMap<String, String> loadTranslations() throws IOException, NullPointerException{
        InputStream is = getClass().getResourceAsStream("/assets/piano-lang-" + getLanguageCode() + ".txt");
        // Falls back to the English file when the device language has none, for example "de" with
        // no piano-lang-de.txt present.
        if(is == null){
            is = getClass().getResourceAsStream("/assets/piano-lang-en.txt");
        }
        if(is == null){
            return null;
        }
        BufferedReader br = new BufferedReader( new InputStreamReader(is));
        try {
            String line = br.readLine();
            if(line!=null){
                translations = new HashMap<String, String>();
            }
            while (line != null) {

                // Splits at the first "=" only, so a value may contain "="; a line without "=",
                // such as a blank one, is skipped.
                String[] keyValue = line.split("=", 2);

                if (keyValue.length == 2) {
                    translations.put(keyValue[0], keyValue[1]);
                    Piano.showSystemOut("key " + keyValue[0] + " key exists " + translations.containsKey(keyValue[0]) + " value " + translations.get(keyValue[0]));
                }
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        return translations;
    }
}
