/*
 * Bookmark list screen backed by BookmarksAdapter. Normal taps open the intent the adapter builds
 * for that row. A reorder mode shows a panel of move, save and cancel buttons, locks portrait
 * orientation and makes taps select a row instead. A long press offers nickname editing and
 * deletion. Lifecycle callbacks forward pause, resume and destroy to the adapter, and a saved
 * selection restores reorder mode after recreation.
 */
package com.quaralio.base;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.quaralio.base.service.LocationTracker;
import com.quaralio.R;

public class Bookmarks extends ListActivity implements NicknameDialog.NicknameListener, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Decides whether onItemClick selects a row or navigates.
	 */
	private boolean reordering = false;
	/**
	 * Position whose nickname dialog is pending; -1 means none. It is set by the context menu and
	 * consumed by onPrepareDialog.
	 */
	private int reorderingPosition = -1;

	private BookmarksAdapter adapter;
	private View reorderPanel;

	/**
	 * Used by both save and cancel: it clears the selection, hides the panel, reloads the adapter
	 * and releases the portrait lock.
	 */
	private void exitReorderMode() {
		reordering = false;
		adapter.setSelected(-1);
		reorderPanel.setVisibility(View.GONE);
		adapter.reload();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Leaves the selection unchanged; a row is chosen by a later tap or by the restore path in
	 * onCreate.
	 */
	private void enterReorderMode() {
		reordering = true;
		reorderPanel.setVisibility(View.VISIBLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public boolean hasNickname() {
		return false;
	}

	public void saveNickname(long id, String nickname) {
		adapter.rename(id, nickname);
	}

	public void removeBookmark() {
	}

	/**
	 * The move buttons act on the adapter's selected row. Save leaves reorder mode only when the
	 * adapter reports success, so a failed save keeps the user in the mode to retry.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.moveTop)
			adapter.moveToStart();
		else if (id == R.id.moveUp)
			adapter.moveUp();
		else if (id == R.id.moveDown)
			adapter.moveDown();
		else if (id == R.id.moveBottom)
			adapter.moveToEnd();
		else if (id == R.id.saveOrder) {
			if (adapter.saveOrder())
				exitReorderMode();
			else
				Toast.makeText(this, "saving order failed", Toast.LENGTH_LONG).show();
		} else if (id == R.id.cancelReorder) {
			exitReorderMode();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		// Ids 10 and 11 are the ones added in onCreateContextMenu.
		case 10: // editing nickname
			reorderingPosition = info.position;
			// Dialog id 1 is built once by onCreateDialog, then filled in onPrepareDialog from
			// reorderingPosition.
			showDialog(1);
			return true;
		case 11: // deleting bookmark
			adapter.delete(info.id);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.bookmarks);

		// The exact class comparison skips this page view for subclasses, which may track their
		// own.
		if (Bookmarks.class.equals(getClass()))
			MuniAlertsApplication.analytics.trackPageView("/bookmarks?source=nav");

		// The adapter field is assigned inline so the reload and listener setup below can use it.
		setListAdapter(adapter = new BookmarksAdapter(this, android.R.layout.simple_list_item_1));
		adapter.reload();

		findViewById(R.id.listTitle).setVisibility(View.GONE);

		ListView list = getListView();
		list.setOnItemClickListener(this);
		list.setOnCreateContextMenuListener(this);
		// Lets the adapter react when the list recycles a row view.
		list.setRecyclerListener(adapter);

		reorderPanel = findViewById(R.id.reorderPanel);
		findViewById(R.id.moveTop).setOnClickListener(this);
		findViewById(R.id.moveUp).setOnClickListener(this);
		findViewById(R.id.moveDown).setOnClickListener(this);
		findViewById(R.id.moveBottom).setOnClickListener(this);
		findViewById(R.id.cancelReorder).setOnClickListener(this);
		findViewById(R.id.saveOrder).setOnClickListener(this);

		// The key exists only if onSaveInstanceState ran while reordering, so its presence alone
		// restores the mode.
		if (state != null && state.containsKey("reorderingPosition")) {
			int position = state.getInt("reorderingPosition");
			enterReorderMode();
			adapter.setSelected(position);
		}
		((MuniAlertsApplication) getApplication()).showAds((AdView) findViewById(R.id.adView));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("ContextMenu");
		menu.add(0, 10, 0, R.string.editNickname);
		menu.add(0, 11, 0, R.string.deleteBookmark);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			return new NicknameDialog(this, this);
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 to 3 are matched in onMenuItemSelected.
		menu.add(0, 0, 0, R.string.menuRoutes);
		menu.add(0, 1, 0, R.string.menuReorder);
		menu.add(0, 3, 0, R.string.menuAgencies);
		menu.add(0, 2, 0, R.string.menuSettings);
		return true;
	}

	@Override
	protected void onDestroy() {
		if (adapter != null) {
			adapter.destroy();
		}
		super.onDestroy();
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (reordering) {
			adapter.setSelected(position);
		} else {
			Intent intent = adapter.createIntent(position);
			if (intent != null) {
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every navigation item leaves reorder mode first, so the next screen starts in
		// portrait-unlocked mode and any unsaved moves are reloaded away.
		switch (item.getItemId()) {
		case 0: {
			exitReorderMode();
			Intent next = new Intent(this, ChooseRoute.class);
			startActivity(next);
			break;
		}
		case 1: {
			enterReorderMode();
			break;
		}
		case 3: {
			exitReorderMode();
			Intent next = new Intent(this, ChooseAgency.class);
			startActivity(next);
			break;
		}
		case 2: {
			exitReorderMode();
			Intent next = new Intent(this, Settings.class);
			startActivity(next);
			break;
		}
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		if (adapter != null) {
			adapter.pauseAll();
		}
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Intent intent = getIntent();
		// Only launches started with the boolean "launch" extra set, as MuniAlerts sets it, ask
		// for location permissions.
		if (intent != null && intent.getBooleanExtra("launch", false)) {
			LocationTracker.requestPermissions(this);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Resetting to -1 after loading means a later prepare without a new context selection
		// leaves the dialog's contents alone.
		if (id == 1 && reorderingPosition != -1) {
			BookmarksAdapter.Bookmark bookmark = adapter.getItem(reorderingPosition);
			((NicknameDialog) dialog).load(bookmark.id, bookmark.title);
			reorderingPosition = -1;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null)
			adapter.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (reordering) {
			// Stores the selected position, which onCreate uses to re-enter reorder mode.
			outState.putInt("reorderingPosition", adapter.getSelected());
		}
		super.onSaveInstanceState(outState);
	}
}
