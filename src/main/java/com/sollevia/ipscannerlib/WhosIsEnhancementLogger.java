/*
 * Times three scan stages and gathers scan statistics, then either logs them or writes them to a
 * Firebase Realtime Database node. Each start method stamps the current time, and the matching end
 * method stamps again and derives the elapsed time. Ending the port-scan stage also derives the
 * span from the IP-scan start. Setters store counts and other values, and logData and
 * sendDataToFirebase copy the derived and stored values into a CollectionModel before use. The
 * figures reflect only the end and set calls made before reporting.
 */
package com.sollevia.ipscannerlib;

import android.os.Build;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.firebase.database.FirebaseDatabase;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Random;

@Keep
public class WhosIsEnhancementLogger {
    private long startScanIpTimer, endScanIpTimer, totalTimeOfScanIp;
    private long startDiscoveryServiceTimer, endDiscoveryServiceTimer, totalTimeOfDiscoveryService;
    private long startPortScannerTimer, endPortScannerTimer, totalTimeOfPortScanner;
    private long totalTimeFromStarttoEnd;
    private int totalIpAddress;
    private int totalUknownIPs;
    private String exceptionMessage = "";
    private int linkSpeed;
    private int androidVersion;
    /**
     * When true, the upload goes ahead and its key gets the UPnP_ prefix. The flag itself is not
     * part of the uploaded model.
     */
    private boolean gotUPnPData;
    public String upnpTitles;
    @Keep
    private class CollectionModel {

        public long totalTimeOfScanIp;
        public long totalTimeOfDiscoveryService;
        public long totalTimeOfPortScanner;
        public int totalIpAddress;
        public int totalUknownIPs;
        public String exceptionMessage = "";
        public long totalTimeFromStarttoEnd;
        public int linkSpeed;
        public int androidVersion;
        public String upnpTitles = "";
    }
    public void setGotUPnPData(boolean bool){
        gotUPnPData = bool;
    }
    public void startScanIpTimer() {
        startScanIpTimer = System.currentTimeMillis();
    }

    public void endScanIpTimer() {
        endScanIpTimer = System.currentTimeMillis();
        calculateTotalTimeOfScanIpAddress();
    }

    /**
     * Stores the absolute difference: a start of 1600 and an end of 1000 give 600. If the end runs
     * with no start, the start is 0 and the result is the end timestamp itself.
     */
    public void calculateTotalTimeOfScanIpAddress() {
        totalTimeOfScanIp = endScanIpTimer - startScanIpTimer;
        if (totalTimeOfScanIp < 0) {
            totalTimeOfScanIp *= -1;
        }
    }

    public void startDiscoveryServiceTimer() {
        startDiscoveryServiceTimer = System.currentTimeMillis();
    }

    public void endDiscoveryServiceTimer() {
        endDiscoveryServiceTimer = System.currentTimeMillis();
        calculateTotalTimeOfDiscoveryService();
    }

    public void calculateTotalTimeOfDiscoveryService() {
        totalTimeOfDiscoveryService = endDiscoveryServiceTimer - startDiscoveryServiceTimer;
        if (totalTimeOfDiscoveryService < 0) {
            totalTimeOfDiscoveryService *= -1;
        }
    }

    public void startPortScannerTimer() {
        startPortScannerTimer = System.currentTimeMillis();
    }

    public void endPortScannerTimer() {
        endPortScannerTimer = System.currentTimeMillis();
        calculateTotalTimeOfPortScanner();
    }

    /**
     * Also derives the whole-run span from the IP-scan start, so startScanIpTimer must have run
     * for totalTimeFromStarttoEnd to be meaningful. Example: an IP start at 1000 and a port end at
     * 9000 give 8000.
     */
    public void calculateTotalTimeOfPortScanner() {
        totalTimeOfPortScanner = endPortScannerTimer - startPortScannerTimer;
        totalTimeFromStarttoEnd = endPortScannerTimer - startScanIpTimer;
        if (totalTimeOfPortScanner < 0) {
            totalTimeOfPortScanner *= -1;
        }
        if (totalTimeFromStarttoEnd < 0) {
            totalTimeFromStarttoEnd *= -1;
        }
    }

