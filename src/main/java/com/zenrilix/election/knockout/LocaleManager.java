/*
 * Stores the app's chosen language string in the default shared preferences and builds a Context
 * whose resources use a Locale made from that string. setLocale reads the stored string, falling
 * back to the device's default language, and hands it to setNewLocale, which writes it back and
 * then builds the new Context. Strings such as "pt" or "pt-BR" are split at the first hyphen into
 * language and region codes. getLocale does not use the store: it maps the device default locale
 * onto a fixed set of language-region pairs.
 */
package com.zenrilix.election.knockout;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleManager
{
    public static final String CURRENT_LOCALE_KEY = "current_language";

    /**
     * Uses commit, a synchronous write, so the value is stored before setNewLocale goes on to
     * build the Context; a null context or language writes nothing.
     */
    private static void saveLanguage(Context context, String newLanguage)
    {
        if (context != null && newLanguage != null)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(CURRENT_LOCALE_KEY, newLanguage);
            editor.commit();
        }
    }

    /**
     * Returns the input context itself when either argument is null. Example: "pt-BR" gives
     * Locale("pt", "BR"), and "de" gives Locale("de", "") with an empty region.
     */
    private static Context createLocaleContext(Context context, String newLanguage)
    {
        if (context == null || newLanguage == null)
        {
            return context;
        }

        String newLocaleCode = getLocaleCode(newLanguage);
        String newRegionCode = getRegionCode(newLanguage);

        Locale newLocale = new Locale(newLocaleCode, newRegionCode);
        Resources resources = context.getResources();
        // The configuration is copied so the original context's resources keep their locale; only
        // the returned Context uses the new one, so callers must use the return value.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(newLocale);
        return context.createConfigurationContext(configuration);
    }

    public static Locale getLocale()
    {
        String updatedLocale = "en_US";

        Locale currentDefaultLocale = Locale.getDefault();
        
        // Matches on the prefix of the default locale's text form, so "de_AT" becomes "de_DE";
        // anything not listed, such as "ja_JP", keeps the "en_US" starting value.
        if (currentDefaultLocale.toString().startsWith("en")) updatedLocale = "en_US";
        else if (currentDefaultLocale.toString().startsWith("de")) updatedLocale = "de_DE";
        else if (currentDefaultLocale.toString().startsWith("fr")) updatedLocale = "fr_FR";
        else if (currentDefaultLocale.toString().startsWith("it")) updatedLocale = "it_IT";
        else if (currentDefaultLocale.toString().startsWith("ko")) updatedLocale = "ko_KR";
        else if (currentDefaultLocale.toString().startsWith("ru")) updatedLocale = "ru_RU";
        else if (currentDefaultLocale.toString().startsWith("tr")) updatedLocale = "tr_TR";
        else if (currentDefaultLocale.toString().startsWith("pt")) updatedLocale = "pt_BR";
        else if (currentDefaultLocale.toString().startsWith("es")) updatedLocale = "es_MX";

        // Every mapped value has the form ll_RR, so index 2 is the underscore: "pt_BR" gives
        // language "pt" and region "BR".
        return new Locale(updatedLocale.substring(0, 2), updatedLocale.substring(3));
    }
    
    /**
     * An empty string becomes the device's default language; with a hyphen only the part before
     * the first one is kept, so "zh-Hant-TW" gives "zh".
     */
    public static String getLocaleCode(String language)
    {
        String result = language;
        if (language.isEmpty())
        {
            result = Locale.getDefault().getLanguage();
        }
        else if (language.contains("-"))
        {
            String[] componentParts = language.split("-", 2);
            result = componentParts[0];
        }
        
        return result;
    }

    /**
     * Returns the text after the first hyphen, or an empty string when there is none; the split
     * limit of 2 keeps later hyphens, so "zh-Hant-TW" gives "Hant-TW".
     */
    public static String getRegionCode(String language)
    {
        String result = "";
        
        if (language.contains("-"))
        {
            String[] componentParts = language.split("-", 2);
            result = componentParts[1];
        }
        
        return result;
    }

    public static String getSavedLanguage(Context context)
    {
        if (context == null)
        {
            return "";
        }

        String currentLanguage = Locale.getDefault().getLanguage();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String preferredLanguage = preferences.getString(CURRENT_LOCALE_KEY, null);

        if (preferredLanguage == null)
        {
            preferredLanguage = currentLanguage;
        }

        return preferredLanguage;
    }

    public static Context setLocale(Context context)
    {
        String preferredLanguage = getSavedLanguage(context);
        return setNewLocale(context, preferredLanguage);
    }

    public static Context setNewLocale(Context context, String newLanguage)
    {
        saveLanguage(context, newLanguage);
        return createLocaleContext(context, newLanguage);
    }
}
