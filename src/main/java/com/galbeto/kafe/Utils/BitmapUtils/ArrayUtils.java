package com.galbeto.kafe.Utils.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores string lists in one text column as a JSON array, and reads them back.
 */
public class ArrayUtils {

    public static String convertArrayToString(List<String> array) {
        if (array == null) {
            return null;
        }
        return new JSONArray(array).toString();
    }

    /**
     * A null, empty or unreadable value gives an empty list.
     */
    public static ArrayList<String> convertStringToArray(String value) {
        ArrayList<String> list = new ArrayList<>();
        if (value == null || value.isEmpty()) {
            return list;
        }
        try {
            JSONArray jsonArray = new JSONArray(value);
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
