// Stand-in for the host's base activity without a title bar: an AppCompat activity with a logger.
package com.fenvolin.jalbelor.base.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvolin.jalbelor.base.util.Logger;

public class BaseCompatActivity extends AppCompatActivity {
    protected final Logger logger = new Logger(this);
}