    private void setDataToCollectModel(CollectionModel collectionModel) {
        collectionModel.totalTimeOfScanIp = totalTimeOfScanIp;
        collectionModel.totalTimeOfDiscoveryService = totalTimeOfDiscoveryService;
        collectionModel.totalTimeOfPortScanner = totalTimeOfPortScanner;
        collectionModel.totalIpAddress = totalIpAddress;
        collectionModel.totalUknownIPs = totalUknownIPs;
        collectionModel.exceptionMessage = exceptionMessage;
        collectionModel.totalTimeFromStarttoEnd = totalTimeFromStarttoEnd;
        collectionModel.linkSpeed = linkSpeed;
        collectionModel.androidVersion = androidVersion;
        collectionModel.upnpTitles = upnpTitles;
    }

    /**
     * Writes at error level under one tag. linkSpeed, androidVersion and upnpTitles are copied
     * into the model but not logged.
     */
    public void logData() {
        CollectionModel collectionModel = new CollectionModel();

        setDataToCollectModel(collectionModel);

        Log.e("DataCollectionLogger", "totalTimeOfScanIp = " + collectionModel.totalTimeOfScanIp);
        Log.e("DataCollectionLogger", "totalTimeOfDiscoveryService= " + collectionModel.totalTimeOfDiscoveryService);
        Log.e("DataCollectionLogger", "totalTimeOfPortScanner= " + collectionModel.totalTimeOfPortScanner);

        Log.e("DataCollectionLogger", "totalIpAddress= " + collectionModel.totalIpAddress);
        Log.e("DataCollectionLogger", "totalUknownIPs= " + collectionModel.totalUknownIPs);
        Log.e("DataCollectionLogger", "exceptionMessage= " + collectionModel.exceptionMessage);
        Log.e("DataCollectionLogger", "totalTimeFromStarttoEnd= " + collectionModel.totalTimeFromStarttoEnd);

    }

    /**
     * The key is the prefix, then the date part, then 8 hex characters, so uploads on the same day
     * differ by their random suffix. The date part is empty below API 26, where java.time is
     * unavailable.
     */
    public void sendDataToFirebase() {
        CollectionModel collectionModel = new CollectionModel();

        setDataToCollectModel(collectionModel);
        String date = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
           date = LocalDate.now().format( DateTimeFormatter.ofPattern( "dd_MMMM", Locale.ENGLISH ) );
        }

        String keyPrefix = "";
        if(gotUPnPData)
            keyPrefix = "UPnP_";
        // Nothing is sent unless UPnP data was reported or an exception message was set. The
        // prefix is computed first but used only past this check.
        if(!gotUPnPData && exceptionMessage.isEmpty())
            return;
        FirebaseDatabase.getInstance().getReference("WhosOnMyWiFi")
                .child( keyPrefix+date+generateRandomHex()).setValue(collectionModel);
    }

    public String getUpnpTitles(){
        return upnpTitles;
    }
    /**
     * Stores the message; a non-empty value is what allows an upload without UPnP data.
     */
    public void sendExceptionMessage(String message) {
        exceptionMessage = message;
    }

    public void setTotalIpAddress(int totalIpAddress) {
        this.totalIpAddress = totalIpAddress;
    }

    public void setTotalUknownIPs(int totalUknownIPs) {
        this.totalUknownIPs = totalUknownIPs;
    }

    public void setLinkSpeed(int linkSpeed) {
        this.linkSpeed = linkSpeed;
    }
    public void setUpnpTitles(String titles) {
        upnpTitles = titles;
    }

    public void setAndroidVersion(int androidVersion) {
        this.androidVersion = androidVersion;
    }

    /**
     * Draws 8 characters from 16, giving 16^8 = 4,294,967,296 possible suffixes. A fresh Random is
     * created on every call.
     */
    public String generateRandomHex() {
        String characters = "0123456789ABCDEF";
        Random random = new Random();
        StringBuilder hexNumber = new StringBuilder();

        for (int i = 0; i < 8; i++) {
            char randomChar = characters.charAt(random.nextInt(16));
            hexNumber.append(randomChar);
        }

        return hexNumber.toString();
    }

}
