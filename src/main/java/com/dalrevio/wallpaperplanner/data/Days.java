package com.dalrevio.wallpaperplanner.data;

import android.content.Context;

import com.dalrevio.wallpaperplanner.R;

/**
 * Day names as the user sees them (string resources) and as macros store them (fixed model names),
 * and the conversion of "-"-joined lists between the two.
 */
public class Days {

    private static final String[] MODELS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    private final String[] names;

    public Days(Context context) {
        names = new String[]{context.getString(R.string.monday), context.getString(R.string.tuesday),
                context.getString(R.string.wednesday), context.getString(R.string.thursday),
                context.getString(R.string.friday), context.getString(R.string.saturday),
                context.getString(R.string.sunday)};
    }

    public String Mon() { return names[0]; }
    public String Tue() { return names[1]; }
    public String Wed() { return names[2]; }
    public String Thu() { return names[3]; }
    public String Fri() { return names[4]; }
    public String Sat() { return names[5]; }
    public String Sun() { return names[6]; }

    public String Mon_model() { return MODELS[0]; }
    public String Tue_model() { return MODELS[1]; }
    public String Wed_model() { return MODELS[2]; }
    public String Thu_model() { return MODELS[3]; }
    public String Fri_model() { return MODELS[4]; }
    public String Sat_model() { return MODELS[5]; }
    public String Sun_model() { return MODELS[6]; }

    public String fromStringToModel(String days) {
        return convert(days, names, MODELS);
    }

    public String fromModelToString(String days) {
        return convert(days, MODELS, names);
    }

    /** A token found in from is replaced by its counterpart in to; any other token stays as it is. */
    private static String convert(String days, String[] from, String[] to) {
        String[] tokens = days.split("-");
        for (int i = 0; i < tokens.length; i++) {
            for (int j = 0; j < from.length; j++) {
                if (tokens[i].equals(from[j])) {
                    tokens[i] = to[j];
                    break;
                }
            }
        }
        return String.join("-", tokens);
    }
}
