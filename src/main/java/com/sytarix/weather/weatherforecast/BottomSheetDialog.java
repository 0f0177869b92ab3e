/*
 * Shows a Material bottom sheet with a sideways-scrolling row of forecast cards, one per
 * information item, under a date header. The constructor stores the list and context, then calls
 * create, which inflates the sheet, makes its container transparent with side padding and attaches
 * the inner adapter. The adapter rebinds each card from the shared list and rereads the time
 * format, temperature unit and wind unit from the Info preferences on every bind, so settings
 * changes appear on cards bound afterwards. Each bind also rewrites the shared date header with
 * the bound entry's day.
 */
package com.sytarix.weather.weatherforecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

public class BottomSheetDialog extends com.google.android.material.bottomsheet.BottomSheetDialog {
    private static BottomSheetDialog instance;
    private Context context;
    ArrayList<information> alData = new ArrayList<>();
    /**
     * alData and context are assigned before create() runs because create builds the adapter from
     * both and reads resources through context; calling it earlier would find those fields null.
     */
    public BottomSheetDialog(Context context,ArrayList<information> alData) {
        super(context);
        this.alData = alData;
        this.context = context;
        this.create();
    }
    /**
     * Returns the held instance when one is set, ignoring the passed context and list; otherwise
     * builds a fresh dialog from them.
     */
    public static BottomSheetDialog getInstance(Context context,ArrayList<information> alData) {
        if(instance == null){
            return new BottomSheetDialog(context,alData);
        }else {
            return instance;
        }
    }
    @Override
    public void create() {
        // Inflated without a parent; setContentView wraps it in the sheet's container, so the
        // getParent lookups below work only after that call.
        View mView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        setContentView(mView);
        final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) mView.getParent());
        BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                Log.e("NewState",String.valueOf(newState));
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        };
        ((CoordinatorLayout.LayoutParams) ((View) mView.getParent()).getLayoutParams()).getBehavior();
        ((View) mView.getParent()).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        ((View) mView.getParent()).setPadding(30, 0, 30, 0);
        RecyclerView rvDays = mView.findViewById(R.id.rvDays);
        TextView tvDate = mView.findViewById(R.id.tvDate);
        // Horizontal and not reversed, so the cards scroll sideways in list order.
        rvDays.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The adapter gets an empty check string and the header TextView, which it overwrites on
        // each bind; the list is handed over by reference, so the dialog and adapter share it.
        RvWeatherHours rvWeatherHours = new RvWeatherHours(context, alData,"",tvDate);
        rvDays.setAdapter(rvWeatherHours);
    }
    /**
     * Binds one rv_hourly_model card per list item, with the adapter position used directly as the
     * list index; an empty list shows no cards and leaves the header with its layout text.
     */
    public class RvWeatherHours extends RecyclerView.Adapter<RvWeatherHours.ViewHolder> {
        private ArrayList<information> alData;
        private LayoutInflater mInflater;
        Context context;
        String check;
        TextView textView;
        // data is passed into the constructor
        public RvWeatherHours(Context context, ArrayList<information> alData,String check,TextView textView) {
            this.context = context;
            this.alData = alData;
            this.mInflater = LayoutInflater.from(context);
            this.check = check;
            this.textView = textView;
        }
        @Override
        public RvWeatherHours.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.rv_hourly_model, parent, false);
            return new RvWeatherHours.ViewHolder(view,context,alData,check);
        }
        // binds the data to the views of each item
        @Override
        public void onBindViewHolder(final RvWeatherHours.ViewHolder holder, final int position) {
            // Read on every bind, so a changed setting applies to cards bound afterwards without
            // rebuilding the adapter.
            SharedPreferences prefs = context.getSharedPreferences("Info", Context.MODE_PRIVATE);
            String timeformat = prefs.getString("TimeFormat", "");
            String format = "";
            // Only the value 12 gives a 12-hour clock; any other value, including the empty
            // default, gives 24-hour, so 15:05 local time shows as 03:05 PM or 15:05.
            if(timeformat.equalsIgnoreCase("12")){
                format = "hh:mm a";
            }else{
                format = "HH:mm";
            }
            // Date and time zone are stored as strings and parsed with Long.parseLong, so a non-numeric
            // value throws NumberFormatException.
            holder.tvTime.setText(Common.Epoch2DateString(Long.parseLong(alData.get(position).getDate()), format,Long.parseLong(alData.get(position).getTimeZone())));
            Log.e("ValueThunder",alData.get(position).getShortDescription());
            // Maps the English condition name, ignoring case, to a localized string. A name
            // outside this list leaves tvWeather as it was, so a recycled card keeps the text of
            // the entry it showed before.
            if(alData.get(position).getShortDescription().equalsIgnoreCase("Thunderstorm")){
                holder.tvWeather.setText(context.getString(R.string.thunderstorm));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Drizzle")){
                holder.tvWeather.setText(context.getString(R.string.drizzle));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Rain")){
                holder.tvWeather.setText(context.getString(R.string.rain));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Snow")){
                holder.tvWeather.setText(context.getString(R.string.snow));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Mist")){
                holder.tvWeather.setText(context.getString(R.string.mist));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Smoke")){
                holder.tvWeather.setText(context.getString(R.string.smoke));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Haze")){
                holder.tvWeather.setText(context.getString(R.string.haze));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Dust")){
                holder.tvWeather.setText(context.getString(R.string.dust));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Fog")){
                holder.tvWeather.setText(context.getString(R.string.fog));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Sand")){
                holder.tvWeather.setText(context.getString(R.string.sand));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Ash")){
                holder.tvWeather.setText(context.getString(R.string.ash));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Squall")){
                holder.tvWeather.setText(context.getString(R.string.squall));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Tornado")){
                holder.tvWeather.setText(context.getString(R.string.tornado));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Clear")){
                holder.tvWeather.setText(context.getString(R.string.clear));
            }else if(alData.get(position).getShortDescription().equalsIgnoreCase("Clouds")){
                holder.tvWeather.setText(context.getString(R.string.clouds));
            }
            Common.getIcon(alData.get(position).getWeatherIcon(), holder.ivWeatherIcon);
            holder.tvClouds.setText(alData.get(position).getClouds()+"%");
            // The stored temperature is treated as Celsius and converted only when the unit is F;
            // Math.round rounds half up, so 21.5 shows as 22°C. A non-numeric value throws
            // NumberFormatException.
            String unit = prefs.getString("UnitTemp", "");
            String temp = alData.get(position).getTemp();
            String unitTemp = "C";
            if(unit.equalsIgnoreCase("F")){
                temp = String.valueOf(Common.convertCelciusToFahrenheit(Float.valueOf(temp)));
                unitTemp = "F";
            }
            int mTemp = (int) Math.round(Double.parseDouble(temp));
            holder.tvTemp.setText(mTemp+"°"+unitTemp);
            // Context.getDrawable exists only from API 21, so older devices load the same drawable
            // through Resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.itemView.setBackground(context.getDrawable(R.drawable.hourly_bg_transparent));
            } else {
                holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.hourly_bg_transparent));
            }
            // The header shows the day of whichever card was bound last, as short weekday, short
            // month and day number, so it follows newly bound cards as the row scrolls.
            textView.setText(Common.Epoch2DateString(Long.parseLong(alData.get(position).getDate()), "EEE, MMM d",Long.parseLong(alData.get(position).getTimeZone())));
            holder.tvHumidity.setText(alData.get(position).getHumidity()+"%");
            // Wind is stored in m/s. kh converts through Common.convertMStoKmH and mh multiplies
            // by 2.2369363, both printed with one decimal in the default locale, so 5 m/s shows as
            // 11.2 mph; any other value, including the empty default, shows the stored text with
            // m/s.
            String unitWind = prefs.getString("UnitWind", "");
            String mWind = alData.get(position).getWind();
            String unitSpeed = "m/s";
            if(unitWind.equalsIgnoreCase("kh")){
                mWind = String.format("%.1f",Common.convertMStoKmH(Float.parseFloat(alData.get(position).getWind())));
                unitSpeed = "km/h";
            }else if(unitWind.equalsIgnoreCase("mh")){
                mWind = String.format("%.1f",Double.valueOf(alData.get(position).getWind())*2.2369363);
                unitSpeed = "mph";
            }else {
                mWind = alData.get(position).getWind();
                unitSpeed = "m/s";
            }
            holder.tvWind.setText(mWind+" "+unitSpeed);
        }
        // total number of rows
        @Override
        public int getItemCount() {
            return alData.size();
        }
        /**
         * Finds the card's views once per inflated card, so binding does not search the view tree
         * again; it also tints the wind icon a fixed gray and registers itself as the card's click
         * listener.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            Context context;
            private ArrayList<information> alData;
            String check;
            TextView tvTime,tvClouds,tvTemp,tvWeather,tvHumidity,tvWind;
            ImageView ivWeatherIcon,ivCloudIcon,ivWind;
            public ViewHolder(View itemView,Context context,ArrayList<information> alData,String check) {
                super(itemView);
                this.context = context;
                this.check = check;
                this.alData = alData;
                tvClouds = itemView.findViewById(R.id.tvClouds);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvWeather = itemView.findViewById(R.id.tvWeatherCondition);
                ivWeatherIcon = itemView.findViewById(R.id.ivWeatherIcon);
                tvTemp = itemView.findViewById(R.id.tvTemp);
                ivCloudIcon = itemView.findViewById(R.id.ivCloudIcon);
                ivWind = itemView.findViewById(R.id.ivWind);
                tvHumidity = itemView.findViewById(R.id.tvHumidity);
                tvWind = itemView.findViewById(R.id.tvWind);
                ivWind.setColorFilter(Color.parseColor("#BDBDBD"));
                itemView.setOnClickListener(this);
            }
            @Override
            public void onClick(final View view) {

            }
        }
    }

}
