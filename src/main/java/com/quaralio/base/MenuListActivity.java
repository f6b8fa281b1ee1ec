/*
 * Base activity for menu-driven lists: a subclass supplies the adapter and handles row taps, while
 * this class sets the layout, installs the adapter, forwards each click with its position to
 * onItemSelected, and adds an options menu. The menu has four items whose ids, not their order,
 * decide which activity starts.
 */
package com.quaralio.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import ui.BaseActivity;
import com.quaralio.R;

/**
 * MenuListActivity, a list view with a menu that launches the Bookmarks, Choose
 * Route, Choose Agency and Settings activity.
 */
public abstract class MenuListActivity extends BaseActivity implements
        AsyncAdapter.LoadListener {

    public abstract StringListAdapter createAdapter();

    public abstract void onItemSelected(StringListAdapter adapter, int position);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_list);
        // Made once here and captured by the click listener, so taps always reach this same
        // adapter instance.
        final StringListAdapter adapter = createAdapter();
        setListAdapter(adapter);
        getListView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView parent, View view,
                            int position, long id) {
                        onItemSelected(adapter, position);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // All items share order 0, so they appear in the order added; ids 3 and 2 are out of step
        // with that order and match the switch below.
        menu.add(0, 0, 0, R.string.choose_route);
        menu.add(0, 1, 0, R.string.bookmarks);
        menu.add(0, 3, 0, R.string.choose_agency);
        menu.add(0, 2, 0, R.string.settings);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case 0: {
            Intent intent = new Intent(this, ChooseRoute.class);
            startActivity(intent);
        }
            break;
        case 1: {
            Intent intent = new Intent(this, Bookmarks.class);
            startActivity(intent);
        }
            break;
        case 2: {
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
        }
            break;
        case 3: {
            Intent intent = new Intent(this, ChooseAgency.class);
            startActivity(intent);
        }
            break;
        }
        // Runs after the switch for every item, including ids not handled above.
        return super.onMenuItemSelected(featureId, item);
    }
}
