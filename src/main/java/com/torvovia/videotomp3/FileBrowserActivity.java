package com.torvovia.videotomp3;

import android.app.Activity;

public class FileBrowserActivity extends Activity {
}
