/*
 * Switches the app's locale from a language tag such as en-US, setting both the JVM default locale
 * and the resource configuration.
 */
package com.sollaren.customappbuilder.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleManager {

    private LocaleManager()
    {}

    /**
     * Null or empty input changes nothing. The tag is split on hyphens: en-US gives language en
     * and country US, fr gives no country, and any third part is ignored.
     */
    public static void setLocale(Context context, String language) {
        if (!TextUtils.isEmpty(language)) {
            String[] lang = language.split("-");

            String countryCode = null;
            if(lang.length > 1){
                countryCode = lang[1];
            }

            updateResources(context, lang[0], countryCode);
        }
    }

    private static void updateResources(Context context, String languageCode, String countryCode) {
        Locale locale;
        if (TextUtils.isEmpty(countryCode)) {
            locale = new Locale(languageCode);
        } else {
            locale = new Locale(languageCode, countryCode);
        }
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
