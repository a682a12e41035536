/*
 * Turns an accepted discovery request into a background search by starting a discovery thread that
 * fills the handler's shared discovered-printer list and replies to the messenger of the request's
 * original message.
 */
package jp.co.fenrovex.android.print.plugin;

import android.os.Message;

import java.util.ArrayList;

class DiscoveryStartCallback implements DiscoveryCallback {
    private final Message originalMessage;
    final MonitorHandler handler;
    
    DiscoveryStartCallback(MonitorHandler handler, Message originalMessage) {
        this.handler = handler;
        this.originalMessage = originalMessage;
    }

    @Override
    public void onResult(boolean startNotified) {
        // When the start was not notified, no thread starts and nothing is sent back.
        if (startNotified) {
            // Found printers are reported to the requester's messenger.
            ArrayList<Printer> list = handler.discoveredList.get();
            PrinterDiscoveryThread searchThread = new PrinterDiscoveryThread(this, list, originalMessage.replyTo);

            searchThread.start();
        }
    }
}
