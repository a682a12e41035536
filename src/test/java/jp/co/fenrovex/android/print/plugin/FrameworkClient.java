/*
 * Drives CanonPrintService the way the print framework does. The constructor creates the service
 * under Robolectric, binds it, and wraps the returned binder in a Messenger. It also starts a
 * HandlerThread whose handler takes reply Messages. request() builds an action intent, and send()
 * posts it with that reply messenger, then idles the main looper so the service handles it at
 * once. Replies wait in a blocking queue and reach the public replies list only through pump().
 * await() calls pump() in a loop until a matching reply appears or its time runs out.
 */
package jp.co.fenrovex.android.print.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/**
 * Does the print framework's part: binds CanonPrintService with ACTION_GET_PRINT_SERVICE, sends
 * request intents to its Messenger and collects the reply intents.
 */
public class FrameworkClient {
    /**
     * Callers pass only the action suffix. For example, request("ACTION_PRINT") sends PREFIX +
     * "ACTION_PRINT", and await matches replies with endsWith.
     */
    public static final String PREFIX = "org.androidprinting.intent.";

    public final CanonPrintService service;
    private final Messenger serviceMessenger;
    private final Messenger replyTo;
    /**
     * This queue is filled on the reply thread. Nothing reaches replies until the caller pumps.
     */
    private final LinkedBlockingQueue<Intent> incoming = new LinkedBlockingQueue<>();
    /** Every reply received so far, in arrival order. */
    public final List<Intent> replies = new ArrayList<>();

    public FrameworkClient() {
        service = Robolectric.buildService(CanonPrintService.class).create().get();
        IBinder binder = service.onBind(new Intent(PREFIX + "ACTION_GET_PRINT_SERVICE"));
        serviceMessenger = new Messenger(binder);
        HandlerThread thread = new HandlerThread("replies");
        thread.start();
        replyTo = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                incoming.add((Intent) msg.obj);
            }
        });
        // Runs whatever the service posted to the main looper while it was being created, before
        // the first request goes out.
        idle();
    }

    /** Runs what is due on the main looper, where the service's request dispatcher lives. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a request intent with the given action suffix and extras. */
    public Intent request(String action, Object... extras) {
        Intent intent = intent(action, extras);
        send(intent);
        return intent;
    }

    /** Sends a request as request() does, but with no reply messenger. */
    public void requestWithoutReplyTo(String action, Object... extras) {
        send(intent(action, extras), null);
    }

    /**
     * Extras come as key, value pairs. For example, ("printer-address", FIRST, "file-list", paths)
     * gives one String extra and one String[] extra. Any other value type fails the String cast,
     * and an odd count reads past the end of the array.
     */
    private static Intent intent(String action, Object... extras) {
        Intent intent = new Intent(PREFIX + action);
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof String[]) {
                intent.putExtra((String) extras[i], (String[]) value);
            } else {
                intent.putExtra((String) extras[i], (String) value);
            }
        }
        return intent;
    }

    public void send(Object obj) {
        send(obj, replyTo);
    }

    private void send(Object obj, Messenger replyTo) {
        Message msg = Message.obtain(null, 0, obj);
        msg.replyTo = replyTo;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // RemoteException is rethrown unchecked so that test code need not declare it.
            throw new IllegalStateException(e);
        }
        // Idling here lets the main-looper dispatcher take the message before send() returns.
        // Replies that come later still need pump().
        idle();
    }

    /**
     * Waits for the next reply whose action ends with the suffix and whose extras hold the given
     * key and value (when a key is given), keeping the main looper running meanwhile.
     */
    public Intent await(String actionSuffix, long timeoutMs, String key, Object value) {
        long end = System.currentTimeMillis() + timeoutMs;
        // checked survives across pumps, so each pass scans only replies added since the last
        // pass. The first pass starts at index 0, so a reply that arrived before this call can
        // satisfy it.
        int checked = 0;
        while (true) {
            synchronized (replies) {
                for (; checked < replies.size(); checked++) {
                    Intent reply = replies.get(checked);
                    // Extras are compared through value.equals on the boxed extra. An int extra
                    // such as current-page therefore needs an Integer value like 1.
                    if (reply.getAction().endsWith(actionSuffix) && (key == null
                            || value.equals(reply.getExtras().get(key)))) {
                        return reply;
                    }
                }
            }
            // The deadline is checked only after a full scan. A timeout of 0 still scans
            // everything that has arrived, and may pump once more for 50 ms.
            if (System.currentTimeMillis() > end) {
                return null;
            }
            pump(50);
        }
    }

    public Intent await(String actionSuffix, long timeoutMs) {
        return await(actionSuffix, timeoutMs, null, null);
    }

    /** Collects replies for about ms milliseconds, keeping the main looper running. */
    public void pump(long ms) {
        try {
            // Blocks up to ms for the first reply, then drains the rest without waiting. If
            // nothing arrives, pump(50) simply waits 50 ms before idling.
            Intent reply = incoming.poll(ms, TimeUnit.MILLISECONDS);
            synchronized (replies) {
                while (reply != null) {
                    replies.add(reply);
                    reply = incoming.poll();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        idle();
    }
}
