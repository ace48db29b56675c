/*
 * Keeps the user's search history in SharedPreferences as a JSON list of SearchHistory, serialized
 * with Gson. The list is stored in the AppConstant.FILE_PREFERENCE_NAME file under a key equal to
 * the uid from the activity's own preferences. Each method reads the whole list, changes it and
 * writes it back, with the newest term at index 0. checkAndUpdateSearchTerm either moves an
 * existing term to the front or inserts a new one. onCheckSearchTermsCount trims the list once it
 * reaches AppConstant.MAX_SEARCH_TERMS.
 */
package com.melrelio.copymethat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SuggestionService {

    /**
     * With no stored uid, the key "0" is used.
     */
    public static String getUID(Activity activity) {
        String uid = "0";
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        uid = pref.getString("uid", "0");
        return uid;
    }

    public static List<SearchHistory> getSearchHistoryFromPreference(Activity activity) {
        List<SearchHistory> mSuggestions = new ArrayList<>();

        SharedPreferences history = activity.getSharedPreferences(AppConstant.FILE_PREFERENCE_NAME, Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = history.getString(getUID(activity), "");
        // An empty string means nothing is stored under this uid yet.
        if (json.isEmpty()) {
            mSuggestions = new ArrayList<>();
        } else {
            mSuggestions =
                    gson.fromJson(json, new TypeToken<List<SearchHistory>>() {
                    }.getType());
        }

        return mSuggestions;
    }

    public static void saveUserSearch(Activity activity, String search_text) {
        SearchHistory searchHistory = new SearchHistory();
        // Stored lowercased, matching the lowercased constraint the adapter's filter compares
        // against.
        searchHistory.searchTerm = search_text.toLowerCase();
        searchHistory.isGoogleSuggestion = false;
        List<SearchHistory> mSuggestions = getSearchHistoryFromPreference(activity);
        // Inserted at the front with no check for duplicates; checkAndUpdateSearchTerm performs
        // that check before calling here.
        mSuggestions.add(0, searchHistory);
        saveSearchHistoryToPreference(activity, mSuggestions);
    }

    public static void checkAndUpdateSearchTerm(Activity activity, String search_text, int pos) {
        List<SearchHistory> mSuggestions = new ArrayList<>();
        SharedPreferences history = activity.getSharedPreferences(AppConstant.FILE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = history.getString(getUID(activity), "");
        if (json.isEmpty()) {
            mSuggestions = new ArrayList<>();
        } else {
            mSuggestions =
                    gson.fromJson(json, new TypeToken<List<SearchHistory>>() {
                    }.getType());
        }
        if (mSuggestions.size() == 0) {
            saveUserSearch(activity, search_text);
        } else {
            boolean ischeck = false;
            // The comparison ignores case, and the last matching index wins, overwriting the pos
            // argument.
            for (int i = 0; i < mSuggestions.size(); i++) {
                if (mSuggestions.get(i).searchTerm.equalsIgnoreCase(search_text)) {
                    ischeck = true;
                    pos = i;
                }
            }
            if (ischeck) {
                // move selected suggestion at top
                moveSelectedSuggestionAtTop(activity, pos);
            } else {
                saveUserSearch(activity, search_text);
            }
        }
    }

    public static void moveSelectedSuggestionAtTop(Activity activity, int pos) {
        List<SearchHistory> terms = new ArrayList<>();

        SharedPreferences history = activity.getSharedPreferences(AppConstant.FILE_PREFERENCE_NAME, Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = history.getString(getUID(activity), "");
        if (json.isEmpty()) {
            terms = new ArrayList<>();
        } else {
            terms =
                    gson.fromJson(json, new TypeToken<List<SearchHistory>>() {
                    }.getType());
        }

        SearchHistory searchHistory = terms.get(pos);
        // Shifts each earlier entry down one place. E.g. with pos 2 and [a, b, c], the list
        // becomes [a, a, b], then c is put at 0, giving [c, a, b].
        while (pos > 0) {
            terms.set(pos, terms.get(pos - 1));
            pos--;
        }
        terms.set(0, searchHistory);
        saveSearchHistoryToPreference(activity, terms);
    }


    public static void saveSearchHistoryToPreference(Activity activity, List<SearchHistory> mSuggestions) {
        SharedPreferences history = activity.getSharedPreferences(AppConstant.FILE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorhistory = history.edit();
        Gson gson = new Gson();
        String json = gson.toJson(mSuggestions);
        editorhistory.putString(getUID(activity), json);
        // commit writes synchronously, so the next read in any of these methods sees the new list.
        editorhistory.commit();
    }

    public static void onCheckSearchTermsCount(Activity activity) {
        List<SearchHistory> mSuggestions = new ArrayList<>();
        SharedPreferences history = activity.getSharedPreferences(AppConstant.FILE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = history.getString(getUID(activity), "");
        if (!json.isEmpty()) {
            mSuggestions =
                    gson.fromJson(json, new TypeToken<List<SearchHistory>>() {
                    }.getType());
            // At or above the cap, only the sublist from AppConstant.MIN_RANGE up to
            // AppConstant.MAX_RANGE (exclusive) is written back.
            if (mSuggestions.size() >= AppConstant.MAX_SEARCH_TERMS) {
                saveSearchHistoryToPreference(activity, mSuggestions.subList(AppConstant.MIN_RANGE, AppConstant.MAX_RANGE));
            }
        }
    }

    public static void deleteSuggestionFromList(Activity activity, int position, String search_text) {
        int pos = 0;
        List<SearchHistory> mSuggestions = getSearchHistoryFromPreference(activity);
        // Comparison ignores case, and the last matching entry is the one removed.
        for (int i = 0; i < mSuggestions.size(); i++) {
            if (search_text.equalsIgnoreCase(mSuggestions.get(i).searchTerm))
                pos = i;
        }

        mSuggestions.remove(pos);
        saveSearchHistoryToPreference(activity, mSuggestions);
    }
}
