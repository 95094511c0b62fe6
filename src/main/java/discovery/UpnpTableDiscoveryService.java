package discovery;

import H3.UpnpPortMapping;

import Y3.i_2;
import Y3.j_2;
import Y3.k_2;

import android.os.Build;
import android.util.Log;

import com.sollevia.ipscannerlib.IpScanner;
import com.sollevia.ipscannerlib.model.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BiConsumer;

/**
 * Builds devices from the UPnP port mapping table, with one device per internal client, titled
 * from the mapping descriptions.
 */
public class UpnpTableDiscoveryService extends DiscoveryService {

    /**
     * True when a kept entry already has this internal client address.
     */
    private boolean containsUpnpEntry(UpnpPortMapping portForwardEntry, ArrayList localArrayList) {
        for (int i = 0; i < localArrayList.size(); i++) {
            if (((UpnpPortMapping)localArrayList.get(i)).getInternalClient().equals(portForwardEntry.getInternalClient())) {
                return true;
            }
        }

        return false;
    }

    private void applyUpnpTitles(final Device device, final UpnpPortMapping entry) {

        HashMap<String, String> upnpTitleMap = entry.getKeywordTitles();

        // Map.forEach needs API 24. Below that level, no keyword titles are applied.
        if (Build.VERSION.SDK_INT >= 24) {
            upnpTitleMap.forEach(new BiConsumer<String, String>() {
                @Override
                public void accept(String keyWord, String value) {
                    // The keyword is lowercased but the description is not. If several keywords
                    // match, the last one visited wins, and HashMap visit order is unspecified.
                    if (entry.getDescription().contains(keyWord.toLowerCase())) {
                        device.setTitle(value);
                    }
                }
            });
        }

    }

    @Override
    public i_2 discover(byte[] addressBytes) {

        return i_2.b(new k_2() {
            @Override
            public void a(j_2 emitter) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ArrayList uPNPPortForwardingEntriesArrayList = new ArrayList();
                        try {
                            uPNPPortForwardingEntriesArrayList = getPortMappings();
                        } catch (Exception e) {
                            Exception exception = new Exception("Exception From getUPNPDevicesList() , in UpnpTableDiscoveryService : " + e.getMessage());
                            if (!emitter.b()) {
                                emitter.onError(exception);
                            }
                        } finally {
                            Log.e("DataLogger", "run: " + uPNPPortForwardingEntriesArrayList.size());
                        }

                        ArrayList devicesWithUpnp = new ArrayList();

                        for (int i = 0; i < uPNPPortForwardingEntriesArrayList.size(); i++) {

                            UpnpPortMapping entry = (UpnpPortMapping) uPNPPortForwardingEntriesArrayList.get(i);

                            // The first mapping seen for a client is kept, and it collects the
                            // descriptions of all mappings for that client.
                            if (!containsUpnpEntry(entry, devicesWithUpnp)) {

                                // Join the descriptions of all mappings that point to the same client.
                                for (int idx = 0; idx < uPNPPortForwardingEntriesArrayList.size(); idx++) {

                                    UpnpPortMapping other = (UpnpPortMapping) uPNPPortForwardingEntriesArrayList.get(idx);
                                    if (entry.getInternalClient().equals(other.getInternalClient())) {
                                        String device_title = other.getDescription() + "";
                                        entry.setDescription(entry.getDescription() + " - " + device_title);
                                    }

                                }

                                devicesWithUpnp.add(entry);

                            }


                        }

                        String upnpDataLogText = "";
                        for (int i = 0; i < devicesWithUpnp.size(); i++) {
                            UpnpPortMapping entry = (UpnpPortMapping) devicesWithUpnp.get(i);

                            Device d = new Device(entry.getInternalClient());
                            d.setUpnpTitles(entry.getDescription());


                            applyUpnpTitles(d, entry);

                            // Each entry adds at least " | ", which is 3 characters.
                            upnpDataLogText += " | " +  entry.getDescription();
                            emitter.c(d);
                        }

                        IpScanner.logger.setUpnpTitles(upnpDataLogText);

                        // The length is above 1 exactly when at least one entry was emitted.
                        if (upnpDataLogText.length() > 1){
                            IpScanner.logger.setGotUPnPData(true);
                        }
                        else {
                            IpScanner.logger.setGotUPnPData(false);
                        }

                        // Runs on the worker thread after all entries are emitted, on success and
                        // failure alike.
                        completeAfterTimeout(emitter);

                    }
                }).start();

            }
        });

    }

    public ArrayList getPortMappings() throws W4.e_2, IOException {

        ArrayList allEntries = new ArrayList();

        // The lookup gets 100 ms less than timeoutMillis.
        V4.a_2[] miniServices = V4.a_2.a(timeoutMillis - 100);
        if(miniServices != null)
        {
            for (V4.a_2 miniService1 : miniServices) {
                Integer count = miniService1.c();
                // A null count skips that service.
                if(count != null)
                {
                    for (int i = 0; i < count; i++) {
                        String info = miniService1.b(i) + "";

                        String[] infoLinesArray = info.split("\n");

                        UpnpPortMapping upnpPortForwardEntry = new UpnpPortMapping();

                        for (int idx = 0; idx < infoLinesArray.length; idx++) {
                            String infoLine = infoLinesArray[idx];

                            if (infoLine.contains("NewInternalClient")) {
                                // "NewInternalClient" is 17 characters, so substring(18) skips the
                                // key and the one character after it. The same holds for the
                                // 15-character port key (16) and the 25-character description key
                                // (26).
                                upnpPortForwardEntry.setInternalClient(infoLine.substring(18));
                            }
                            if (infoLine.contains("NewInternalPort")) {
                                upnpPortForwardEntry.setInternalPort(infoLine.substring(16));
                            }
                            if (infoLine.contains("NewPortMappingDescription")) {
                                upnpPortForwardEntry.setDescription(infoLine.substring(26));
                            }
                        }

                        // An entry is added even when none of the keys were found.
                        allEntries.add(upnpPortForwardEntry);
                    }
                }
            }
        }

        return allEntries;
    }
}
