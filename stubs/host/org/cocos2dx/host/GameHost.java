/*
 * Runs the app under Robolectric and plays both the native game and the device: it launches
 * BDActivity, turns each input line into a BDJni call or a device event, and after each line pumps
 * the looper, background tasks, started activities and services, and purchase screens until
 * nothing is left. Every native callback is recorded in heard and printed.
 */
package org.cocos2dx.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.im30.SDK.PayServiceAdapter;
import com.im30.bok.BDActivity;
import com.im30.bok.BDJni;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native cocos2d-x game, the host that drives BDJni, and the start of the program.
 * It launches the app as Android does, then reads the game's calls from standard input, one a line
 * ("setUserId player1", "wait 2000", "@player2 voice room1 2", "@broadcast ACTION"), and after each
 * line plays the device's part. BDJni's native callbacks reach it through the Native shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    /** Every callback that the game received, as "name arg arg...". */
    public static final List<String> heard = new ArrayList<>();
    static final PausedExecutorService background = new PausedExecutorService();
    static final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    static final Set<IntentSenderRequest> answered = new HashSet<>();
    static final Map<String, EMClient> players = new HashMap<>();
    static int logsShown = 0;
    static final Set<String> FRAMEWORK_TAGS = new HashSet<>(Arrays.asList("OverlayConfig", "LifecycleMonitor", "WindowOnBackDispatcher"));

    public static void main(String[] args) {
        Result result = new JUnitCore().run(GameHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        PayServiceAdapter.setDebugMode();
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !live.isEmpty() && (line = in.readLine()) != null; ) {
            try {
                if (!line.trim().isEmpty()) {
                    call(line.trim());
                }
            } catch (Exception e) {
                say("error: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        end();
    }

    /**
     * Installs the device's Play Store, grants the microphone, starts BDApplication (Robolectric
     * did) and BDActivity.
     */
    public static ActivityController<BDActivity> launch() {
        heard.clear();
        live.clear();
        players.clear();
        logsShown = 0;
        PlayStore.install(new PlayStore());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<BDActivity> game = Robolectric.buildActivity(BDActivity.class);
        live.add(game);
        say("device: BDActivity onCreate");
        game.create();
        say("device: BDActivity onStart");
        game.start().postCreate(null);
        say("device: BDActivity onResume");
        game.resume().visible();
        pump();
        return game;
    }

    /** At the end of input: BDActivity ends as Android ends it. */
    static void end() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(live)) {
            if (c.get() instanceof BDActivity) {
                c.get().finish();
            }
        }
        pump();
    }

    /** One line of the game's input; prints what a BDJni call returns. */
    public static void call(String line) throws Exception {
        say("> " + line);
        String[] words = line.split(" ");
        if (words[0].equals("wait")) {
            long millis = Long.parseLong(words[1]);
            Thread.sleep(millis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        } else if (words[0].equals("@broadcast")) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(words[1]));
        } else if (words[0].startsWith("@") && words.length == 4 && words[1].equals("voice")) {
            otherPlayerSpeaks(words[0].substring(1), words[2], Integer.parseInt(words[3]));
        } else {
            Method method = null;
            for (Method m : BDJni.class.getMethods()) {
                // Native methods are skipped, so a line can only invoke BDJni's Java methods.
                if (m.getName().equals(words[0]) && !java.lang.reflect.Modifier.isNative(m.getModifiers())) {
                    method = m;
                }
            }
            if (method == null) {
                say("no such call: " + words[0]);
                return;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = i + 1 < words.length ? words[i + 1] : "";
                // Missing words become empty strings, and int parameters parse their word, so a
                // missing or non-numeric int argument throws before the call.
                args[i] = types[i] == int.class ? (Object) Integer.parseInt(word) : word;
            }
            Object result = method.invoke(null, args);
            if (method.getReturnType() != void.class) {
                say(words[0] + " returned " + result);
            }
        }
        pump();
    }

    /** Another player, the host's part: logged in, and in the room. */
    public static EMClient player(final String name, final String room) {
        EMClient player = players.get(name);
        if (player == null) {
            player = new EMClient();
            players.put(name, player);
            player.init(RuntimeEnvironment.getApplication(), new EMOptions());
            player.login(name, "secret", report(name + " login"));
        }
        player.chatroomManager().joinChatRoom(room, new EMValueCallBack<EMChatRoom>() {
            @Override
            public void onSuccess(EMChatRoom value) {
            }

            @Override
            public void onError(int error, String errorMsg) {
                say(name + " cannot enter " + room + ": " + error + " " + errorMsg);
            }
        });
        pump();
        return player;
    }

    /** Another player sends a voice message of the given length to a room. */
    static void otherPlayerSpeaks(String name, String room, int seconds) throws Exception {
        EMClient player = player(name, room);
        File voice = File.createTempFile(name, ".amr");
        AudioDevice.writeVoice(voice, seconds * 1000L);
        EMMessage message = EMMessage.createVoiceSendMessage(voice.getPath(), seconds, room);
        message.setChatType(EMMessage.ChatType.ChatRoom);
        message.setAttribute("name", name);
        message.setMessageStatusCallback(report(name + " voice message"));
        player.chatManager().sendMessage(message);
    }

    static EMCallBack report(final String what) {
        return new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String error) {
                say(what + " failed: " + code + " " + error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        };
    }

    /**
     * Lets the main looper and the app's background work run, and plays the device's part until
     * nothing is left to do: started activities and services run, the Play Store's purchase screen
     * answers, finished activities are destroyed.
     */
    public static void pump() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = background.runAll() > 0;
            Intent intent;
            // An Intent with no component is dropped here, unlike Android, which would resolve an
            // implicit Intent to a matching activity.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    open(intent);
                    busy = true;
                }
            }
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent() != null) {
                    runService(intent);
                    busy = true;
                }
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(live)) {
                Activity activity = c.get();
                IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
                if (request != null && answered.add(request)) {
                    ActivityResult result = PlayStore.answer(request.intentSender);
                    say("device: purchase screen answered " + result.getResultCode());
                    shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
                    busy = true;
                }
                if (activity.isFinishing()) {
                    String name = activity.getClass().getSimpleName();
                    live.remove(c);
                    say("device: " + name + " onPause");
                    c.pause();
                    say("device: " + name + " onStop");
                    c.stop();
                    say("device: " + name + " onDestroy");
                    c.destroy();
                    busy = true;
                }
            }
        }
        showLogs();
    }

    @SuppressWarnings("unchecked")
    static void open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            say("device: start " + type.getSimpleName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
            live.add(c);
            c.setup();
        } catch (ClassNotFoundException e) {
            say("device: no activity " + intent.getComponent());
        }
    }

    @SuppressWarnings("unchecked")
    static void runService(Intent intent) {
        try {
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            say("device: no service " + intent.getComponent());
        }
    }

    static void showLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.type >= Log.DEBUG && !FRAMEWORK_TAGS.contains(item.tag)) {
                System.out.println("log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
            }
        }
    }

    static void say(String line) {
        showLogs();
        System.out.println(line);
    }

    static void heard(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        heard.add(line.toString());
        say(line.toString());
    }

    /** BDJni's native methods: the game receives each callback here. */
    @Implements(BDJni.class)
    public static class Native {
        /**
         * On a device these are BDJni's native methods into the game; here each one only records
         * and prints the call.
         */
        @Implementation
        protected static void nativePurchaseCallback(String sku, String order) {
            heard("nativePurchaseCallback", sku, order);
        }

        @Implementation
        protected static void nativeGetItemListCallback(List<String> saleList) {
            heard("nativeGetItemListCallback", saleList);
        }

        @Implementation
        protected static void onHyphenateLogin(int errNo, String errMsg) {
            heard("onHyphenateLogin", errNo, errMsg);
        }

        @Implementation
        protected static void onHyphenateEnterRoom(int errNo, String errMsg) {
            heard("onHyphenateEnterRoom", errNo, errMsg);
        }

        @Implementation
        protected static void onHyphenateStartVoiceRecord(int errNo, String errMsg) {
            heard("onHyphenateStartVoiceRecord", errNo, errMsg);
        }

        @Implementation
        protected static void onHyphenateStopVoiceRecord(int errNo, String errMsg) {
            heard("onHyphenateStopVoiceRecord", errNo, errMsg);
        }

        @Implementation
        protected static void onHyphenateMessages(String from, String to, String errMsg) {
            heard("onHyphenateMessages", from, to, errMsg);
        }

        @Implementation
        protected static void onHyphenateStartVoicePlay(int errNo, String errMsg) {
            heard("onHyphenateStartVoicePlay", errNo, errMsg);
        }

        @Implementation
        protected static void onHyphenateStopVoicePlay(int errNo, String errMsg) {
            heard("onHyphenateStopVoicePlay", errNo, errMsg);
        }
    }
}
