package com.pelteria.app.huge80sclockPro;

/**
 * One row of "My other apps": title, icon, description and the store id after "com.pelteria.".
 */
class AppEntry {

    private final String title;
    private final int iconResId;
    private final String description;
    private final String packageSuffix;

    AppEntry(String title, int iconResId, String description, String packageSuffix) {
        this.title = title;
        this.iconResId = iconResId;
        this.description = description;
        this.packageSuffix = packageSuffix;
    }

    String getTitle() {
        return title;
    }

    int getIconResId() {
        return iconResId;
    }

    String getDescription() {
        return description;
    }

    String getPackageSuffix() {
        return packageSuffix;
    }
}
