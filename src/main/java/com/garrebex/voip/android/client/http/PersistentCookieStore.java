/*
 * Implements the Apache HttpClient CookieStore by keeping a serialized HashMap from cookie name to
 * SerializableCookie in an app-private file named by the constructor's token. Each operation goes
 * back to the file. addCookie loads, inserts and rewrites the whole map, getCookies loads it into
 * a new list, and clear deletes the file. All file access locks on the class object, so every
 * instance shares one lock, whatever file it uses. I/O and deserialization errors are logged, and
 * the public methods do not throw them.
 */
package com.garrebex.voip.android.client.http;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

import util.Logger;

/**
 * インスタンス生成時に指定されたコンテキストにCookieを永続保存するためのクラス.<br>
 * <br>
 */
public class PersistentCookieStore implements CookieStore {
    /**
     * Both fields are set once by the constructor, and every load, save and delete uses this
     * context and file name.
     */
    private Context      context;
    private String       cookieFileName;

    /**
     * token is used directly as the file name inside the app's private files directory.
     */
    public PersistentCookieStore(Context context, String token) {
        this.context = context;
        cookieFileName = token;
    }

    /**
     * Cookieを保存するコンテキストを取得する.
     * 
     * @return コンテキスト.<br>
     */
    private Context getContext() {
        return context;
    }

    /**
     * 現在のクッキーファイル名を取得する.
     * 
     * @return 現在のクッキーファイル名.<br>
     */
    private String getCookieFileName() {
        return cookieFileName;
    }
    
    /**
     * Cookieを保存するファイルから、Cookie情報を読み込むメソッド.<br>
     * <br>
     * @return ファイルからロードしたHashMapに変換したCookieオブジェクトデータ.<br>
     * @exception IOException          Javaストリームによって投げられる.<br>
     * @exception ClassNotFoundException    クラスが見つからない例外.<br>
     */
    private HashMap<String, SerializableCookie> loadCookies() throws IOException, ClassNotFoundException {

        HashMap<String, SerializableCookie> result = null;
        
        // Callers such as addCookie already hold this class lock. Java monitors are reentrant, so
        // taking it again here does not block.
        synchronized (PersistentCookieStore.class) {
            
            FileInputStream inputStream;
            
            try {
                
                // A missing file means nothing has been stored yet, for example before the first
                // addCookie or after clear, and yields an empty map.
                inputStream = getContext().openFileInput(getCookieFileName());
                
            } catch (FileNotFoundException exception) {
                
                Logger.verbose("FileCookieStore", "Return empty HashMap, because the file not found.");
                
                return new HashMap<String, SerializableCookie>();
                
            }

            ObjectInputStream objectInputStream;
            
            try {
                
                objectInputStream = new ObjectInputStream(inputStream);
                
            } catch (IOException exception) {
                
                // If the stream header cannot be read, the raw stream is closed before the error
                // is rethrown, so the file handle is not left open.
                try {
                    
                    inputStream.close();
                    
                } catch (IOException exception2) {
                    
                }
                
                Logger.error("FileCookieStore", "Failed to create ObjectInputStream instance. ", exception);
                
                throw exception;
                
            }

            try {
                
                // The file is expected to hold exactly one HashMap written by saveCookies. The
                // cast is unchecked, so other content fails here or later when its values are
                // used.
                result = (HashMap<String, SerializableCookie>) objectInputStream.readObject();
                
            } catch (ClassNotFoundException exception1) {
                
                Logger.error("FileCookieStore", "Failed to readObject. ", exception1);
                
                throw exception1;
                
            } catch (IOException exception1) {
                
                Logger.error("FileCookieStore", "Failed to readObject. ", exception1);
                
                throw exception1;
                
            } finally {
                
                // Closing the object stream also closes the file stream beneath it. Close errors
                // are ignored so they don't hide the read result.
                try {
                    
                    objectInputStream.close();
                    
                } catch (IOException exception) {
                    
                }
                
            }
            
        }

        return result;
        
    }
    
