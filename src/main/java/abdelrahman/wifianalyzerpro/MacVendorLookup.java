/*
 * Wraps one shared VendorDatabase behind static methods that all synchronise on a single lock.
 * getDatabase creates the instance once, preload loads it, and lookupVendor answers only after a
 * load has succeeded. Until then a lookup returns an empty string and starts at most one daemon
 * thread that runs preload. A failed load leaves initialized false, so a later lookup can start a
 * new attempt.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;

import macvendor.VendorDatabase;

/**
 * Lazily initialised facade over the MAC vendor database.
 * Lookups return an empty string until the database has been loaded in the background.
 */
public abstract class MacVendorLookup {

    private static final Object lock = new Object();
    /**
     * Created at most once, by getDatabase; volatile so the double-checked read there sees a fully
     * published instance.
     */
    private static volatile VendorDatabase vendorDatabase;
    /**
     * Becomes true only after load returns without throwing, and is never reset.
     */
    private static volatile boolean initialized = false;
    /**
     * True while a background thread is pending, which stops duplicate threads.
     */
    private static volatile boolean initializing = false;

    public static void preload(Context context) {
        // This check runs without the lock, which is enough once loading is done; the second check
        // under the lock catches callers that waited while another thread loaded.
        if (initialized) {
            return;
        }
        synchronized (lock) {
            if (initialized) {
                return;
            }
            try {
                VendorDatabase database = getDatabase(context);
                database.load(context.getApplicationContext(), false);
                initialized = true;
            } catch (Exception ignored) {
                // Leave initialized=false so later caller code can try again.
            }
        }
    }

    public static String lookupVendor(Context context, String mac) {
        if (context == null || mac == null) {
            return "";
        }

        String normalizedMac = mac.trim();
        if (normalizedMac.length() < 2) {
            return "";
        }

        // This is the first-use path: the caller gets an empty string now and real vendors on
        // later calls.
        if (!initialized) {
            startBackgroundInit(context);
            return "";
        }

        try {
            VendorDatabase database = getDatabase(context);
            String vendor = database.findVendor(normalizedMac);
            // A literal "null" string from the database counts as no vendor.
            if (vendor == null || vendor.equalsIgnoreCase("null")) {
                return "";
            }
            return vendor;
        } catch (Exception ignored) {
            return "";
        }
    }

    private static VendorDatabase getDatabase(Context context) {
        VendorDatabase instance = vendorDatabase;
        if (instance == null) {
            synchronized (lock) {
                instance = vendorDatabase;
                if (instance == null) {
                    instance = new VendorDatabase(context.getApplicationContext());
                    vendorDatabase = instance;
                }
            }
        }
        return instance;
    }

    private static void startBackgroundInit(Context context) {
        if (initialized || initializing) {
            return;
        }
        synchronized (lock) {
            if (initialized || initializing) {
                return;
            }
            // The flag is set under the lock, so of several concurrent first lookups only one gets
            // past here and starts a thread.
            initializing = true;
        }

        Context appContext = context.getApplicationContext();
        Thread thread = new Thread(() -> {
            try {
                MacVendorLookup.preload(appContext);
            } finally {
                // The flag is cleared only when the load failed, so the next lookup can retry;
                // after success, initialized alone short-circuits.
                if (!initialized) {
                    initializing = false;
                }
            }
        }, "mac-vendor-init");
        // Daemon, so a slow load never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}
