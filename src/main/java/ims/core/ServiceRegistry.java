/*
 * Holds a versioned registry of service groups, each of which holds named service entries with
 * address, protocol and timing data. Groups and entries are kept in hash maps keyed by name. Every
 * read or write of a map locks that map, and name lists are returned as copies so callers can
 * iterate over them without holding the lock. Adding a group or entry under a name already present
 * replaces the earlier one. version and enabled are plain fields read and written without locking.
 */
package ims.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * サービスレジストリ
 */
public class ServiceRegistry {
    /** レジストリのバージョン */
    private int version= 0;

    /** true if enabled */
    private boolean enabled= false;
    
    /** グループ一覧 */
    private Map<String,ServiceGroup> groups= new HashMap<String,ServiceGroup>();

    /**
     * コンストラクタ
     *
     * @param version バージョン値
     */
    public ServiceRegistry(int version,boolean enabled){
        this.version= version;
        this.enabled= enabled;
    }

    /**
     * グループ情報を追加します。
     *
     * @param group グループ情報
     */
    public void addGroup(ServiceGroup group){
        synchronized(groups){
            // Groups are stored under their name, not their identity key, so two groups with the
            // same name but different keys cannot both be held.
            groups.put(group.getName(),group);
        }
    }

    /**
     *  サービスグループ名の列を取得します。
     *
     * @return グループ名の列
     */
    public Set<String> getGroupNames(){
        synchronized(groups){
            // Returning a copy means later adds do not change the set the caller already holds.
            return new HashSet<String>(groups.keySet());
        }
    }
    
    /**
     * サービスグループを取得します。
     *
     * @param groupName グループ名
     * @return サービスグループ
     */
    public ServiceGroup getGroup(String groupName){
        synchronized(groups){
            // Returns null for a name that was never added.
            return groups.get(groupName);
        }
    }

    /**
     * サービスレジストリのバージョンを取得します。
     */
    public int getVersion() {
        return version;
    }

    /**
     * 有効かを返却します。
     *
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * set version.
     */
    public void setVersion(int version){
        // Not synchronized. version is the only field here that can change after construction,
        // since enabled is fixed in the constructor.
        this.version= version;
    }
    
    /**
     * 単一のサービスグループです。<br>
     */
    public static class ServiceGroup {
        /** 同一性判定のキー */
        private String key= null;

        /** 種別 */
        private String kind;
        
        /** グループ名 */
        private String name;

        /** ネットワークサービスエントリ表 */
        private Map<String,ServiceEntry> entries= new HashMap<String,ServiceEntry>();
        
        /**
         * コンストラクタ
         *
         * @param grpName グループ名
         */
        public ServiceGroup(String grpName,String key,String kindName){
            this.name= grpName;
            // key is used only by equals and hashCode; the registry indexes groups by name
            // instead.
            this.key= key;
            this.kind= kindName;
        }

        /**
         * サービス情報を設定します。
         *
         * @param entry サービス情報
         */
        public void addEntry(ServiceEntry entry){
            synchronized(entries){
                // Entries are indexed by name, so adding an entry with an existing name replaces
                // the stored one.
                entries.put(entry.getName(),entry);
            }
        }

        /**
         * グループ名を取得します。
         */
        public String getName() {
            return name;
        }

        /**
         * エントリーを取得します。
         *
         * @return サービスエントリー
         */
        public ServiceEntry getEntry(String entryName){
            synchronized(entries){
                return entries.get(entryName);
            }
        }
        
        /**
         * <p>エントリ一覧(ネットワークサービス名)を取得します。</p>
         */
        public Set<String> getEntryNames(){
            synchronized(entries){
                // The copy lets callers iterate over the names while other threads keep adding
                // entries.
                return new HashSet<String>(entries.keySet());
            }
        }

        /**
         * 種別を取得します。
         */
        public String getKind() {
            return kind;
        }

        /**
         * キーで同一性を判定します。
         */
        public boolean equals(Object val){
            if(val != null && val instanceof ServiceGroup){
                final ServiceGroup comp= (ServiceGroup)val;

                // Equal when it is the same object or both keys match, so a group whose key is
                // null equals only itself.
                return (comp == this) || (key != null && key.equals(comp.key)); 
            }
            return false;
        }

        /**
         * ハッシュ値を返却します。<br>
         *
         * @see #equals(Object)
         */
        public int hashCode(){
            // Built from key alone so that it agrees with equals for groups that share a key.
            return key.hashCode();
        }
    }

    /**
     * 個々のサービス定義情報
     */
    public static class ServiceEntry {
        /** 接続先アドレス */
        private String address;

        /** 接続プロトコル */
        private String protocol;

        /** ホスト名 */
        private String host= null;
        
        /** サービスエントリ名 */
        private String name;

        /**
         * These timestamps and deadline stay 0 until their setters are called, and the unit is
         * chosen by the caller.
         */
        private long createdAt= 0;

        private long updatedAt= 0;

        /**
         * 期限
         */
        private long deadline= 0;

        /**
         * サービスセンタのパス
         */
        private String path= null;

        /**
         * サービスセンタのURI
         */
        private String uri= null;
        
        /**
         * サービスエントリを生成します。<br>
         *
         * @param name サービスエントリ名
         * @param address サービスアドレス
         * @param protocol サービスの通信プロトコル
         */
        public ServiceEntry(String name,String address, String protocol) {
            this.name= name;
            this.address = address;
            this.protocol = protocol;
        }

        /**
         * サービス名称を取得します。
         */
        public String getName() {
            return name;
        }

        /**
         * ホスト名を設定します。
         */
        public void setHost(String name){
            this.host= name;
        }

        /** 期限を設定します。 */
        public void setDeadline(long v){
            this.deadline= v;
        }
        
        /** 作成時刻を設定します。 */
        public void setCreatedAt(long v){
            this.createdAt= v;
        }
        
        /** 更新時刻を設定します。 */
        public void setUpdatedAt(long v){
            this.updatedAt= v;
        }

        /**
         * サービスセンタURIを設定します。
         */
        public void setUri(String uri){
            this.uri= uri;
        }
        
        /**
         * サービスセンタPathを設定します。
         */
        public void setPath(String path){
            this.path= path;
        }

        /**
         * 名前で同一性を判別します。
         */
        public boolean equals(Object val){
            if(val != null && val instanceof ServiceEntry){
                final ServiceEntry comp= (ServiceEntry)val;

                // Equal when it is the same object or both names match, so an entry with a null
                // name equals only itself.
                return (comp == this) || (name != null && name.equals(comp.name)); 
            }
            return false;
        }

        public int hashCode(){
            // Hashes the name alone so that it agrees with equals.
            return name.hashCode();
        }
    }
}
