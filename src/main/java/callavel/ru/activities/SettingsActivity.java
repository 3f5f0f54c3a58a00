package callavel.ru.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import callavel.ru.R;

/**
 * Keeps the app's settings (session token, uid, user name and avatar) in SharedPreferences and
 * maps object type keys (the items of R.array.object_types) to their localized names and icons.
 * Only static members are used; init must run first (App.onCreate does it).
 */
public class SettingsActivity {

    private static Context sContext;
    private static SharedPreferences sPreferences;

    // Type keys of R.array.object_types (read in init); the arrays below give, in the same order,
    // each key's name, small (tab) and big icon.
    private static String[] sTypes = {};
    private static final int[] TYPE_NAMES = {
            R.string.type_arachnids, R.string.type_plants, R.string.type_mollusks,
            R.string.type_crustaceans, R.string.type_insects, R.string.type_fishes,
            R.string.type_amphibia, R.string.type_reptiles, R.string.type_birds,
            R.string.type_mammals, R.string.type_templight, R.string.type_humidity,
            R.string.type_metering, R.string.type_habitat
    };
    private static final int[] TYPE_ICONS = {
            R.drawable.indicator_arachnids, R.drawable.indicator_plants, R.drawable.indicator_mollusks,
            R.drawable.indicator_crustaceans, R.drawable.indicator_insects, R.drawable.indicator_fishes,
            R.drawable.indicator_amphibia, R.drawable.indicator_reptiles, R.drawable.indicator_birds,
            R.drawable.indicator_mammals, R.drawable.indicator_templight, R.drawable.indicator_humidity,
            R.drawable.indicator_metering, R.drawable.indicator_habitat
    };
    private static final int[] TYPE_ICONS_BIG = {
            R.drawable.indicator_arachnids_big, R.drawable.indicator_plants_big,
            R.drawable.indicator_mollusks_big, R.drawable.indicator_crustaceans_big,
            R.drawable.indicator_insects_big, R.drawable.indicator_fishes_big,
            R.drawable.indicator_amphibia_big, R.drawable.indicator_reptiles_big,
            R.drawable.indicator_birds_big, R.drawable.indicator_mammals_big,
            R.drawable.indicator_templight_big, R.drawable.indicator_humidity_big,
            R.drawable.indicator_metering_big, R.drawable.indicator_habitat_big
    };

    public static void init(Context context) {
        sContext = context;
        sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sTypes = context.getResources().getStringArray(R.array.object_types);
    }

    /**
     * Returns the stored value, or "" when nothing is stored under the key.
     */
    public static String getStringValue(String key) {
        return sPreferences.getString(key, "");
    }

    /**
     * Stores the value at once (commit), since the process may be ended right afterwards.
     */
    public static void setStringValue(String key, String value) {
        sPreferences.edit().putString(key, value).commit();
    }

    private static int indexOfType(String type) {
        for (int i = 0; i < sTypes.length; i++) {
            if (sTypes[i].equals(type)) return i;
        }
        return -1;
    }

    /**
     * Localized name of an object type; an unknown key is returned as it is.
     */
    public static String getTypeNameLocaled(String type) {
        int i = indexOfType(type);
        return i < 0 ? type : sContext.getString(TYPE_NAMES[i]);
    }

    /**
     * Small (tab) icon of an object type; 0 (no icon) for an unknown key.
     */
    public static int getTypeIconId(String type) {
        int i = indexOfType(type);
        return i < 0 ? 0 : TYPE_ICONS[i];
    }

    /**
     * Big icon of an object type; 0 (no icon) for an unknown key.
     */
    public static int getTypeIconBigId(String type) {
        int i = indexOfType(type);
        return i < 0 ? 0 : TYPE_ICONS_BIG[i];
    }
}
