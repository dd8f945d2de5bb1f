/*
 * Builds the today page of the forecast screen as four cards: temperature, rain, humidity and
 * wind. Each card is a horizontal strip of 31 hourly columns read from MainActivity's hourly
 * arrays, starting at the stored "iToday" index. onCreateView reads preferences, prepares shared
 * layout parameters and the time format, then calls addForecastCard once per series with
 * scroll-view ids 1 to 4. Each column gets a formatted value, a graph slice or rain drop, an
 * optional icon or wind arrow, and an hour label. Column widths and wind arrows are applied by
 * delayed Handler posts. setUserVisibleHint later scrolls every card to the column at the device's
 * current hour, using the ids set while building.
 */
package com.pelteria.app.huge80sclockPro;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TodayForecastFragment extends Fragment {

    /**
     * imageParams is given to every graph image, cardParams to every card and columnParams to
     * every column; one instance of each is shared by all the views that use it.
     */
    private LinearLayout.LayoutParams imageParams, cardParams,columnParams;
    private View rootView;
    private  SimpleDateFormat timeFormat;
    /**
     * Device hour from 0 to 23, set in onCreateView; the column at this index in each card gets
     * the id that setUserVisibleHint scrolls to.
     */
    private int currentHour;
    private SharedPreferences prefs;
    /**
     * Rounded rain probability of the rain column being built. It is set while formatting the
     * value text and read again later in the same iteration to decide whether a zero amount shows
     * "<0.1".
     */
    private int rainPercent;

    /**
     * Builds one card and appends it to today_container. The caller must supply at least
     * checkedTimeIndex+31 entries in valueArray and MainActivity.hourlyTimes, plus popArray for
     * the rain label and iconArray for the temperature label. The label string, compared with
     * string resources, picks the unit handling, graph range and extra icon.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void addForecastCard(String label, int checkedTimeIndex, String[] valueArray, String[] popArray, String[] iconArray, int scrollViewId) {
        // Sizes are written in dp and multiplied by ForecastActivity.screenDensity to get pixels,
        // here 4 dp elevation and 8 dp padding.
        CardView card = new CardView(rootView.getContext());
        card.setCardElevation((int) (4 * ForecastActivity.screenDensity));
        card.setPreventCornerOverlap(true);
        card.setLayoutParams(cardParams);
        card.setPadding((int) (8 * ForecastActivity.screenDensity), (int) (8 * ForecastActivity.screenDensity), (int) (8 * ForecastActivity.screenDensity), (int) (8 * ForecastActivity.screenDensity));
        card.setRadius(4 * ForecastActivity.screenDensity);
        card.setCardBackgroundColor(rootView.getResources().getColor(R.color.greyWhite));

        LinearLayout container = new LinearLayout(rootView.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        card.addView(container);

        TextView titleText = new TextView(rootView.getContext());
        titleText.setTextSize(20);
        titleText.setPadding((int) (16 * ForecastActivity.screenDensity), (int) (16 * ForecastActivity.screenDensity), (int) (16 * ForecastActivity.screenDensity), 0);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setTextColor(rootView.getResources().getColor(R.color.blackWrite));
        container.addView(titleText);

        // The id given here (1 to 4 from onCreateView) is how setUserVisibleHint finds this scroll
        // view again.
        HorizontalScrollView scrollView = new HorizontalScrollView(rootView.getContext());
        scrollView.setId(scrollViewId);  // Set the ID to the scrollView
        container.addView(scrollView);

        LinearLayout innerLayout = new LinearLayout(rootView.getContext());
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(innerLayout);

        double maxValue;
        double minValue;
        double scale;
        double zero;

        // Null entries are overwritten with "0" in the passed array itself, so the caller's array
        // keeps those zeros. Every later parse can then assume a number string for these 31 slots.
        for (int i = 0; i < 31; i++) {
            if (valueArray[checkedTimeIndex + i]==null) valueArray[checkedTimeIndex + i]="0";
        }

        // Humidity is drawn against a fixed top of 100. With min 0, scale becomes 100, zero
        // becomes 10 and the factor 0.9, so 50% lands on row 100-(10+45)=45.
        if (label.equals(rootView.getResources().getString(R.string.humidity_Line))) {
            maxValue=100;
        }else{
            maxValue = Double.parseDouble(valueArray[checkedTimeIndex]);
            for (int i = 1; i < 31; i++) {
                if (Double.parseDouble(valueArray[checkedTimeIndex + i]) > maxValue) {
                    maxValue = Double.parseDouble(valueArray[checkedTimeIndex + i]);
                }
            }
        }

        // The rain range is floored at 10, although rain columns draw no graph, so this only
        // affects the unused scale.
        if (label.equals(rootView.getResources().getString(R.string.rain_line))) {
            if (maxValue<10) {
                maxValue=10;
            }
        }

        // Humidity, visibility and wind graphs start from 0, so the area height is proportional to
        // the value; temperature and rain use the lowest value in the window.
        if (label.equals(rootView.getResources().getString(R.string.humidity_Line)) ||
                label.equals(rootView.getResources().getString(R.string.visibility_Line)) ||
                label.equals(rootView.getResources().getString(R.string.wind_Line)))  {
            minValue =0;
        }else{
            minValue = Double.parseDouble(valueArray[checkedTimeIndex]);
            for (int i = 1; i < 31; i++) {
                if (Double.parseDouble(valueArray[checkedTimeIndex + i]) < minValue) {
                    minValue = Double.parseDouble(valueArray[checkedTimeIndex + i]);
                }
            }
        }

        // A flat series gets a range of 1, so it lies on the lowest row.
        if (maxValue == minValue) maxValue++;
        scale = (maxValue - minValue);
        // Maps each value v to a bitmap row of 100 - (zero + v*scale). The maximum lands on row 0
        // and the minimum on row 90, so 10 rows are always left below the lowest point. For
        // example, with min 10 and max 20 the scale is 9 and zero is -80, so v = 15 gives row 45.
        zero = (100 - (90 * maxValue) / scale);
        // From here scale is rows per unit, so a value's offset from the minimum times scale gives
        // its height above row 90.
        scale = 90 / scale;
        // Exactly 31 columns are built per card, covering checkedTimeIndex to checkedTimeIndex+30.
        LinearLayout[] columnLayouts = new LinearLayout[31];
        for (int i = 0; i < 31; i++) {
            columnLayouts[i] = new LinearLayout(rootView.getContext());
            columnLayouts[i].setOrientation(LinearLayout.VERTICAL);
            innerLayout.addView(columnLayouts[i]);
            delayedSetColumnWidth(columnLayouts[i]);
            // Tags the column whose index equals the device's current hour as scrollViewId*10 (10, 20,
            // 30, 40). setUserVisibleHint scrolls to that column. The match is on column position,
            // not on the hour of the data shown there.
            if (i==currentHour) columnLayouts[i].setId(scrollViewId*10);
            TextView valueText = new TextView(rootView.getContext());

            if (valueArray[checkedTimeIndex + i] != null) {
                // The title is reset on every iteration to the same text. Fahrenheit is computed
                // from the stored Celsius value, for example 20 becomes 20*1.8+32 = 68.0.
                if (label.equals(rootView.getResources().getString(R.string.temperature))) {  //Degrés C o F
                    if (prefs.getBoolean("Celsius",true)) {
                        titleText.setText(label + " - " + rootView.getResources().getString(R.string.Celsius));
                        valueText.setText(String.format(ForecastActivity.appLocale, "%.1f", Double.parseDouble(valueArray[checkedTimeIndex + i])));
                    } else {
                        titleText.setText(label + " - " + rootView.getResources().getString(R.string.Fahrenheit));
                        valueText.setText(String.format(ForecastActivity.appLocale, "%.1f", (Double.parseDouble(valueArray[checkedTimeIndex + i]) * 1.8 + 32)));
                    }
                } else if (label.equals(rootView.getResources().getString(R.string.rain_line))) {  //Rain
                    if (prefs.getInt("units",0)==1) {
                        titleText.setText(label + " - " + rootView.getResources().getString(R.string.inch));
                    }else{
                        titleText.setText(label + " - " + rootView.getResources().getString(R.string.mm));
                    }
                    // The probability is rounded to the nearest 5 percent: 0.37 gives 37/5 = 7.4,
                    // rounded to 7, times 5 = 35; 0.38 gives 7.6, then 8, then 40.
                    rainPercent=(int) (Math.round((Double.parseDouble(popArray[checkedTimeIndex + i]))*100/5))*5;
                    valueText.setText(String.format(rootView.getResources().getString(R.string.humidity), rainPercent));
                } else if (label.equals(rootView.getResources().getString(R.string.humidity_Line))) { // Humidity
                    titleText.setText(rootView.getResources().getString(R.string.humidity_Line));
                    // Humidity strings are parsed as integers, so they must hold whole numbers;
                    // the title carries no unit.
                    valueText.setText(String.format(rootView.getResources().getString(R.string.humidity), Integer.parseInt(valueArray[checkedTimeIndex + i])));
                } else if (label.equals(rootView.getResources().getString(R.string.wind_Line))) {  //Wind
                    // Wind speeds are converted from the stored value by 3.6 for units 0 and by
                    // 3.6 then 0.621371 for units 1, while units 2 shows it unchanged. For example
                    // 5 gives "18" and "11".
                    if (prefs.getInt("units",0)==0) {
                        titleText.setText(label + " - " + rootView.getResources().getString(R.string.kmPerh));
                        valueText.setText(String.format(ForecastActivity.appLocale, "%.0f", Double.parseDouble(valueArray[checkedTimeIndex + i]) * 3.6));
                    } else if (prefs.getInt("units",0)==1) {
                        titleText.setText(label + " - " + rootView.getResources().getString(R.string.mPerh));
                        valueText.setText(String.format(ForecastActivity.appLocale, "%.0f", Double.parseDouble(valueArray[checkedTimeIndex + i]) * 3.6 * 0.621371));
                    }else if (prefs.getInt("units",0)==2) {
                        titleText.setText(label + " - " + rootView.getResources().getString(R.string.mpers));
                        valueText.setText(String.format(ForecastActivity.appLocale, "%.1f", Double.parseDouble(valueArray[checkedTimeIndex + i])));
                    }
                } else if (label.equals(rootView.getResources().getString(R.string.visibility_Line))) {  //Visibility
                    // Visibility is divided by 1000 for units 0 and further by 0.621371 for units
                    // 1: 10000 shows "10.0" or "6.2".
                    if (prefs.getInt("units",0)==0) {
                        titleText.setText(label + " - " + rootView.getResources().getString(R.string.km));
                        valueText.setText(String.format(ForecastActivity.appLocale, "%.1f", Double.parseDouble(valueArray[checkedTimeIndex + i]) / 1000));
                    }else if (prefs.getInt("units",0)==1) {
                        titleText.setText(label + " - " + rootView.getResources().getString(R.string.miles));
                        valueText.setText(String.format(ForecastActivity.appLocale, "%.1f", Double.parseDouble(valueArray[checkedTimeIndex + i]) / 1000 * 0.621371));
                    }else if (prefs.getInt("units",0)==2) {
                        titleText.setText(label + " - " + rootView.getResources().getString(R.string.meter));
                        valueText.setText(String.format(ForecastActivity.appLocale, "%.0d", (int) Double.parseDouble(valueArray[checkedTimeIndex + i])));
                    }
                }
            }
            valueText.setGravity(Gravity.CENTER_HORIZONTAL);
            valueText.setTextColor(rootView.getResources().getColor(R.color.blackWrite));

            // Every column receives the same columnParams object, with 16 dp top and bottom
            // margins.
            columnLayouts[i].setLayoutParams(columnParams);
            columnLayouts[i].addView(valueText);

            // Every card except rain gets a filled area slice drawn on a bitmap 80 dp wide and 100
            // pixels tall.
            if (!label.equals(rootView.getResources().getString(R.string.rain_line))) {
                Bitmap bitmap = Bitmap.createBitmap((int) (80 * ForecastActivity.screenDensity), 100, Bitmap.Config.ARGB_4444);

                Path path = new Path();
                float height, heightL, heightR;
                // Row for this hour's value, using the zero and scale set above; smaller rows are
                // higher on the bitmap.
                height = 100 - (float) (zero + Double.parseDouble(valueArray[checkedTimeIndex + i]) * scale);
                if (i > 0) {
                    // The column's left and right edges use the average of this hour and its
                    // neighbour. Adjacent slices therefore meet at the same height and join into
                    // one continuous line; for example, values 10 and 20 give an edge at the
                    // height of 15.
                    heightL = 100 - (float) (zero + (Double.parseDouble(valueArray[checkedTimeIndex + i - 1]) + Double.parseDouble(valueArray[checkedTimeIndex + i])) * scale / 2);
                } else {
                    heightL = height;
                }
                if (i < 30) {
                    heightR = 100 - (float) (zero + (Double.parseDouble(valueArray[checkedTimeIndex + i + 1]) + Double.parseDouble(valueArray[checkedTimeIndex + i])) * scale / 2);
                } else {
                    heightR = height;
                }
                // In right-to-left layouts the previous hour sits to the right, so the two edge
                // heights are swapped to keep the slices joined.
                if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    float temp = heightL; // Temporíssim per poder intercanviar el valors segons de quina manera anem
                    heightL = heightR;
                    heightR = temp;
                }
                // Closed polygon from the bottom-left corner up to the left edge height, to the
                // centre point, to the right edge height and back down, filled below the curve.
                path.moveTo(0, 100);
                path.lineTo(0, heightL);
                path.lineTo((int) (40 * ForecastActivity.screenDensity), height);
                path.lineTo((int) (80 * ForecastActivity.screenDensity), heightR);
                path.lineTo((int) (80 * ForecastActivity.screenDensity), 100);
                path.close();

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                // A vertical gradient from upHum at row 0 to downHum at row 100 colours the filled
                // area by height.
                paint.setShader(new LinearGradient(0, 0, 0, 100,
                        rootView.getResources().getColor(R.color.upHum),
                        rootView.getResources().getColor(R.color.downHum),
                        Shader.TileMode.MIRROR));

                Canvas canvas = new Canvas(bitmap);
                canvas.drawPath(path, paint);

                ImageView imageView = new ImageView(rootView.getContext());
                imageView.setLayoutParams(imageParams);
                columnLayouts[i].addView(imageView);
                imageView.setImageBitmap(bitmap);
            }

            if (label.equals(rootView.getResources().getString(R.string.temperature))) {  //Icon
                ImageView imageView = new ImageView(rootView.getContext());

                // Each icon code string is mapped to a drawable; several codes share one drawable,
                // and an unmatched code leaves the image empty.
                switch (iconArray[checkedTimeIndex + i]) {
                    case "01d": imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.w01d));break;
                    case "01n": imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.w01n));break;
                    case "02d": imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.w02d));break;
                    case "02n": imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.w02n));break;
                    case "03d": case "03n": imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.w03d));break;
                    case "04d": case "04n": imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.w04d));break;
                    case "09d": case "09n": imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.w09d));break;
                    case "10d": imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.w10d));break;
                    case "10n": imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.w10n));break;
                    case "11d": case "11n": imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.w11d));break;
                    case "13d": case "13n": imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.w13d));break;
                    case "50d": case "50n": imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.w50d));break;
                }
                columnLayouts[i].addView(imageView);
                // This local LinearLayout.LayoutParams shadows the imageParams field and sizes the
                // weather icon to 50 dp, centred.
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) (50 * ForecastActivity.screenDensity), (int) (50 * ForecastActivity.screenDensity));
                imageParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                imageView.setLayoutParams(imageParams);
            }

            if (label.equals(rootView.getResources().getString(R.string.rain_line))) {  //Rain
                ImageView imageView = new ImageView(rootView.getContext());
                // The drop drawable is picked by amount: below 0.26, below 1, below 5, below 10,
                // or 10 and above.
                if (Double.parseDouble(valueArray[checkedTimeIndex + i])<0.26){
                    imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.drop_04));
                }else if (Double.parseDouble(valueArray[checkedTimeIndex + i])<1){
                    imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.drop_14));
                }else if (Double.parseDouble(valueArray[checkedTimeIndex + i]) < 5) {
                    imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.drop_24));
                } else if (Double.parseDouble(valueArray[checkedTimeIndex + i]) <10) {
                    imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.drop_34));
                } else {
                    imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.drop_44));
                }
                imageView.setAlpha(0.3f);

                TextView mmText = new TextView(rootView.getContext());
                // A zero amount shows nothing unless the rounded probability is above zero, in
                // which case it shows "<0.1".
                if (prefs.getInt("units",0)==1) {
                    if (Double.parseDouble(valueArray[checkedTimeIndex + i])==0){
                        mmText.setText("");
                        if (rainPercent>0){
                            mmText.setText(String.format(ForecastActivity.appLocale, "<%.1f", 0.1));
                        }
                    }else{
                        if (Double.parseDouble(valueArray[checkedTimeIndex + i]) < 10) {
                            // Amounts are converted to inches by 0.0393701, for example 2.5
                            // becomes "0.1". One decimal is used below 10 and none from 10 upward;
                            // the threshold is checked on the unconverted value.
                            mmText.setText(String.format(ForecastActivity.appLocale, "%.1f", Double.parseDouble(valueArray[checkedTimeIndex + i]) * 0.0393701));
                        } else {
                            mmText.setText(String.format(ForecastActivity.appLocale, "%.0f", Double.parseDouble(valueArray[checkedTimeIndex + i]) * 0.0393701));
                        }
                    }
                }else {
                    if (Double.parseDouble(valueArray[checkedTimeIndex + i])==0){
                        mmText.setText("");
                        if (rainPercent>0){
                            mmText.setText(String.format(ForecastActivity.appLocale, "<%.1f", 0.1));
                        }
                    }else{
                        if (Double.parseDouble(valueArray[checkedTimeIndex + i])<10){
                            mmText.setText(String.format(ForecastActivity.appLocale, "%.1f", Double.parseDouble(valueArray[checkedTimeIndex + i])));
                        }else {
                            mmText.setText(String.format(ForecastActivity.appLocale, "%.0f", Double.parseDouble(valueArray[checkedTimeIndex + i])));
                        }
                    }
                }
                // The amount text and the faded drop are stacked in a RelativeLayout, both
                // centred, so the number reads over the drop.
                mmText.setTranslationY((int) (4 * ForecastActivity.screenDensity));
                mmText.setTextColor(rootView.getResources().getColor(R.color.blackWrite));
                RelativeLayout containerRain = new RelativeLayout(rootView.getContext());
                containerRain.addView(imageView);
                containerRain.addView(mmText);

                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams((int) (50 * ForecastActivity.screenDensity), (int) (50 * ForecastActivity.screenDensity));
                imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                imageView.setLayoutParams(imageParams);

                // mmText was added to a RelativeLayout just above, so its layout params are
                // RelativeLayout.LayoutParams and the cast holds.
                RelativeLayout.LayoutParams rainParams = (RelativeLayout.LayoutParams) mmText.getLayoutParams();
                rainParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                imageParams.setMargins(0, (int) (8 * ForecastActivity.screenDensity), 0, (int) (8 * ForecastActivity.screenDensity));
                imageView.setMaxHeight(20);
                columnLayouts[i].addView(containerRain);
            }

            if (label.equals(rootView.getResources().getString(R.string.wind_Line))) {  //Wind
                ImageView imageView = new ImageView(rootView.getContext());
                imageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.ic_navigation_black_24dp));
                columnLayouts[i].addView(imageView);
                // The arrow's rotation and visibility are applied 200 ms later from
                // hourlyWindDegrees at the same absolute index.
                delayedUpdateWindArrow(imageView, checkedTimeIndex + i);
            }

            TextView hourText = new TextView(rootView.getContext());
            // hourlyTimes holds seconds, scaled by 1000 to milliseconds for Date, and is shown in
            // the 12- or 24-hour format chosen in onCreateView.
            hourText.setText(timeFormat.format(new Date(MainActivity.hourlyTimes[(checkedTimeIndex + i)] * 1000L)));
            hourText.setGravity(Gravity.CENTER_HORIZONTAL);
            hourText.setTextColor(rootView.getResources().getColor(R.color.blackWrite));
            columnLayouts[i].addView(hourText);
        }

        // Cards are appended in call order, so the order of addForecastCard calls in onCreateView
        // is the on-screen order.
        LinearLayout contenedor = rootView.findViewById(R.id.today_container);
        contenedor.addView(card);

    }

    // Function to set column width dynamically
    private static void setColumnWidth(LinearLayout columnLayout) {
        // Because every column shares the columnParams instance, setting the width here sets 60 dp
        // for all columns of all cards.
        columnLayout.getLayoutParams().width = (int) (60 * ForecastActivity.screenDensity);
        columnLayout.requestLayout();
    }


    // Function to update wind arrow visibility and rotation
    private static void updateWindArrow(int index, ImageView imageView) {
        // Configurar la visibilidad de la flecha según si hay datos
        if (MainActivity.hourlyWindDegrees[index] != null) {
            imageView.setVisibility(View.VISIBLE);
            // The navigation icon is turned by the given bearing plus half a turn. The arrow stays
            // hidden when there is no direction for that hour.
            imageView.setRotation(Float.parseFloat(MainActivity.hourlyWindDegrees[index]) + 180);
        } else {
            imageView.setVisibility(View.GONE);
        }
        // The arrow is shrunk to 60% whether or not it is visible.
        imageView.setScaleX(0.6f);
        imageView.setScaleY(0.6f);
    }


    // Function to set column width after a delay
    private void delayedSetColumnWidth(LinearLayout columnLayout) {
        // The post runs after the current pass on this thread has finished, by which time the
        // column holds columnParams, so the width lands on that shared object.
        new Handler().postDelayed(() -> setColumnWidth(columnLayout), 100);
    }

    // Function to update wind arrow after a delay
    private void delayedUpdateWindArrow(ImageView imageView, int index) {
        // Defers the arrow update 200 ms on the current thread's looper.
        new Handler().postDelayed(() -> updateWindArrow(index, imageView), 200); // Ajusta el tiempo según lo que observes
    }

    /**
     * Scrolls each of the four cards to its current-hour column whenever the fragment becomes
     * visible. It relies on rootView and the ids created in onCreateView, so it needs that method
     * to have run first.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
            // Ids 1 to 4 must match the scrollViewId values passed in onCreateView. Each card's
            // current-hour column carries id scrollViewId*10.
            for (int i = 1; i < 5; i++) {
                HorizontalScrollView scrollView = rootView.findViewById(i);
                LinearLayout currentHourColumn= rootView.findViewById(i*10);
                scrollView.setFocusable(true);
                scrollView.setFocusableInTouchMode(true);
                // The scroll puts the current-hour column 20 pixels in from the start edge;
                // getLeft is only meaningful once the columns have been laid out.
                scrollView.scrollTo(currentHourColumn.getLeft()-20,0);
            }
        }
    }
    /**
     * Inflates the layout, reads preferences, prepares the shared layout parameters and then
     * builds the four cards. currentHour, timeFormat and the params fields must be set before
     * addForecastCard runs, because it reads them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.forecast_frag_today, container, false);
            // inicia vistas y datos
        prefs = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        // Replaces the thread's StrictMode policy with one that permits everything, so no
        // StrictMode thread checks fire on this thread afterward.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // "format" true (the default) gives 24-hour labels like 14:00; false gives 12-hour labels
        // like 2:00 without an AM/PM marker.
        if (prefs.getBoolean("format", true)) {
            timeFormat = new SimpleDateFormat("H:mm",ForecastActivity.appLocale);
        }else{
            timeFormat = new SimpleDateFormat("h:mm",ForecastActivity.appLocale);
        }

        SimpleDateFormat hourFormat = new SimpleDateFormat("HH", ForecastActivity.appLocale);
        // "HH" yields 00 to 23, so currentHour is always below 31 and every card gets exactly one
        // tagged column.
        currentHour = Integer.parseInt(hourFormat.format(new Date()));
        // Index into the hourly arrays of the first column shown, defaulting to 12; it must leave
        // 31 entries after it.
        int hourlyStartLocation = prefs.getInt("iToday",12); //Desde que hora vamos a mostrar los datos
        // The graph image gets a 10-pixel top margin to separate it from the value text.
        imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageParams.setMargins(0,10,0,0);
        columnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        columnParams.setMargins(0, (int)(16 * ForecastActivity.screenDensity), 0, (int)(16 * ForecastActivity.screenDensity)); // Margen arriba y abajo

        cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins((int) (8 * ForecastActivity.screenDensity), (int) (8 * ForecastActivity.screenDensity),(int)(8 * ForecastActivity.screenDensity),0);

        // Añadir tarjetas y actualizar vistas
        addForecastCard(rootView.getResources().getString(R.string.temperature), hourlyStartLocation, MainActivity.hourlyTemps, null, MainActivity.hourlyIcons, 1);
        // Rain is the only card given a probability array, and the temperature card above is the
        // only one given icons. The scroll-view ids 1 to 4 passed here must match the loop range
        // in setUserVisibleHint.
        addForecastCard(rootView.getResources().getString(R.string.rain_line), hourlyStartLocation, MainActivity.hourlyRains, MainActivity.hourlyPops, null, 2);
        addForecastCard(rootView.getResources().getString(R.string.humidity_Line), hourlyStartLocation, MainActivity.hourlyHumidities, null, null, 3);
        addForecastCard(rootView.getResources().getString(R.string.wind_Line), hourlyStartLocation, MainActivity.hourlyWindSpeeds, null, null, 4);

        return rootView;
    }
}
