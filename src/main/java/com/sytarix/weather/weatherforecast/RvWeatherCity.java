/*
 * Binds a list of saved city weather records to RecyclerView rows and opens a detail screen when a
 * row is tapped. The adapter and every ViewHolder hold the same ArrayList, so an item dropped by
 * removeItem is also gone for the click handler. The temperature unit is read from the "Info"
 * preferences on each bind, so a unit change shows the next time a row is rebound. While the
 * "FirstTime" preference reads "YES", each newly created ViewHolder also schedules a swipe hint
 * over its own row.
 */
package com.sytarix.weather.weatherforecast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;

public class RvWeatherCity extends RecyclerView.Adapter<RvWeatherCity.ViewHolder> {
    Context context;
    private ArrayList<information> alData;
    private LayoutInflater mInflater;
    String check;

    /**
     * The list is kept by reference. Later changes to it, by the caller or by removeItem, are what
     * getItemCount and onBindViewHolder see.
     */
    public RvWeatherCity(Context context, ArrayList<information> alData, String check) {
        this.context = context;
        this.alData = alData;
        this.mInflater = LayoutInflater.from(context);
        this.check = check;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.rv_cities_model, parent, false);
        // Every holder gets the same context, list and check string, so all rows share one list
        // with the adapter.
        return new RvWeatherCity.ViewHolder(view, context, alData, check);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        SharedPreferences prefs = context.getSharedPreferences("Info", Context.MODE_PRIVATE);
        // An unset key reads as an empty string, which does not equal "F", so it takes the Celsius
        // branch and the row shows °C.
        String unitTemp = prefs.getString("UnitTemp", "");

        String temperature = alData.get(position).getTemp();
        String unit = "F";
        if (unitTemp.equalsIgnoreCase("F")) {
            unit = "F";
            // Float.valueOf throws NumberFormatException if the stored temperature text is not
            // numeric. Double.parseDouble below does the same on the Celsius path.
            float mFahrenheit = Float.valueOf(temperature);
            float fahrenheit = Common.convertCelciusToFahrenheit(mFahrenheit);
            temperature = String.valueOf(fahrenheit);
        } else {
            unit = "C";
        }
        double toRound = Double.parseDouble(temperature);
        // Math.round rounds halves toward positive infinity: "21.5" gives 22 and "-3.5" gives -3,
        // so the row shows whole degrees such as "22°C".
        int value = (int) Math.round(toRound);

        holder.tvCity.setText(alData.get(position).getCity());
        holder.tvWeather.setText(value + "°" + unit + "  " + Common.ConvertString(alData.get(position).getWeatherCondition()));
        Common.getIcon(alData.get(position).getWeatherIcon(), holder.ivWeatherIcon);
        holder.tvClouds.setText(alData.get(position).getClouds() + "%");
        holder.tvHumidity.setText(alData.get(position).getHumidity() + "%");

    }

    /**
     * Removes the item from the list shared with every ViewHolder, then notifies only that row so
     * it animates out. The index must lie in 0..size-1, or ArrayList.remove throws
     * IndexOutOfBoundsException.
     */
    public void removeItem(int postion) {
        alData.remove(postion);
        notifyItemRemoved(postion);
    }

    @Override
    public int getItemCount() {
        return alData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ivWeatherIcon;
        TextView tvCity, tvClouds, tvWeather, tvHumidity;
        Context context;
        String check;
        /**
         * This is the adapter's own list, so positions from getAdapterPosition index the current
         * contents.
         */
        private ArrayList<information> alData;
        public RelativeLayout viewBackground, viewForeground;

        public ViewHolder(View view, Context context, ArrayList<information> alData, String check) {
            super(view);
            this.context = context;
            this.check = check;
            this.alData = alData;
            tvClouds = view.findViewById(R.id.tvClouds);
            tvCity = view.findViewById(R.id.tvCity);
            tvWeather = view.findViewById(R.id.tvWeather);
            tvHumidity = view.findViewById(R.id.tvHumidity);
            ivWeatherIcon = view.findViewById(R.id.ivWeatherIcon);
            viewBackground = view.findViewById(R.id.view_background);
            viewForeground = view.findViewById(R.id.view_foreground);


            SharedPreferences prefs = context.getSharedPreferences("Info", Context.MODE_PRIVATE);
            String firstTime = prefs.getString("FirstTime", "YES");
            // The flag turns "NO" only when a guide is dismissed, so every holder created before
            // that schedules its own hint.
            if (firstTime.equalsIgnoreCase("YES")) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        GuideView mGuideView = new GuideView.Builder(context)
                                .setTitle(context.getString(R.string.swipeLeft))
                                .setContentText(context.getString(R.string.swipeLeftTo))
                                .setGravity(Gravity.center)
                                .setDismissType(DismissType.targetView)
                                .setGuideListener(v -> {
                                    // Runs when the user taps the highlighted row
                                    // (DismissType.targetView). Writing "NO" stops holders created
                                    // after this from scheduling the hint.
                                    SharedPreferences prefs = context.getSharedPreferences("Info", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("FirstTime", "NO");
                                    editor.apply();
                                })
                                .setTargetView(view)
                                .setContentTextSize(12)
                                .setTitleTextSize(14)
                                .build();
                        mGuideView.show();
                    }
                }, 250);

            }

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Without a connection, a tap only shows a toast and starts no activity.
            if (!Common.isNetworkAvailable(context)) {
                Common.showToast(context, context.getString(R.string.no_internet));
                return;
            } else {
                // The position is read at click time, so it reflects removals made since the row
                // was bound. A row being removed has no position and opens nothing.
                final int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                Intent intent = new Intent(context, LocationDetailActivity.class);
                intent.putExtra("id", alData.get(pos).getCityId());
                // Besides the record's id, cached response, coordinates and city name, the detail
                // screen receives two fixed marker strings under "Check" and "LocationOff".
                intent.putExtra("Check", "Check");
                intent.putExtra("Response", alData.get(pos).getResponse());
                intent.putExtra("lat", alData.get(pos).getLat());
                intent.putExtra("lon", alData.get(pos).getLng());
                intent.putExtra("CityName", alData.get(pos).getCity());
                intent.putExtra("LocationOff", "Location");
                context.startActivity(intent);

            }

        }
    }

}
