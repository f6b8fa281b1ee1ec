/*
 * Base for list adapters whose data arrives on another thread. Results and errors are recorded in
 * fields, then postUpdate hands run to the Handler of the thread that built the adapter. run tells
 * the listener that loading ended, then either shows the error as a toast or calls onLoadSuccess,
 * so a null errorMessage is what marks success.
 */
package com.quaralio.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class AsyncAdapter extends ArrayAdapter<String> implements Runnable, OnCancelListener {
  public interface LoadListener {
    public void onLoadStart();
    public void onLoadFinish();
  }

  private Handler handler;

  /**
   * Starts false, so until showErrors is called a failed load only ends the loading state and
   * shows no toast.
   */
  private boolean errorsVisible = false;
  protected String errorMessage = null;

  // callback for swapping views as data is loaded

  protected LoadListener listener = null;
  
  public AsyncAdapter(Context context, int viewResourceId, LoadListener listener) {
    super(context, viewResourceId);
    this.listener = listener;
    // Handler() binds to the looper of the constructing thread, so every posted run executes
    // there.
    handler = new Handler();
    this.listener.onLoadStart();
  }

  protected abstract void onLoadSuccess();

  protected void handleError(Exception e) {
    // SocketTimeoutException extends IOException, so it must be tested first to get its own
    // message.
    if (e instanceof SocketTimeoutException) {
      Log.e("AsyncAdapter", "timeout exception", e);
      errorMessage = "Network timeout occurred while contacting NextBus";
    } else if (e instanceof IOException) {
      Log.e("AsyncAdapter", "io exception", e);
      errorMessage = "Network error occurred while contacting NextBus";
    } else if (e instanceof SAXException) {
      Log.e("AsyncAdapter", "sax exception", e);
      errorMessage = "Bad data returned by NextBus";
    } else if (e instanceof ParserConfigurationException) {
      Log.e("AsyncAdapter", "io exception", e);
      errorMessage = "Parser error";
    } else {
      // any other exception type
      Log.e("AsyncAdapter", "other exception", e);
      errorMessage = "Unknown error";
    }
    postUpdate();
  }

  protected void postUpdate() {
    handler.post(this);
  }

  public void hideErrors() {
    errorsVisible = false;
  }

  @Override
  public void onCancel(DialogInterface dialog) { }

  @Override
  public void run() {

    // tell the listener that loading has finished
    listener.onLoadFinish();

    // Subclasses must reset errorMessage before posting a successful result, or an old error keeps
    // onLoadSuccess from running.
    if (errorMessage != null) {
      // update UI to show error message if visible
      if (errorsVisible) {
        Log.w("AsyncAdapter", "showing error message: "+errorMessage);
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
      }
    } else {
      onLoadSuccess();
    }

  }

  public void showErrors() {
    errorsVisible = true;
  }
}
