package zby.gpekq.hc.atthrcp.kfjn.ejn.activities;

import android.os.Bundle;

import com.zz.invenio.carmen.R;

import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;

/**
 * The main screen: the library pages above the shared player bar.
 */
public class MainActivity extends BaseActivity
{
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
    }
}
