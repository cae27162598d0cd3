package zby.gpekq.hc.atthrcp.kfjn.ejn;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen: holds the app object and tells it which screen is in the foreground.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    public App app;
    /** Set by onCreate when the screen must close; subclasses then skip their own setup. */
    public boolean finished;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        this.app = App.instance;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.app.activity = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.app.activity == this) {
            this.app.activity = null;
        }
    }
}
