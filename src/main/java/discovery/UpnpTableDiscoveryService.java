/*
 * Reads the port-mapping tables of UPnP internet gateways and emits one Device per internal
 * client. getPortMappings queries every gateway found and parses each mapping's text into a
 * UpnpPortMapping. discover then, on a new thread, merges the descriptions of mappings that share
 * a client and turns each client into a Device, whose title may come from keyword matching. It
 * records the joined descriptions in DeviceScanner.logger and finally calls completeAfterTimeout.
 */
package discovery;

import H3.UpnpPortMapping;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import android.os.Build;
import android.util.Log;

import com.sollevia.ipscannerlib.DeviceScanner;
import com.sollevia.ipscannerlib.model.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BiConsumer;

public class UpnpTableDiscoveryService extends DiscoveryService {

    /**
     * Matches by internal client address only; ports and descriptions are not compared.
     */
    private boolean containsUpnpEntry(UpnpPortMapping portForwardEntry, ArrayList keptMappings) {
        for (int i = 0; i < keptMappings.size(); i++) {
            if (((UpnpPortMapping)keptMappings.get(i)).getInternalClient().equals(portForwardEntry.getInternalClient())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the title to the value of any keyword found in the mapping's description. Map.forEach
     * needs Android API level 24, so on older versions no title is set here.
     */
    private void applyUpnpTitles(final Device device, final UpnpPortMapping entry) {

        HashMap<String, String> upnpTitleMap = entry.getKeywordTitles();

        if (Build.VERSION.SDK_INT >= 24) {
            upnpTitleMap.forEach(new BiConsumer<String, String>() {
                @Override
                public void accept(String keyWord, String value) {
                    // Matching ignores case. If several keywords match, the last one visited
                    // wins, and HashMap visit order is unspecified.
                    if (entry.getDescription().toLowerCase().contains(keyWord.toLowerCase())) {
                        device.setTitle(value);
                    }
                }
            });
        }

    }

    @Override
    public Observable discover(byte[] addressBytes) {

        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ArrayList uPNPPortForwardingEntriesArrayList = new ArrayList();
                        // If getPortMappings throws, onError is signalled and the list stays
                        // empty.
                        try {
                            uPNPPortForwardingEntriesArrayList = getPortMappings();
                        } catch (Exception e) {
                            Exception exception = new Exception("Exception From getUPNPDevicesList() , in UpnpTableDiscoveryService : " + e.getMessage());
                            if (!emitter.isDisposed()) {
                                emitter.onError(exception);
                            }
                        } finally {
                            Log.e("DataLogger", "run: " + uPNPPortForwardingEntriesArrayList.size());
                        }

                        // Example: client A with mappings "Cam" and "Web" and client B with "NAS"
                        // give two entries, A described "Cam - Web" and B "NAS". The first mapping
                        // of a client collects the other descriptions and is kept. Later mappings
                        // for that client are skipped because their client is already present.
                        ArrayList mappingsPerClient = new ArrayList();

                        for (int i = 0; i < uPNPPortForwardingEntriesArrayList.size(); i++) {

                            UpnpPortMapping entry = (UpnpPortMapping) uPNPPortForwardingEntriesArrayList.get(i);

                            if (!containsUpnpEntry(entry, mappingsPerClient)) {

                                // Join the descriptions of all mappings that point to the same client.
                                for (int idx = 0; idx < uPNPPortForwardingEntriesArrayList.size(); idx++) {

                                    UpnpPortMapping other = (UpnpPortMapping) uPNPPortForwardingEntriesArrayList.get(idx);
                                    if (other != entry && entry.getInternalClient().equals(other.getInternalClient())) {
                                        String device_title = other.getDescription() + "";
                                        // setDescription changes the mapping object itself, so the
                                        // merged text is what the Device later receives.
                                        entry.setDescription(entry.getDescription() + " - " + device_title);
                                    }

                                }

                                mappingsPerClient.add(entry);

                            }


                        }

                        String upnpDataLogText = "";
                        for (int i = 0; i < mappingsPerClient.size(); i++) {
                            UpnpPortMapping entry = (UpnpPortMapping) mappingsPerClient.get(i);

                            Device d = new Device(entry.getInternalClient());
                            d.setUpnpTitles(entry.getDescription());


                            // Runs after setUpnpTitles, so a keyword match sets the title from the
                            // keyword map.
                            applyUpnpTitles(d, entry);

                            upnpDataLogText += " | " +  entry.getDescription();
                            emitter.onNext(d);
                        }

                        DeviceScanner.logger.setUpnpTitles(upnpDataLogText);

                        // Each emitted client adds at least " | " to the text, so a length above 1
                        // means one or more devices were emitted.
                        if (upnpDataLogText.length() > 1){
                            DeviceScanner.logger.setGotUPnPData(true);
                        }
                        else {
                            DeviceScanner.logger.setGotUPnPData(false);
                        }

                        completeAfterTimeout(emitter);

                    }
                }).start();

            }
        });

    }

    /**
     * Returns an empty list when a target address override is set, when the gateway search,
     * limited to timeoutMillis less 100 ms, returns null, or when the gateways report no mapping
     * count. Each gateway's mappings are fetched by index from 0 to count - 1.
     */
    public ArrayList getPortMappings() throws UPNPResponseException, IOException {

        ArrayList allEntries = new ArrayList();

        // The gateway search only multicasts on non-loopback interfaces, so it is skipped while a
        // target address is set.
        if (DeviceScanner.targetAddressOverride != null)
            return allEntries;
        InternetGatewayDevice[] gateways = InternetGatewayDevice.getDevices(timeoutMillis - 100);
        if(gateways != null)
        {
            for (InternetGatewayDevice gateway : gateways) {
                Integer count = gateway.getNatMappingsCount();
                if(count != null)
                {
                    for (int i = 0; i < count; i++) {
                        // A null entry becomes the text "null", which matches no key, so a mapping
                        // with no fields set is still added.
                        String info = gateway.getGenericPortMappingEntry(i) + "";

                        String[] infoLinesArray = info.split("\n");

                        UpnpPortMapping upnpPortForwardEntry = new UpnpPortMapping();

                        for (int idx = 0; idx < infoLinesArray.length; idx++) {
                            String infoLine = infoLinesArray[idx];

                            // Each offset is the key's length plus one, which skips the key and
                            // one separator character; "NewInternalClient" has 17 characters, so
                            // the value starts at 18.
                            if (infoLine.contains("NewInternalClient")) {
                                upnpPortForwardEntry.setInternalClient(infoLine.substring(18));
                            }
                            if (infoLine.contains("NewInternalPort")) {
                                upnpPortForwardEntry.setInternalPort(infoLine.substring(16));
                            }
                            if (infoLine.contains("NewPortMappingDescription")) {
                                upnpPortForwardEntry.setDescription(infoLine.substring(26));
                            }
                        }

                        allEntries.add(upnpPortForwardEntry);
                    }
                }
            }
        }

        return allEntries;
    }
}
