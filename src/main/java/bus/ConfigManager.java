package bus;

import sip.header.IdSetHeader;
import java.util.Set;

/**
 * Keyed store of Setting objects. Lookup and deletion use the key string, and storing uses the
 * Setting instance.
 */
public interface ConfigManager {

    interface ItemListener {
        void onItem(Setting item);
    }

    void register(FrameworkCore stack);

    Setting find(String key);
    void setListener(ItemListener listener);
    Set<String> names();

    boolean store(Setting value);

    String getDomain();

    boolean delete(String key);

    void startWatching();

    Set<Setting> entries(boolean includeShared);

    IdSetHeader getState();
    String getAddress();

    void reset();
}
