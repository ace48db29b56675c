/*
 * Backs a suggestion list for a search field. termsList holds the rows shown, while
 * termsFilterList is the full set that the filter searches. setData fills both lists, and
 * setSuggestions appends only to the shown rows. ValueFilter builds up to 10 matches off the UI
 * thread, with prefix matches first and then matches on a later word. publishResults then swaps
 * those matches in as the shown rows. Taps on a row's title or its delete button reach the
 * registered listener as "search" or "delete", with the row position and its term.
 */
package com.melrelio.copymethat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SuggestionAdapter extends BaseAdapter implements OnClickListener {
    /**
     * Rows currently shown; getCount, getItem and the click handlers all read this list.
     */
    private List<SearchHistory> termsList;
    /**
     * Unfiltered source for filter passes, replaced only by setData.
     */
    private List<SearchHistory> termsFilterList;
    Context mContext;
    OnSuggestionClickedListener mCallback;
    private ValueFilter valueFilter;

    public SuggestionAdapter(Activity mContext) {
        this.mContext = mContext;
        termsList = new ArrayList<>();
        termsFilterList = new ArrayList<>();
        // Creates the filter now, so getFilter always hands back this one instance.
        getFilter();
    }

    public void setOnSuggestionClickedListener(OnSuggestionClickedListener callback) {
        mCallback = callback;
    }

    /**
     * Fills both lists so the next filter pass searches the full set. The source list is replaced,
     * not changed, as a filter pass may be reading the old one on its own thread.
     */
    public void setData(List<SearchHistory> mSuggestions) {
        termsList.clear();
        termsList.addAll(mSuggestions);
        termsFilterList = new ArrayList<>(mSuggestions);
        notifyDataSetChanged();
    }


    /**
     * Appends only to the shown rows, so the next filter pass, which reads termsFilterList, will
     * not include these items. The "Needed" log is 10 minus the current count, which matches the
     * filter's cap.
     */
    public void setSuggestions(List<SearchHistory> suggestions) {
        Log.d("setSuggestions", "Suggestions: " + suggestions.size());
        Log.d("setSuggestions", "termsFilterList: " + termsFilterList.size());
        Log.d("setSuggestions", "termsList [Before]: " + termsList.size());
        Log.d("setSuggestions", "Needed: " + (10 - termsList.size()));
        termsList.addAll(suggestions);
        Log.d("setSuggestions", "termsList [After]: " + termsList.size());
        Log.d("setSuggestions", "=============================");
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return termsList.size();
    }

    @Override
    public Object getItem(int position) {
        return termsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as is; only a missing one is inflated.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            v = vi.inflate(R.layout.search_list_item, parent, false);
        }
        SearchHistory p = (SearchHistory) getItem(position);
        TextView title = v.findViewById(R.id.tvSearchTitle);
        title.setText(p.searchTerm);
        title.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The term is read from termsList when the tap happens, at the position captured
                // when the row was bound. mCallback must be set before any tap.
                mCallback.onSuggestionClick("search", position, termsList.get(position).searchTerm);

            }
        });

        ImageButton btnDelete = v.findViewById(R.id.btnDelete);
        // Both branches set the same color; only the delete button's visibility depends on the
        // flag.
        if (p.isGoogleSuggestion) {
            btnDelete.setVisibility(View.GONE);
            title.setTextColor(Color.parseColor("#000000"));
        } else {
            btnDelete.setVisibility(View.VISIBLE);
            title.setTextColor(Color.parseColor("#000000"));
        }
        btnDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCallback.onSuggestionClick("delete", position, termsList.get(position).searchTerm);
            }
        });

        return v;

    }

    public Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    @Override
    public void onClick(View v) {
    }

    public interface OnSuggestionClickedListener {
        public void onSuggestionClick(String type, int position, String searchTerm);
    }

    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Read once: setData on the UI thread may replace the field during this pass.
            List<SearchHistory> termsFilterList = SuggestionAdapter.this.termsFilterList;
            if (constraint != null && constraint.length() > 0) {
                List<SearchHistory> filterList = new ArrayList<>();
                ArrayList<SearchHistory> filterWord = new ArrayList<>();
                // The constraint is lowercased and quoted, so regex characters match literally.
                // The terms themselves are not lowercased. E.g. "Ap" becomes "ap": "apple pie"
                // matches at the start, while "green apple" fails here.
                Pattern patternStart = Pattern.compile("^" + Pattern.quote(constraint.toString().toLowerCase()));
                Pattern patternWord = Pattern.compile("\\b" + Pattern.quote(constraint.toString().toLowerCase()));

                for (int i = 0, l = termsFilterList.size(); i < l; i++) {
                    String searchTerm = termsFilterList.get(i).searchTerm;
                    Matcher matcher = patternStart.matcher(searchTerm);

                    Boolean isSelected = false;
                    if (matcher.find()) {
                        filterList.add(termsFilterList.get(i));
                        // The loop stops as soon as 10 prefix matches exist, so no further word
                        // matches are collected.
                        if (filterList.size() >= 10) {
                            break;
                        }
                        isSelected = true;
                    }
                    if (!isSelected) {
                        // Only the text after the first space is tested for a word-start match,
                        // since the first word was already covered by patternStart. E.g. "green
                        // apple" splits into "green" and "apple", and "apple" matches "\bap".
                        String[] parts = searchTerm.split(" ", 2);
                        if (parts.length > 1) {
                            if (patternWord.matcher(parts[1]).find()) {
                                filterWord.add(termsFilterList.get(i));
                            }
                        }
                    }
                }
                // Word matches fill whatever room is left after the prefix matches, up to 10 rows
                // in total.
                if (filterList.size() < 10) {
                    for (int i = 0, l = filterWord.size(); i < l; i++) {
                        filterList.add(filterWord.get(i));
                        if (filterList.size() >= 10) {
                            break;
                        }
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                // An empty constraint returns a copy of termsFilterList, so that termsList never
                // becomes the same list object.
                synchronized (this) {
                    results.count = termsFilterList.size();
                    results.values = new ArrayList<>(termsFilterList);
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Runs on the UI thread and makes the filter's new list the shown rows.
            termsList = (ArrayList<SearchHistory>) results.values;
            notifyDataSetChanged();

        }
    }
}
