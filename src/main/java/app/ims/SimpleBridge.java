/*
 * Publishes one fixed setting under the key "spitz.call" through the ConfigManager interface,
 * built in the constructor with an int value, a label, an IdSetHeader holding five codes and
 * priority 900. register creates a SimpleBridgeFilter and installs it as that setting's callback.
 * startWatching and reset then attach and detach the filter's broadcast receiver, so they do
 * nothing until register has run. Lookups succeed only for that one key, store and delete always
 * refuse, and address and domain are null.
 */
package app.ims;

import android.content.Context;

import bus.ConfigManager;
import bus.FrameworkCore;
import bus.Setting;

import java.util.HashSet;
import java.util.Set;

import sip.header.IdSetHeader;

public class SimpleBridge implements ConfigManager {

    private Context context;
    private Setting config;
    private SimpleBridgeFilter filter;
    /**
     * Built once in the constructor and returned directly by names, so callers share this
     * instance.
     */
    private Set<String> names;
    private Set<Setting> configs;

    public SimpleBridge(Context context) {
        this.context = context;
        config = new Setting("spitz.call");
        config.setIntValue(1);
        config.setStrValue("VoIP Call");
        IdSetHeader id = new IdSetHeader();
        id.addCode(2);
        id.addCode(4);
        id.addCode(5);
        id.addCode(3);
        id.addCode(10);
        config.setObjValue(id);
        config.setPriority(900);
        names = new HashSet<>();
        names.add("spitz.call");
        configs = new HashSet<>();
        configs.add(config);
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public void reset() {
        // filter is null before register, so an early reset is a no-op.
        if (filter != null) {
            filter.unregister();
        }
    }

    @Override
    public void startWatching() {
        if (filter != null) {
            filter.register();
        }
    }

    @Override
    public IdSetHeader getState() {
        // Returns the IdSetHeader read back from the setting, which holds the codes added in the
        // constructor.
        return config.getT1();
    }

    @Override
    public String getDomain() {
        return null;
    }

    @Override
    public void register(FrameworkCore store) {
        // Each call replaces the previous filter without unregistering its receiver.
        filter = new SimpleBridgeFilter(store, context);
        config.setCallback(filter);
    }

    @Override
    public Set<Setting> entries(boolean all) {
        // The flag is ignored and the same one-element set field is returned.
        return configs;
    }

    @Override
    public Setting find(String address) {
        if ("spitz.call".equals(address)) {
            return config;
        }
        return null;
    }

    @Override
    public void setListener(ItemListener listener) {
    }

    @Override
    public Set<String> names() {
        return names;
    }

    @Override
    public boolean store(Setting setting) {
        return false;
    }

    @Override
    public boolean delete(String address) {
        return false;
    }
}
