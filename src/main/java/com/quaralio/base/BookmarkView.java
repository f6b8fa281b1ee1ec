/*
 * List row that shows one bookmark's route, title and a live prediction line. bindBookmark fills
 * the static text and subscribes the row to the bookmark as an Observer. Each later notification
 * is formatted into text and posted to the row's handler. unbindBookmark must be called before the
 * row is rebound, or the previous bookmark keeps writing into it.
 */
package com.quaralio.base;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.Prediction;
import api.TransitClient;
import com.quaralio.R;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BookmarkView extends RelativeLayout implements Observer {

	private TextView routeView = null;
	private TextView titleView;
	private TextView predictionsView;
	private BookmarksAdapter.Bookmark bookmark = null;
	/**
	 * Created when the view is constructed, so posted work runs on that thread's looper.
	 */
	private final Handler uiHandler = new Handler();

	public BookmarkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bindBookmark(BookmarksAdapter.Bookmark bookmark, boolean odd) {
		this.bookmark = bookmark;

		// The child lookups happen once per view; recycled rows reuse the cached references.
		if (routeView == null) {
			routeView = (TextView) findViewById(R.id.bookmarkRoute);
			titleView = (TextView) findViewById(R.id.bookmarkTitle);
			predictionsView = (TextView) findViewById(R.id.bookmarkPredictions);
		}

		routeView.setText(bookmark.route);
		titleView.setText(bookmark.title);
		predictionsView.setText("loading...");

		// Alternating rows get a tinted background; even rows clear it, so a recycled odd row does
		// not keep its color.
		if (odd) {
			setBackgroundColor(0xdd00ccff);
		} else {
			setBackgroundDrawable(null);
		}

		bookmark.addObserver(this);
	}

	public void unbindBookmark() {
		bookmark.deleteObserver(this);
	}

	/**
	 * A null payload means the fetch failed. Otherwise at most five predictions are joined, so
	 * seven predictions render only the first five, separated by ", ".
	 */
	public void update(Observable observable, Object data) {

		final String text;
		if (data == null) {
			text = "network error";
		} else {
			TransitClient.PredictionResult result = (TransitClient.PredictionResult) data;
			List<Prediction> preds = result.predictions;

			int count = preds.size();
			if (count == 0) {
				text = "no current predictions";
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(preds.get(0));
				for (int i = 1; i < Math.min(count, 5); i++) {
					sb.append(", ").append(preds.get(i));
				}

				text = sb.toString();
			}
		}

		// The notification can arrive on any thread, so the text change is handed to the view's
		// handler.
		uiHandler.post(new Runnable() {
			public void run() {
				predictionsView.setText(text);
			}
		});
	}

}
