/*
 * Supplies city suggestions to a list view. It keeps the full list passed in and a shown list that
 * starts empty. The filter it returns rebuilds the shown list from the full list by
 * case-insensitive name prefix, and publishResults swaps that list in and notifies, so getCount,
 * getItem and getView read only the filtered rows. Rows are inflated once and reused through a
 * view holder stored in each view's tag.
 */
package com.sytarix.weather.weatherforecast.searchview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytarix.weather.weatherforecast.R;
import com.sytarix.weather.weatherforecast.information;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    private Drawable suggestionIcon;
    private boolean ellipsize;
    /**
     * Rows currently shown; empty until the first non-empty query publishes a result.
     */
    ArrayList<information> data;
    /**
     * Full source list, held by reference and scanned on every filter pass.
     */
    ArrayList<information> alData;

    public SearchAdapter(Context context, ArrayList<information> array, Drawable drawable, boolean ellipsize) {
        inflater = LayoutInflater.from(context);
        data = new ArrayList<>();
        alData = array;
        suggestionIcon = drawable;
        this.ellipsize = ellipsize;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();

                // An empty or null query leaves values null, so publishResults keeps the previous
                // rows rather than clearing them.
                if (!TextUtils.isEmpty(charSequence)) {
                    ArrayList<information> filteredArray = new ArrayList<>();
                    for (information dbRow : alData) {
                        // Both sides are lowercased, so "lo" matches "London" and "Los Angeles"
                        // but not "Oslo", which only contains it.
                        if (dbRow.getName().toLowerCase().startsWith(charSequence.toString().toLowerCase())) {
                            filteredArray.add(dbRow);
                        }
                    }

                    results.values = filteredArray;
                    results.count = filteredArray.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Values are null only for an empty query; a query with no matches publishes an
                // empty list and clears the rows.
                if (filterResults.values != null) {
                    data = (ArrayList<information>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the filter changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SearchAdapter.SuggestionsViewHolder holder;
        // A new row is inflated and given a holder; a recycled row reuses the holder from its tag,
        // skipping the view lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.suggest_item, viewGroup, false);
            holder = new SearchAdapter.SuggestionsViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (SearchAdapter.SuggestionsViewHolder) view.getTag();
        }
        holder.textView.setText(data.get(i).getName());
        // Second line joins the admin area and country, e.g. "Ontario, Canada".
        holder.tvState.setText(data.get(i).getAdminName1() + ", " + data.get(i).getCountryName());
        // Runs on every bind, but nothing resets a row when ellipsize is false.
        if (ellipsize) {
            holder.textView.setSingleLine();
            holder.textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        return view;
    }

    private class SuggestionsViewHolder {
        TextView textView;
        ImageView imageView;
        TextView tvState;

        public SuggestionsViewHolder(View view) {
            textView = view.findViewById(R.id.suggestion_text);
            tvState = view.findViewById(R.id.tvState);
            // The icon view is looked up only when a drawable was given, so imageView stays null
            // otherwise.
            if (suggestionIcon != null) {
                imageView = view.findViewById(R.id.suggestion_icon);
                imageView.setImageDrawable(suggestionIcon);
            }
        }
    }
}
