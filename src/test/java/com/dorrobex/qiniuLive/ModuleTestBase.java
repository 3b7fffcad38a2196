/*
 * Shared Robolectric setup for the module tests. Before each test, the player and streaming
 * singletons and the RTC room map are cleared by reflection, a fresh entry activity is built, and
 * a QiniuLiveModule is made on its web view. call then invokes a script method by reflection with
 * JSON arguments, runs the main looper and returns the answers the module gave, which are
 * collected in answers. field and get read private state for the assertions.
 */
package com.dorrobex.qiniuLive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrobex.qiniuLive.player.MediaPlayerManager;
import com.dorrobex.qiniuLive.streaming.StreamingManager;
import com.qiniu.pili.droid.rtcstreaming.RTCMediaStreamingManager;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The host's side: the entry activity's page with the module on it, and the script's calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public abstract class ModuleTestBase {

    EntranceActivity activity;
    QiniuLiveModule module;
    /** Every answer the module gave, in order, with ' for ". */
    final List<String> answers = new ArrayList<>();

    @Before
    public void openPage() throws Exception {
        // Without this reset, a singleton left over from the previous test would carry its views
        // and listeners into the next one.
        field(StreamingManager.class, "streamManager").set(null, null);
        field(MediaPlayerManager.class, "playerManager").set(null, null);
        ((Map<?, ?>) field(RTCMediaStreamingManager.class, "rooms").get(null)).clear();
        activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        module = new QiniuLiveModule(activity.getWebView());
    }

    /** Calls jsmethod_name as the script does, lets the main looper run, and returns the answers it gave. */
    String call(String name, String arguments) throws Exception {
        int before = answers.size();
        // Every success lands here. The list is locked because some answers come from other
        // threads, as the start test shows by waiting for one.
        UZModuleContext context = new UZModuleContext(arguments) {
            @Override
            public void success(JSONObject result, boolean delete) {
                synchronized (answers) {
                    // Double quotes become single quotes so expected strings need no escapes;
                    // {"status":true} is stored as {'status':true}.
                    answers.add(result.toString().replace('"', '\''));
                }
            }
        };
        QiniuLiveModule.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        // idle runs only tasks that are due now; work posted with a delay needs idleFor, which
        // several tests call themselves.
        idle();
        return answersSince(before);
    }

    String answersSince(int before) {
        synchronized (answers) {
            // Answers from index before onward, joined by single spaces; when there are none,
            // subList is empty and the result is "".
            return String.join(" ", answers.subList(before, answers.size()));
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField finds only fields declared on owner itself; get passes the object's runtime
     * class.
     */
    static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }
}
