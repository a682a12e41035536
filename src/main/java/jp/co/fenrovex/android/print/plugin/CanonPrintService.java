/*
 * A bound Android service that answers the print-service bind action by handing out a Messenger
 * backed by PrintManager's monitor handler. A bind also starts the service. It then clears pending
 * bind and unbind messages and puts a new bind message at the front of the monitor's queue. An
 * idle-stop task can be posted to the monitor one minute ahead, and the synchronized helpers
 * cancel or restart it.
 */
package jp.co.fenrovex.android.print.plugin;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import jp.co.fenrovex.android.print.common.handler.HandlerMessages;

public class CanonPrintService extends Service {

    protected Messenger messenger;
    protected PrintManager printManager = null;
    protected SharedPreferences preferences = null;
    /**
     * ServiceStopper gets this service and runs when the one-minute idle timer fires.
     */
    private Runnable idleStopTask = new ServiceStopper(this);
    protected DiscoveryCallback serviceCallback = null;

    int startId = 0;
    private HandlerThread jobThread = null;

    public synchronized void cancelIdleStop() {
        printManager
            .getMonitor()
            .removeCallbacks(idleStopTask);
    }

    public void notifyCallback(DiscoveryCallback cb)
    {
        if(cb != null)
            cb.onResult(true);
    }

    /**
     * Cancelling first keeps at most one stop pending, so each call restarts the full 60-second
     * wait.
     */
    public synchronized void scheduleIdleStop() {
        cancelIdleStop();
        printManager
                .getMonitor()
                .postDelayed(idleStopTask, 1000 * 60);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A null intent or an empty action gets no binder, and the monitor is left untouched.
        if(intent == null || TextUtils.isEmpty(intent.getAction())) {
            return null;
        }

        if(intent.getAction().equals("org.androidprinting.intent.ACTION_GET_PRINT_SERVICE")) {
            Intent in = new Intent(this, CanonPrintService.class);
            in.setAction(intent.getAction());
            startService(in);
        } else {
            return null;
        }

        // Removing queued bind and unbind messages first leaves this newest bind message as the
        // only one pending.
        printManager
            .getMonitor()
            .removeMessages(HandlerMessages.handler_msg__bind_service);
        printManager
            .getMonitor()
            .removeMessages(HandlerMessages.handler_msg__unbind_service);

        Message msg = printManager
                .getMonitor()
                .obtainMessage(HandlerMessages.handler_msg__bind_service, intent);
        printManager
                .getMonitor()
                .sendMessageAtFrontOfQueue(msg);

        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning false asks the system not to call onRebind later.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The monitor must exist before the Messenger wraps it.
        printManager = new PrintManager(this);
        messenger = new Messenger(printManager.getMonitor());

        jobThread = new HandlerThread("JobThread");
        jobThread.start();
    }

    @Override
    public void onDestroy() {
        // The thread started in onCreate ends with the service, so re-creations don't pile up.
        jobThread.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        int ret = super.onStartCommand(intent, flags, startId);
        // Only the most recent start id is kept.
        this.startId = startId;
        return ret;
    }

}
