/*
 * Debounces changes to the contacts database. Each change cancels the pending timer and starts a
 * new one that tells native code to update contacts 3 seconds later, so a burst of changes leads
 * to a single update. Changes that arrive before the activity reports its services initialized are
 * dropped.
 */
package net.galrono.client.android;

import android.database.ContentObserver;

import java.util.Timer;
import java.util.TimerTask;

public class ContactsChangeObserver extends ContentObserver {
    private Timer timer;
    private MainActivity mainActivity;

    public ContactsChangeObserver(final MainActivity mainActivity) {
        super(null);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        
        if (this.mainActivity.servicesInitialized == false) {
            PcLog.d(this, "ContactsChangeObserver onChange called, but services are not initialized yet, skip native call");
            return;
        }
        
        if (timer != null) {
            timer.cancel();
        }
        
        // Each Timer has its own thread; the task cancels its Timer after running so that thread
        // ends.
        final Timer scheduled = new Timer();
        timer = scheduled;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Statics.guardedNativeCall(null, () -> GalronoClientNative.onUpdateContacts());
                scheduled.cancel();
            }
        }, 3000);
        
    }
}
