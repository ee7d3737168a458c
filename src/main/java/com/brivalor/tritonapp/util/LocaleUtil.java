package com.brivalor.tritonapp.util;

import android.text.TextUtils;

import com.brivalor.util.Assert;

import java.util.Locale;

/**
 * CAUTION! Locale names and locale description can be localized in JRE libraries.
 * Untranslated strings doesn't mean that the code is buggy or that there is an error in the library.
 */
public abstract class LocaleUtil {
    /**
     * Prefix for assertion messages.
     */
    private final static String TAG = "LocaleUtil";


    /**
     * Normalize ISO-3166-2 Alpha-2 country code
     * Ex.: ca -> CA
     */
    public static String normalizeCountryCode(String countryCode) {
        // Returns null when the input is empty, null or not two characters after trimming, e.g.
        // " ca " -> "CA", "can" -> null.
        String normalizedCountryCode = null;

        if (TextUtils.isEmpty(countryCode)) {
            Assert.fail(TAG + ": Country code is empty or null.");
        }
        else {
            // Trimming happens from two characters up, so a one-letter input with padding is
            // rejected.
            if (countryCode.length() >= 2) {
                countryCode = countryCode.trim();
            }

            if (countryCode.length() != 2) {
                Assert.fail(TAG + ": ISO3166-2 country codes must be exactly 2 characters: \"" + countryCode + "\"");
            }
            else {
                // Upper-cased in English, so an i stays an I whatever the device's language.
                normalizedCountryCode = countryCode.toUpperCase(Locale.ENGLISH);
            }
        }

        return normalizedCountryCode;
    }


    /**
     * Accepts "fr" or "fr-ca" style codes; the five-character form becomes "fr_CA" because the third
     * character is always replaced by '_'. Other lengths return null.
     */
    public static String normalizeLanguage(String locale) {
        String normalizedLocale = null;

        if (TextUtils.isEmpty(locale)) {
            Assert.fail(TAG + ": Locale code is empty or null.");
        }
        else {
            if (locale.length() >= 2) {
                locale = locale.trim();
            }

            if (locale.length() != 2 && locale.length() != 5) {
                Assert.fail(TAG + ": ISO639-1 language codes must be exactly 2 or 5 characters: \"" + locale + "\"");
            }
            else {
                final StringBuilder stringBuilder = new StringBuilder(locale);

                // First two characters are lower case (language code characters)
                stringBuilder.setCharAt(0, Character.toLowerCase(stringBuilder.charAt(0)));
                stringBuilder.setCharAt(1, Character.toLowerCase(stringBuilder.charAt(1)));

                // If there is a third and forth character (country)
                if (stringBuilder.length() == 5) {
                    stringBuilder.setCharAt(2, '_');
                    stringBuilder.setCharAt(3, Character.toUpperCase(stringBuilder.charAt(3)));
                    stringBuilder.setCharAt(4, Character.toUpperCase(stringBuilder.charAt(4)));
                }

                normalizedLocale = stringBuilder.toString();
            }
        }

        return normalizedLocale;
    }


    /**
     * Get the localized country from a ISO-3166-2 alpha-2 country code.
     */
    public static String getLocalizedCountry(String countryCode) {
        if (countryCode == null) return null;
        // The display name is given in the device language, e.g. "CA" reads "Canada" or "Kanada".
        final Locale locale = new Locale(Locale.getDefault().getLanguage(), countryCode);
        return locale.getDisplayCountry();
    }


    /**
     * Get the localized language from a ISO-639-1 language code
     * (followed by an optional ISO-3166-2 alpha-2 country code)
     */
    public static String getLocalizedLanguage(String localeCode) {
        if (localeCode == null) return null;

        // Only the first character is capitalised, since some languages return lowercase names
        // such as "français".
        String languageName = new Locale(localeCode.split("[_-]")[0]).getDisplayLanguage();

        // Capitalize
        if (Character.isLowerCase(languageName.charAt(0))) {
            languageName = languageName.substring(0, 1).toUpperCase(Locale.getDefault()) + languageName.substring(1);
        }

        return languageName;
    }
}
