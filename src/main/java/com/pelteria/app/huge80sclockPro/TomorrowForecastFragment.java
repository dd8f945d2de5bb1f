/*
 * Builds the tomorrow screen as a stack of cards for temperature, rain, humidity and wind, all
 * drawn from the static hourly arrays in MainActivity. onCreateView reads preferences, prepares
 * the shared layout params and the hour format, then calls buildForecastCard once per series. Each
 * call turns the hours from the stored start index into scrollable columns, each holding a value
 * label, a filled graph segment or an icon, and the hour. Column widths and wind arrow turns are
 * applied later through posted Handler callbacks, so they run after the card-building loop has
 * returned.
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

public class TomorrowForecastFragment extends Fragment {
    /**
     * Inflated layout; buildForecastCard takes its context, resources and tomorrow_container from
     * it, so it must be set before any card is built.
     */
    private View rootView;

    /**
     * Default shared preferences, read for units, Celsius, the hour format flag and the start and
     * end indexes.
     */
    private SharedPreferences prefs;
    /**
     * Chosen in onCreateView from the format preference: H:mm shows hours 0 to 23, h:mm shows 1 to
     * 12.
     */
    private SimpleDateFormat timeFormat;

    /**
     * Each params object is built once and handed to many views, so any change to one object
     * reaches every view holding it.
     */
    private LinearLayout.LayoutParams imageLayoutParams;
    private LinearLayout.LayoutParams cellLayoutParams;
    private LinearLayout.LayoutParams cardLayoutParams;

    /**
     * Written while formatting a rain column's label and read further down in the same loop pass
     * to decide whether a zero amount shows as <0.1, so the label step must stay ahead of the rain
     * text step.
     */
    private int rainChancePercent; // chance of rain, used when showing the rain values

    /**
     * Writes the width into whatever params object the column holds when this runs; by then that
     * is the shared cellLayoutParams, so every column holding it takes 60 dp. At density 2.0 that
     * is 120 px.
     */
    static private void setColumnWidth(LinearLayout partColumn) {
        partColumn.getLayoutParams().width = (int) (60 * ForecastActivity.screenDensity);
        // force the view to refresh with the new size ...
        partColumn.requestLayout();
    }

    /**
     * Handler() binds to the calling thread's looper, here the main thread; the posted run comes
     * after buildForecastCard returns, so it sees the params assigned later in the loop.
     */
    private void scheduleColumnWidth(final LinearLayout partColumn) {
        new Handler().postDelayed(() -> setColumnWidth(partColumn), 100);
    }

    /**
     * The arrow is shown only when the hour has a direction. It is turned 180 degrees from the
     * stored direction, so 90 becomes 270. The 60% scale applies whether the arrow is shown or
     * hidden.
     */
    static private void updateWindArrow(int index, ImageView windArrow) {

        if (MainActivity.hourlyWindDegrees[index] != null) {
            windArrow.setVisibility(View.VISIBLE);
            // A stored "45" gives a rotation of 225 degrees; the string is parsed when the posted
            // callback runs, so the array's value at that moment is used.
            windArrow.setRotation(Float.parseFloat(MainActivity.hourlyWindDegrees[index]) + 180f);
        } else {
            windArrow.setVisibility(View.GONE);
        }
        windArrow.setScaleX(0.6f); // 60% of Actual size
        windArrow.setScaleY(0.6f); // 60% of Actual size
    }

    /**
     * The index passed is the absolute hour index, column plus offset, not the column number.
     */
    private void scheduleWindArrow(final ImageView windArrow, final int index) {
        new Handler().postDelayed(() -> updateWindArrow(index, windArrow), 200);
    }

    /**
     * Builds one card and appends it to tomorrow_container. It reads values from index offset
     * onward. pops is read only for the rain card and icons only for the temperature card, so the
     * others may pass null. Nulls in values are overwritten with "0" in the caller's array.
     * scrollViewId must differ per card.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void buildForecastCard(
            String graphStyle,
            int offset,
            String[] values,
            String[] pops,
            String[] icons,
            int scrollViewId) {

        // Build card
        final CardView ForecastCard = new CardView(rootView.getContext());
        // Sizes are given in dp and multiplied by ForecastActivity.screenDensity; at density 3.0
        // the 4 dp elevation becomes 12 px.
        ForecastCard.setCardElevation((int) (4 * ForecastActivity.screenDensity));
        ForecastCard.setPreventCornerOverlap(true);
        ForecastCard.setLayoutParams(cardLayoutParams);
        ForecastCard.setPadding(
                (int) (8 * ForecastActivity.screenDensity),
                (int) (8 * ForecastActivity.screenDensity),
                (int) (8 * ForecastActivity.screenDensity),
                (int) (8 * ForecastActivity.screenDensity)
        );
        ForecastCard.setRadius(4 * ForecastActivity.screenDensity);
        ForecastCard.setCardBackgroundColor(rootView.getResources().getColor(R.color.greyWhite));

        final LinearLayout CardLinearLayout = new LinearLayout(rootView.getContext());
        CardLinearLayout.setOrientation(LinearLayout.VERTICAL);
        ForecastCard.addView(CardLinearLayout);

        // The title text is set later inside the column loop from the graph style and unit
        // preference, rewritten with the same text on each column.
        final TextView CardTitle = new TextView(rootView.getContext());
        CardTitle.setTextSize(20);
        CardTitle.setPadding(
                (int) (16 * ForecastActivity.screenDensity),
                (int) (16 * ForecastActivity.screenDensity),
                (int) (16 * ForecastActivity.screenDensity),
                0
        );
        CardTitle.setTypeface(null, Typeface.BOLD);
        CardTitle.setTextColor(rootView.getResources().getColor(R.color.blackWrite));
        CardLinearLayout.addView(CardTitle);

        // Build ForecastHorizontalScrollView
        final HorizontalScrollView ForecastHorizontalScrollView = new HorizontalScrollView(rootView.getContext());
        // A distinct id lets the framework save and restore each card's scroll position
        // separately; duplicate ids among the cards would mix their saved state.
        ForecastHorizontalScrollView.setId(scrollViewId);
        CardLinearLayout.addView(ForecastHorizontalScrollView);
        LinearLayout ForecastLinearLayout = new LinearLayout(rootView.getContext());
        ForecastLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        ForecastHorizontalScrollView.addView(ForecastLinearLayout);

        // create columns and compute locations
        final int hourlyEndLocation = prefs.getInt("finalI", 48) - offset;
        // Columns run from offset through the finalI index inclusive, capped at 31. Example:
        // finalI 71 and offset 48 give hourlyEndLocation 23 and 24 columns; with both at the
        // default 48, one column.
        final int numberOfColumns = Math.min(hourlyEndLocation + 1, 31);
        double yDisplayMax; // this is our upper Y axis
        double yDisplayMin;  // this is our lower Y axis
        double yDisplayRange;  // this is our Y axis range ...

        // forced to replace any "null" values with "0"
        for (int i = 0; i < numberOfColumns; i++) {
            // Only the shown range is cleaned, and every later read, including the neighbour reads
            // for graph edges, stays inside it. The "0" is written into MainActivity's array
            // itself, so other readers of that array see it too.
            if (values[i + offset] == null){
                values[i + offset] = "0";
            }
        }

        // check values for max ...
        if (graphStyle.equals(rootView.getResources().getString(R.string.humidity_Line))) {
            // With a fixed top of 100 and bottom of 0, a humidity of 60 fills 60% of the drawable
            // graph height instead of the full height.
            yDisplayMax = 100f;
        } else {
            // Other styles take the largest parsed value among the shown columns as the top of the
            // scale.
            yDisplayMax = Double.parseDouble(values[offset]);
            for (int i = 1; i < numberOfColumns; i++) {
                if (Double.parseDouble(values[i + offset]) > yDisplayMax) {
                    yDisplayMax = Double.parseDouble(values[i + offset]);
                }
            }
        }

        // keep a minimum scale for rain ...
        if (graphStyle.equals(rootView.getResources().getString(R.string.rain_line))
                && yDisplayMax < 10.0f) {
            yDisplayMax = 10.0f;
        }

        // check values for min ...
        if (graphStyle.equals(rootView.getResources().getString(R.string.humidity_Line))
                || graphStyle.equals(rootView.getResources().getString(R.string.visibility_Line))
                || graphStyle.equals(rootView.getResources().getString(R.string.wind_Line))
        ) {
            // These styles start the scale at zero so graph height is proportional to the value;
            // all others start at their smallest shown value, which stretches a temperature graph
            // over the full height.
            yDisplayMin = 0;
        } else {
            yDisplayMin = Double.parseDouble(values[offset]);
            for (int i = 1; i < numberOfColumns; i++) {
                if (Double.parseDouble(values[i + offset]) < yDisplayMin) {
                    yDisplayMin = Double.parseDouble(values[i + offset]);
                }
            }
        }
        // A flat series gets a range of 1, so it lies on the lowest row.
        if (yDisplayMax == yDisplayMin) yDisplayMax++;
        yDisplayRange = yDisplayMax - yDisplayMin;
        // set the image top and bottom ...
        double imageTop = 100f - (yDisplayMax * 90.0f / yDisplayRange);
        // A value v sits imageTop + v*imageFactor up from the bottom of a 100 px image: the
        // maximum maps to 100 and the minimum to 10, leaving a 10 px floor. Temperatures 10 to 20
        // give range 10, factor 9 and imageTop -80, so 15 maps to 55 and is drawn 45 px from the
        // top.
        double imageFactor = (90.0f / yDisplayRange);

        // put in the column headers and the data ...
        int column;
        // One vertical layout per hour, filled top to bottom with the value label, the graph image
        // for every style but rain, an icon, drop or arrow for temperature, rain or wind, and the
        // hour label.
        LinearLayout[] columnLinearLayouts = new LinearLayout[numberOfColumns];
        for (column = 0; column < numberOfColumns; column++) {
            // scrolling view
            columnLinearLayouts[column] = new LinearLayout(rootView.getContext());
            columnLinearLayouts[column].setOrientation(LinearLayout.VERTICAL);
            ForecastLinearLayout.addView(columnLinearLayouts[column]);
            // set the column width once it has layout params
            scheduleColumnWidth(columnLinearLayouts[column]);

            TextView TextViewCell = new TextView(rootView.getContext());
            if (values[column+offset] != null) {

                // adjust the heading
                if (graphStyle.equals(rootView.getResources().getString(R.string.temperature))) {
                    // Values are taken as Celsius; Fahrenheit is derived as C*1.8+32, so 20.0
                    // shows as 68.0.
                    if (prefs.getBoolean("Celsius", true))  {
                        CardTitle.setText(graphStyle + " - " + rootView.getResources().getString(R.string.Celsius));
                        TextViewCell.setText(String.format(ForecastActivity.appLocale, "%.1f",Double.parseDouble(values[column+offset])));
                    } else {
                        CardTitle.setText(graphStyle + " - " + rootView.getResources().getString(R.string.Fahrenheit));
                        TextViewCell.setText(String.format(ForecastActivity.appLocale, "%.1f",Double.parseDouble(values[column+offset]) * 1.8 + 32));
                    }
                } else if (graphStyle.equals(rootView.getResources().getString(R.string.rain_line))) {
                    // Units 1 labels rain in inches, any other value in mm. The cell label here
                    // shows the chance of rain, not the amount.
                    if (prefs.getInt("units", 0) == 1) {
                        // in
                        CardTitle.setText(graphStyle + " - " + rootView.getResources().getString(R.string.inch));
                    } else {
                        // mm
                        CardTitle.setText(graphStyle + " - " + rootView.getResources().getString(R.string.mm));
                    }
                    // edit the value into a percent chance of rain ...
                    rainChancePercent = (int) Math.round(Double.parseDouble(pops[column+offset]) * 100.0 / 5.0) * 5;
                    // rainChancePercent, computed just above, rounds the 0 to 1 fraction to the
                    // nearest 5 percent: 0.37 gives 7.4, rounds to 7, and 35 is shown through the
                    // humidity percent format string.
                    TextViewCell.setText(String.format(
                            rootView.getResources().getString(R.string.humidity),
                            rainChancePercent));

                } else if (graphStyle.equals(rootView.getResources().getString(R.string.humidity_Line))) {
                    // simple % so just edit the value ...
                    CardTitle.setText(rootView.getResources().getString(R.string.humidity_Line));
                    // Humidity is parsed as an integer, so values must be whole-number strings
                    // such as the "0" left by the null cleanup.
                    TextViewCell.setText(String.format(
                            rootView.getResources().getString(R.string.humidity),
                            Integer.parseInt(values[column+offset])));
                } else if (graphStyle.equals(rootView.getResources().getString(R.string.wind_Line))) {
                    // Speeds are multiplied by 3.6 for units 0 and by 3.6*0.621371 for units 1,
                    // both with no decimals, and shown unchanged with one decimal for units 2; 5.0
                    // gives 18, 11 and 5.0. Any other units value leaves both the label and the
                    // title blank.
                    if (prefs.getInt("units", 0) == 0) {
                        // kmh
                        CardTitle.setText(graphStyle + " - " + rootView.getResources().getString(R.string.kmPerh));
                        TextViewCell.setText(String.format(ForecastActivity.appLocale,"%.0f",(Double.parseDouble(values[column+offset])) * 3.6));
                    } else if (prefs.getInt("units", 0) == 1) {
                        // mph
                        CardTitle.setText(graphStyle + " - " + rootView.getResources().getString(R.string.mPerh));
                        TextViewCell.setText(String.format(ForecastActivity.appLocale, "%.0f", (Double.parseDouble(values[column+offset])) * 3.6 * 0.621371));
                    } else if (prefs.getInt("units", 0) == 2) {
                        // mps
                        CardTitle.setText(graphStyle + " - " + rootView.getResources().getString(R.string.mpers));
                        TextViewCell.setText(String.format(ForecastActivity.appLocale, "%.1f",(Double.parseDouble(values[column+offset]))));
                    }
                } else if (graphStyle.equals(rootView.getResources().getString(R.string.visibility_Line))) {
                    // Visibility is divided by 1000 for units 0, and for units 1 also multiplied
                    // by 0.621371, so 10000 shows as 10.0 or 6.2.
                    if (prefs.getInt("units", 0) == 0) {
                        // km
                        CardTitle.setText(graphStyle + " - " + rootView.getResources().getString(R.string.km));
                        TextViewCell.setText(String.format(ForecastActivity.appLocale, "%.1f", (Double.parseDouble(values[column+offset]) / 1000)));
                    } else if (prefs.getInt("units", 0) == 1) {
                        // mi
                        CardTitle.setText(graphStyle + " - " + rootView.getResources().getString(R.string.miles));
                        TextViewCell.setText(String.format(ForecastActivity.appLocale, "%.1f", (Double.parseDouble(values[column+offset]) / 1000 * 0.621371)));
                    } else if (prefs.getInt("units", 0) == 2) {
                        // meters
                        CardTitle.setText(graphStyle + " - " + rootView.getResources().getString(R.string.meter));
                        TextViewCell.setText(String.format(ForecastActivity.appLocale, "%.0d", (int) (Double.parseDouble(values[column+offset]))));
                    }
                }
            }
            TextViewCell.setGravity(Gravity.CENTER_HORIZONTAL);
            TextViewCell.setTextColor(rootView.getResources().getColor(R.color.blackWrite));

            // add cell data
            columnLinearLayouts[column].setLayoutParams(cellLayoutParams);
            columnLinearLayouts[column].addView(TextViewCell);

            // Rain columns get no graph; every other style draws a filled segment for this hour.
            if (!graphStyle.equals(rootView.getResources().getString(R.string.rain_line))) {
                // add image
                ImageView ImageCell = new ImageView(rootView.getContext());
                int imageWidth = (int) (80 * ForecastActivity.screenDensity);
                // The bitmap is 80 dp wide but a fixed 100 px tall, matching the 0 to 100 scale
                // computed above; ARGB_4444 uses 2 bytes per pixel.
                Bitmap bitmap = Bitmap.createBitmap(imageWidth, 100, Bitmap.Config.ARGB_4444);
                int height = 100; // bitmap height
                Path path = new Path();
                final float previousLocation, currentLocation, nextLocation;
                // Bitmap y grows downward, so subtracting from the height puts larger values
                // nearer the top.
                currentLocation = height - (float) (imageTop + (Double.parseDouble(values[column+offset]) * imageFactor));
                if (column > 0) {
                    // Edges sit at the average of this value and its neighbour, so adjacent images
                    // meet at the same height. With factor 9 and imageTop -80, values 15 and 17
                    // put the shared edge at 16, which is 36 px from the top.
                    previousLocation = height - (float) (imageTop + ((Double.parseDouble(values[column - 1+offset]) + Double.parseDouble(values[column+offset])) * imageFactor / 2));
                } else {
                    // The first column has no left neighbour, so its edge is level with its own
                    // value.
                    previousLocation = currentLocation;
                }
                // The last shown column is flat at its outer edge.
                if (column < numberOfColumns - 1) {
                    nextLocation = height - (float) (imageTop + ((Double.parseDouble(values[column + 1+offset]) + Double.parseDouble(values[column+offset])) * imageFactor / 2));
                } else {
                    nextLocation = currentLocation;
                }

                // In a right-to-left layout the horizontal LinearLayout places later columns
                // further left, so the next value must go on the left edge for segments to join.
                final boolean isRTL = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

                // The outline starts at the bottom-left corner, climbs to the left edge height,
                // goes to the centre value, reaches the right edge and drops to the bottom-right
                // before closing, giving a filled area under the line.
                path.moveTo(0,100);
                // *******************************************************************
                // FIX ORIENTATION *
                if (isRTL) {  // RTL
                    path.lineTo(0, nextLocation);
                    path.lineTo((imageWidth / 2), currentLocation);
                    path.lineTo(imageWidth, previousLocation);
                } else { // LTR
                    path.lineTo(0, previousLocation);
                    path.lineTo((imageWidth / 2), currentLocation);
                    path.lineTo(imageWidth, nextLocation);
                }
                // FIX ORIENTATION *
                // *******************************************************************

                path.lineTo(imageWidth,100);
                path.close();

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                // The gradient spans the full 100 px height, upHum at the top to downHum at the
                // bottom; MIRROR only affects points outside that span.
                paint.setShader(new LinearGradient(0, 0, 0, 100f,
                        rootView.getResources().getColor(R.color.upHum),
                        rootView.getResources().getColor(R.color.downHum),
                        Shader.TileMode.MIRROR));

                Canvas canvas = new Canvas(bitmap);
                canvas.drawPath(path, paint);

                // add it to column
                columnLinearLayouts[column].addView(ImageCell);
                // imageLayoutParams is shared by all graph images; its 10 top margin is in raw
                // pixels, not dp.
                ImageCell.setLayoutParams(imageLayoutParams);
                ImageCell.setImageBitmap(bitmap);
            }

            if (graphStyle.equals(rootView.getResources().getString(R.string.temperature))
            ) {
                ImageView imageViewCell = new ImageView(rootView.getContext());
                // Codes 03, 04, 09, 11, 13 and 50 map both of their suffixes to one drawable,
                // while 01, 02 and 10 have a drawable per suffix. Any other code leaves the view
                // empty, and a null code makes the switch throw NullPointerException, since only
                // values were cleaned of nulls.
                switch (icons[column + offset]) {
                    case ("01n"):
                        imageViewCell.setImageDrawable(rootView.getResources().
                                getDrawable(R.drawable.w01n));
                        break;
                    case ("01d"):
                        imageViewCell.setImageDrawable(rootView.getResources().
                                getDrawable(R.drawable.w01d));
                        break;
                    case ("02n"):
                        imageViewCell.setImageDrawable(rootView.getResources().
                                getDrawable(R.drawable.w02n));
                        break;
                    case ("02d"):
                        imageViewCell.setImageDrawable(rootView.getResources().
                                getDrawable(R.drawable.w02d));
                        break;
                    case ("03n"):
                    case ("03d"):
                        imageViewCell.setImageDrawable(rootView.getResources().
                                getDrawable(R.drawable.w03d));
                        break;
                    case ("04n"):
                    case ("04d"):
                        imageViewCell.setImageDrawable(rootView.getResources().
                                getDrawable(R.drawable.w04d));
                        break;
                    case ("09n"):
                    case ("09d"):
                        imageViewCell.setImageDrawable(rootView.getResources().
                                getDrawable(R.drawable.w09d));
                        break;
                    case ("10n"):
                        imageViewCell.setImageDrawable(rootView.getResources().
                                getDrawable(R.drawable.w10n));
                        break;
                    case ("10d"):
                        imageViewCell.setImageDrawable(rootView.getResources().
                                getDrawable(R.drawable.w10d));
                        break;
                    case ("11n"):
                    case ("11d"):
                        imageViewCell.setImageDrawable(rootView.getResources().
                                getDrawable(R.drawable.w11d));
                        break;
                    case ("13n"):
                    case ("13d"):
                        imageViewCell.setImageDrawable(rootView.getResources().
                                getDrawable(R.drawable.w13d));
                        break;
                    case ("50n"):
                    case ("50d"):
                        imageViewCell.setImageDrawable(rootView.getResources().
                                getDrawable(R.drawable.w50d));
                        break;
                }

                columnLinearLayouts[column].addView(imageViewCell);
                LinearLayout.LayoutParams weatherLayoutParams = new LinearLayout.LayoutParams(
                        (int) (50 * ForecastActivity.screenDensity),
                        (int) (50 * ForecastActivity.screenDensity));

                // Each icon is a fixed 50 dp square centred in its column.
                weatherLayoutParams.gravity = Gravity.CENTER;
                imageViewCell.setLayoutParams(weatherLayoutParams);
            }

            if (graphStyle.equals(rootView.getResources().getString(R.string.rain_line))
            ) {
                ImageView imageViewCell = new ImageView(rootView.getContext());
                // The drop image is picked from the raw amount before any unit conversion, with
                // bounds 0.26, 1, 5 and 10; an amount of 3.2 falls in the third band.
                if (Double.parseDouble(values[column+offset]) < 0.26) {
                    imageViewCell.setImageDrawable(rootView.getResources().
                            getDrawable(R.drawable.drop_04));
                } else if (Double.parseDouble(values[column+offset]) < 1.0) {
                    imageViewCell.setImageDrawable(rootView.getResources().
                            getDrawable(R.drawable.drop_14));
                } else if (Double.parseDouble(values[column+offset]) < 5.0) {
                    imageViewCell.setImageDrawable(rootView.getResources().
                            getDrawable(R.drawable.drop_24));
                } else if (Double.parseDouble(values[column+offset]) < 10.0) {
                    imageViewCell.setImageDrawable(rootView.getResources().
                            getDrawable(R.drawable.drop_34));
                } else {
                    imageViewCell.setImageDrawable(rootView.getResources().
                            getDrawable(R.drawable.drop_44));
                }
                // The drop is drawn at 30% opacity beneath the amount text centred over it.
                imageViewCell.setAlpha(0.3f);

                // put up the rain values ...
                final TextView rainTextValue = new TextView(rootView.getContext());
                // Inches are mm times 0.0393701, but the choice between one and no decimals uses
                // the mm amount, so 12 mm shows as 0 with no decimals.
                if (prefs.getInt("units", 0) == 1) {
                    // inches
                    if (Double.parseDouble(values[column+offset]) == 0) {
                        // A zero amount shows nothing unless this hour's chance of rain is above
                        // zero, in which case <0.1 is shown.
                        rainTextValue.setText("");
                        if (rainChancePercent > 0) {
                            rainTextValue.setText(String.format(ForecastActivity.appLocale, "<%.1f", 0.1)); // clean the zero
                        }
                    } else if ((Double.parseDouble(values[column+offset]) < 10.0)) {
                        rainTextValue.setText(String.format(ForecastActivity.appLocale, "%.1f", (Double.parseDouble(values[column+offset]) * 0.0393701))); // time by 0.0393701 for in's
                    } else {
                        rainTextValue.setText(String.format(ForecastActivity.appLocale, "%.0f", (Double.parseDouble(values[column+offset]) * 0.0393701))); // time by 0.0393701 for in's
                    }
                } else {
                    // mm
                    if (Double.parseDouble(values[column+offset]) == 0) {
                        rainTextValue.setText("");
                        if (rainChancePercent > 0) {
                            rainTextValue.setText(String.format(ForecastActivity.appLocale, "<%.1f", 0.1)); // clean the zero
                        }
                    } else if ((Double.parseDouble(values[column+offset]) < 10.0)) {
                        rainTextValue.setText(String.format(ForecastActivity.appLocale, "%.1f", (Double.parseDouble(values[column+offset]))));
                    } else {
                        rainTextValue.setText(String.format(ForecastActivity.appLocale, "%.0f", (Double.parseDouble(values[column+offset]))));
                    }
                }
                // Moves the text 4 dp below its centred position over the drop.
                rainTextValue.setTranslationY((int) (4 * ForecastActivity.screenDensity)); // shift the text down a little
                rainTextValue.setTextColor(rootView.getResources().getColor(R.color.blackWrite));

                RelativeLayout rainRelativeLayoutCell = new RelativeLayout(rootView.getContext());
                rainRelativeLayoutCell.addView(imageViewCell);
                rainRelativeLayoutCell.addView(rainTextValue);

                // set the layouts ...
                final RelativeLayout.LayoutParams dropLayoutParams = new RelativeLayout.LayoutParams(
                        (int) (50 * ForecastActivity.screenDensity),
                        (int) (50 * ForecastActivity.screenDensity));
                dropLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                imageViewCell.setLayoutParams(dropLayoutParams);

                // Adding the text to the RelativeLayout already gave it default RelativeLayout
                // params, so this cast holds and the rule edits those params in place.
                RelativeLayout.LayoutParams dropTextLayoutParams = (RelativeLayout.LayoutParams) rainTextValue.getLayoutParams();
                dropTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE); // center the text over the image
                // These margins go into the params object the drop already holds, so they take
                // effect at its next layout pass.
                dropLayoutParams.setMargins(0, (int) (8 * ForecastActivity.screenDensity), 0, (int) (8 * ForecastActivity.screenDensity));
                imageViewCell.setMaxHeight(20);

                columnLinearLayouts[column].addView(rainRelativeLayoutCell);
            }

            if (graphStyle.equals(rootView.getResources().getString(R.string.wind_Line))
            ) {
                ImageView imageViewCell = new ImageView(rootView.getContext());
                imageViewCell.setImageDrawable(rootView.getResources().
                        getDrawable(R.drawable.ic_navigation_black_24dp));
                columnLinearLayouts[column].addView(imageViewCell);
                // Rotation and visibility come 200 ms later from updateWindArrow, using the
                // absolute hour index.
                scheduleWindArrow(imageViewCell, column + offset);
            }

            TextView TextViewTimeCell = new TextView(rootView.getContext());
            // hourlyTimes holds seconds, so each entry is multiplied by 1000 to give Date its
            // milliseconds.
            TextViewTimeCell.setText(timeFormat.format(new Date(MainActivity.hourlyTimes[column + offset] * 1000L)));
            TextViewTimeCell.setGravity(Gravity.CENTER_HORIZONTAL);
            TextViewTimeCell.setTextColor(rootView.getResources().getColor(R.color.blackWrite));
            columnLinearLayouts[column].addView(TextViewTimeCell);

        }

        // Add card to main layout container
        final LinearLayout ForecastCardContainer = rootView.findViewById(R.id.tomorrow_container);
        // Cards appear in the container in the order they are built.
        ForecastCardContainer.addView(ForecastCard);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Assigned first because every buildForecastCard call reads rootView.
        rootView = inflater.inflate(R.layout.forecast_frag_tomorrow, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        // Replaces this thread's policy with one that permits all operations, so StrictMode
        // reports nothing for work done here.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (prefs.getBoolean("format", true)) {
            timeFormat = new SimpleDateFormat("H:mm", ForecastActivity.appLocale);
        } else {
            timeFormat = new SimpleDateFormat("h:mm", ForecastActivity.appLocale);
        }
        // Start index into the hourly arrays; with this and finalI both at their default 48, each
        // card shows one hour.
        int hourlyStartLocation = prefs.getInt("iTomorrow", 48);

        // Layouts
        imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageLayoutParams.setMargins(0, 10, 0, 0);

        cellLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cellLayoutParams.setMargins(0, (int) (16 * ForecastActivity.screenDensity), 0, (int) (16 * ForecastActivity.screenDensity));

        cardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLayoutParams.setMargins(
                (int) (8 * ForecastActivity.screenDensity),
                (int) (8 * ForecastActivity.screenDensity),
                (int) (8 * ForecastActivity.screenDensity),
                0
        );

        // Build cards
        buildForecastCard(rootView.getResources().getString(R.string.temperature),
                hourlyStartLocation,
                MainActivity.hourlyTemps,
                null,
                MainActivity.hourlyIcons,
                1);

        // Only rain receives pops and only temperature receives icons, matching what
        // buildForecastCard reads for each style; each card gets its own scroll view id, from 1 to
        // 4.
        buildForecastCard(rootView.getResources().getString(R.string.rain_line),
                hourlyStartLocation,
                MainActivity.hourlyRains,
                MainActivity.hourlyPops,
                null,
                2);

        buildForecastCard(rootView.getResources().getString(R.string.humidity_Line),
                hourlyStartLocation,
                MainActivity.hourlyHumidities,
                null,
                null,
                3);

        buildForecastCard(rootView.getResources().getString(R.string.wind_Line),
                hourlyStartLocation,
                MainActivity.hourlyWindSpeeds,
                null,
                null,
                4);
        return rootView;
    }
}
