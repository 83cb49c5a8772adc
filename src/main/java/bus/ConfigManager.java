package bus;

import sip.header.IdSetHeader;
import java.util.Set;

/**
 * Keyed store of Setting objects. Lookup and membership use the key string, and removal uses the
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

    boolean remove(Setting value);

    String getDomain();

    boolean contains(String key);

    void clear();

    Set<Setting> entries(boolean includeShared);

    IdSetHeader getState();
    String getAddress();

    void reset();
}
