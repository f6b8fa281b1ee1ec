import android.app.Activity;
import android.widget.TextView;

import com.quaralio.base.Host;
import com.quaralio.base.MuniAlerts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quaralio.R;

/**
 * The app's start here, with Robolectric as its host: Robolectric creates com.quaralio.Application
 * from the manifest, Host points the shared client at the stand-in feed and binds the service, and
 * MuniAlerts starts. The screen it opens is printed as a user would read it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        new Host();
        Activity splash = Host.open(MuniAlerts.class, null);
        Activity screen = Host.follow(splash);
        java.util.List<String> rows = Host.rows(screen);
        TextView title = screen.findViewById(R.id.listTitle);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + (title == null ? "" : title.getText()));
        for (String row : rows) {
            System.out.println("  " + row);
        }
    }
}
