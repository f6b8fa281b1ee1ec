package ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quaralio.base.AsyncAdapter;
import com.quaralio.base.service.LocationTracker;

import com.quaralio.R;

/**
 * A list screen whose AsyncAdapter loads in the background: the loading view stands in for the
 * list until the load finishes, and a failed load is reported while the screen is in front.
 */
public class BaseActivity extends ListActivity implements AsyncAdapter.LoadListener {

    public void onLoadStart() {
        showLoading(true);
    }

    public void onLoadFinish() {
        showLoading(false);
    }

    private void showLoading(boolean loading) {
        findViewById(R.id.loading).setVisibility(loading ? View.VISIBLE : View.GONE);
        getListView().setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        // MuniAlerts puts "launch" on the first screen it opens after startup.
        if (intent != null && intent.getBooleanExtra("launch", false)) {
            LocationTracker.requestPermissions(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AsyncAdapter) getListAdapter()).showErrors();
    }

    @Override
    protected void onPause() {
        ((AsyncAdapter) getListAdapter()).hideErrors();
        super.onPause();
    }
}
