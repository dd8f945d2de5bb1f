package com.pelteria.app.huge80sclockPro;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The general settings screen, opened by the clock's gear and the widget settings' row.
 */
public class SettingsActivity extends AppCompatActivity {
}
