/*
 * Pairs a print job task with a status bundle so both travel in one handler message.
 */
package jp.co.fenrovex.android.print.plugin;

import android.os.Bundle;
import android.util.Pair;

class JobStatusUpdate extends Pair<PrintJobTask, Bundle> {
    public JobStatusUpdate(PrintJobTask first, Bundle second) {
        super(first, second);
    }
}