    /**
     * 指定されたHashMapに格納されたCookieオブジェクトを、Cookie情報を保存するファイルに書き込むメソッド.<br>
     * <br>
     * @param cookieInMap   保存対象となるCookieオブジェクトが格納されたHashMap.<br>
     * @exception IOException          Javaストリームによって投げられる.<br>
     */
    private void saveCookies(HashMap<String, SerializableCookie> cookieInMap) throws IOException {
        
        // The whole map is written each time, replacing the file, so the file always holds a
        // single complete map.
        synchronized (PersistentCookieStore.class) {
            
            FileOutputStream fileoutputstream;
            
            try {
                
                // Mode 0 is Context.MODE_PRIVATE, which truncates any existing file and keeps it
                // private to the app.
                fileoutputstream = getContext().openFileOutput(getCookieFileName(), 0);
                
            } catch (FileNotFoundException exception) {
                
                Logger.error("FileCookieStore", "Faield to create openFileOutput(). ", exception);
                
                throw exception;
                
            }

            ObjectOutputStream objectoutputstream;
            
            try {
                
                objectoutputstream = new ObjectOutputStream(fileoutputstream);
                
            } catch (IOException exception1) {
                
                // If the stream header cannot be written, the file stream is closed before the
                // error is rethrown.
                try {
                    
                    fileoutputstream.close();
                    
                } catch (IOException exception2) {
                    
                }
                
                Logger.error("FileCookieStore", "Faield to create ObjectOutputStream. ", exception1);
                
                throw exception1;
                
            }

            try {
                
                // Every value must be serializable for this write to succeed.
                objectoutputstream.writeObject(cookieInMap);
                
            } catch (IOException exception1) {
                
                Logger.error("FileCookieStore", "Failed to writeObject(). ", exception1);
                
                throw exception1;
                
            } finally {
                
                try {
                    
                    objectoutputstream.close();
                    
                } catch (IOException exception) {
                    
                }
                
            }
            
        }
        
    }
    
    /**
     *
     * Add a cookie with persisting it.
     * 
     * @param cookie
     *            The cookie to persist.
     * **/
    public void addCookie(Cookie cookie) {
        // Load, insert and save all run under one lock, so two concurrent adds cannot each read
        // the old map and lose the other's cookie.
        synchronized (PersistentCookieStore.class) {
            
            HashMap<String, SerializableCookie> cookiesMap = null;
            
            // The cookie is wrapped in a SerializableCookie so it can be written with
            // ObjectOutputStream.
            SerializableCookie cookieForPersit = new SerializableCookie(cookie);
            try {
                
                cookiesMap = loadCookies();
                
                // The key is the cookie name alone, so a cookie with the same name replaces the
                // stored one, even if its domain or path differs.
                cookiesMap.put(cookieForPersit.getName(), cookieForPersit);
                
                // If loading fails, this save is skipped and the file is left unchanged.
                saveCookies(cookiesMap);
                
            } catch (ClassNotFoundException exception) {
                
                // Failures are only logged, so callers cannot tell that the cookie was not stored.
                Logger.error("FileCookieStore", "Failed to deserialize. ", exception);
                
            } catch (IOException exception) {
                
                Logger.error("FileCookieStore", "Failed to serialize. ", exception);
                
            }
            
        }
        
    }
    
    /**
     * Remove all cookies.
     */
    @Override
    public void clear() {
        
        synchronized (PersistentCookieStore.class) {
            
            Context context = getContext();
            
            // Deleting the file is enough, because the next load then treats the store as empty.
            context.deleteFile(getCookieFileName());
            
        }
        
    }
    
    /**
     * Checks whether any stored cookie has expired at the current time.
     */
    @SuppressWarnings("javadoc")
    public boolean clearExpired(Date now) {

        boolean clearedAny = false;
        
        synchronized (PersistentCookieStore.class) {
            
            // Works on the new list that getCookies builds from the file.
            List<Cookie> cookieList = getCookies();
            
            if (cookieList == null || cookieList.size() == 0) {
                
                return false;
                
            }

            // The now argument is replaced with the current time, so the value passed in is not
            // used.
            now = new Date();
            Iterator<Cookie> iterator = cookieList.iterator();
            
            do {
                
                if (!iterator.hasNext()) {
                    
                    break;
                    
                }
                
                // Expired cookies are taken out of the loaded list, and the method returns true if
                // at least one was found.
                if (((Cookie) iterator.next()).isExpired(now)) {
                    
                    clearedAny = true;
                    
                    iterator.remove();
                    
                }
                
            } while (true);
            
        }
        
        return clearedAny;
        
    }
    
    /**
     * Get cookies saved in the file which is specified in a constructor.
     * Return empty collection which size is 0 if none cookies are contained.
     * 
     * @return Collections of cookies.
     */
    @Override
    @SuppressWarnings("javadoc")
    public List<Cookie> getCookies() {
        
        synchronized (PersistentCookieStore.class) {
            
            try {
                
                // A missing file gives an empty map, so the result is an empty list, not null.
                HashMap<String, SerializableCookie> cookiesFromFile = loadCookies();
                
                List<Cookie> result = new ArrayList<Cookie>();
                
                // Values are copied into a new ArrayList in HashMap iteration order, which is
                // unspecified.
                result.addAll(cookiesFromFile.values());
                
                return result;
                
            } catch (ClassNotFoundException exception) {
                
                Logger.error("FileCookieStore", "Failed to deserialize cookie. ", exception);
                
            } catch (IOException exception) {
                
                Logger.error("FileCookieStore", "Failed to deserialize cookie. ", exception);
                
            }
            
        }
        
        // Reached only after a load error, which returns an empty list the same as an empty store.
        return new ArrayList<Cookie>();
        
    }
}
