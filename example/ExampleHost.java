import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.dorrobex.qiniuLive.QiniuLiveModule;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: the app's entry activity holds the page, the module is made on its web view, and
 * each line of the calls file (name {json}) is a script call to jsmethod_name with those arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        QiniuLiveModule module = new QiniuLiveModule(activity.getWebView());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            final String name = space < 0 ? line : line.substring(0, space);
            UZModuleContext call = new UZModuleContext(space < 0 ? "{}" : line.substring(space + 1)) {
                @Override
                public void success(JSONObject result, boolean delete) {
                    System.out.println(name + " -> " + result);
                }
            };
            QiniuLiveModule.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, call);
            // What the call posted, delayed work included, runs before the next call.
            shadowOf(getMainLooper()).runToEndOfTasks();
        }
    }
}
