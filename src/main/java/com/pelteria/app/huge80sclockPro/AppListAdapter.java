package com.pelteria.app.huge80sclockPro;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List rows for other apps. Tapping a row opens that app's store page.
 */
class AppListAdapter extends ArrayAdapter<AppEntry> {

    AppListAdapter(Context context, ArrayList<AppEntry> appEntries) {
        super(context, 0, appEntries);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder caches only the row view, so the child views are looked up again on every
        // bind.
        ViewHolder holder; // This is a View holder object
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            // If there's no view to re-use, inflate a brand new view for row
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_list, parent, false);

            // re-use our holder so we dont have to go find all these again
            holder = new ViewHolder();
            holder.rowView = convertView.findViewById(R.id.row);
            // cache the view holder object
            convertView.setTag(holder);
        }
        else {
            // If view is being recycled, restore re-used view from its ViewHolder object
            holder = (ViewHolder) convertView.getTag();
        }

        // get local references
        AppEntry appEntry = MyOtherAppsActivity.appEntries.get(position);
        TextView appTitle = holder.rowView.findViewById(R.id.AppTitle);
        TextView appDescription = holder.rowView.findViewById(R.id.AppDescription);
        ImageView appImage = holder.rowView.findViewById(R.id.AppImage);

        appImage.setImageDrawable(getContext().getResources().getDrawable(appEntry.getIconResId()));
        appTitle.setText(appEntry.getTitle());
        appDescription.setText(appEntry.getDescription());

        // open the app's store page
        holder.rowView.setOnClickListener(v -> {
            // The store app's market scheme is tried first. If nothing handles it,
            // ActivityNotFoundException falls back to the web page. An exception from the
            // fallback's startActivity is not caught.
            try {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.pelteria." + appEntry.getPackageSuffix()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelteria." + appEntry.getPackageSuffix()));
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                getContext().startActivity(webIntent);
            }
        });

        // Return the completed view to render on screen
        return convertView;
    }

    // View holder class
    private static class ViewHolder {
        View rowView;
    }

}
