/*
 * Keeps one process-wide selected code, stored in default SharedPreferences under "add_code". The
 * code maps to a string-array resource named "ac_" plus the code passed through
 * WhiteLabelUtils.decrypt. prepare must run first: it captures the application context, sets the
 * default for slot 6 and loads the saved code with its resource id. checkAddCode and
 * checkCurrentAddCode validate an array under English and then Japanese resources, returning 0 or
 * a negative code. The getters read one decrypted slot of the current array and fall back to
 * defaults when no array applies or a slot decrypts empty.
 */
package app.connectivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.Logger;

public class AddCodeManager {
    private static final String TAG = "AddCodeManager";

    /**
     * Default values of the add-code items.
     */
    private String items[] = { "", "", "", "", "", "", "", "", "" };

    /**
     * Code read from preferences; it is empty when none is saved, because readPrefAddCode defaults
     * to "".
     */
    private String mAddCode;
    /**
     * Resource id for mAddCode, or 0 when no array matches. checkCurrentAddCode also forces it to
     * 0 on any failure, which makes every getter return defaults.
     */
    private int mResId;
    /**
     * Application context set by prepare; every resource and preference access dereferences it, so
     * any call before prepare fails.
     */
    private Context context;

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static final AddCodeManager INSTANCE = new AddCodeManager();

    private AddCodeManager() {
        Logger.info(TAG, "create");
    }

    public static AddCodeManager getInstance() {
        Logger.info(TAG, "getInstance");
        return INSTANCE;
    }

    /**
     * getIdentifier returns 0 when no array resource of that name exists, which containsAddCode
     * treats as absent.
     */
    private int getResIdForAddCode(final @NonNull String addCode) {
        String name = "ac_" + WhiteLabelUtils.decrypt(addCode);
        return getResources().getIdentifier(name, "array", context.getPackageName());
    }

    public void prepare(final @NonNull Context context) {
        Logger.info(TAG, "prepare");
        // Holding the application context keeps the static instance from retaining whichever
        // component was passed in.
        this.context = context.getApplicationContext();

        // set default.
        items[6] = ImsSettingsUtils.decryptValue(this.context.getString( R.string.defval_pcscf_addr ));

        loadAddCode();
    }

    /**
     * A code with no matching array is ignored without error and the stored code stays unchanged.
     * The array's contents are not validated here.
     */
    public void saveAddCode( final @NonNull String addCode ) {
        Logger.info(TAG, "saveAddCode:" + addCode );
        if ( containsAddCode(addCode) ) {
            savePrefAddCode( addCode );
            loadAddCode();
        }
    }

    private void loadAddCode() {
        mAddCode = readPrefAddCode();
        mResId = getResIdForAddCode( mAddCode );

        Logger.info(TAG, "loadAddCode: mAddCode=" + mAddCode + " mResId=" + mResId );
    }

    /**
     * Returns -1 when no array exists for the code, otherwise checkItems' result (0, -1, -2 or
     * -3). It neither stores the code nor changes mResId.
     */
    public int checkAddCode( final @NonNull String addCode )
    {
        Logger.info(TAG, "checkAddCode: " + addCode );

        int result;

        if ( !containsAddCode(addCode) )
        {
            result = -1;
        }
        else
        {
            final int resId = getResIdForAddCode( addCode );
            result = checkItems( resId );
        }

        Logger.info(TAG, "checkAddCode: result=" + result );

        return result;
    }

    /**
     * Example: with no saved code the result is 0 and mResId is kept. With a saved code whose
     * array has a non-ASCII required slot, the result is -2 and mResId becomes 0.
     */
    public int checkCurrentAddCode() {
        Logger.info(TAG, "checkCurrentAddCode: mAddCode=" + mAddCode + " mResId=" + mResId );

        int result;

        if ( hasAddCode() ) {
            if ( !containsAddCode(mAddCode) ) {
                result = -1;
            } else {
                result = checkItems( mResId );
            }
        } else {
            result = 0;
        }

        // A zero mResId makes getStringArray2 return null, so every getItem call serves the
        // defaults.
        if ( result != 0 ) {
            // not available.
            mResId = 0;
        }

        Logger.info(TAG, "checkCurrentAddCode: result=" + result );

        return result;
    }

    /**
     * Japanese is checked only when English passes, so the first nonzero result wins. For example,
     * an English -2 is returned without checking Japanese.
     */
    private int checkItems(int resId) {
        Logger.info(TAG, "checkItems: resId=" + resId );
        int result = checkItemsForLocale( Locale.ENGLISH, resId);
        if ( result == 0 ) {
            result = checkItemsForLocale( Locale.JAPAN, resId );
        }
        return result;
    }

    private int checkItemsForLocale( Locale locale, int resId ) {
        Logger.info(TAG, "checkItems: locale=" + locale + " resId=" + resId );
        Resources res = getResources();
        int result = loadItems( new Configuration( res.getConfiguration() ), locale, resId, res, res.getDisplayMetrics() );
        Logger.info(TAG, "checkItems: result=" + result );
        return result;
    }

    private int loadItems( Configuration config, Locale locale, int resId, Resources res, DisplayMetrics metrics ) {
        // The locale is set on a copy of the configuration that getResources returns, before the
        // context is built from it.
        config.setLocale(locale);
        // The resulting context resolves resources for that locale only, leaving the app's own
        // context untouched.
        Context resContext = context.createConfigurationContext(config);

        // Passing true decrypts every element before validation, so the ASCII check sees plain
        // values.
        final String[] items = getStringArray2( resId, true, resContext );

        final int result;

        if ( items == null )
        {
            // -1 covers both a non-positive id and a resource that cannot be found.
            result = -1;
        }
        else
        {
            logItems(items);
            result = validateItems(items);
        } // if

        return result;
    }

    /**
     * Returns -3 when the array is not exactly nine entries, the length of the defaults. Returns
     * -2 when slot 0, 1, 4, 6 or 8 is non-empty and holds a non-ASCII character, and 0 otherwise.
     * Empty slots pass because getItem substitutes defaults for them.
     */
    private int validateItems( @NonNull String[] items ) {
        int result = 0;

        if ( items.length != this.items.length ) {
            result = -3;
        } else {
            final int[] requiredIndexes = { 0, 1, 4, 6, 8 };

            // Check for ASCII characters.
            for ( final int i : requiredIndexes ) {
                final String item = items[i];

                if ( !TextUtils.isEmpty( item ) && !isAsciiCharacters( item ) ) {
                    result = -2;
                    break;
                } // if
            } // for i
        } // if

        return result;
    }

    private void logItems( final @NonNull String[] items ) {
        Logger.info(TAG, "items --------");
        for ( final String item : items ) {
            Logger.info(TAG, item);
        }
        Logger.info(TAG, "--------------");
    }

    /**
     * Reads the array raw from the app context under its current locale and decrypts only the
     * requested slot. offs must be below the array's length, which validation keeps at nine.
     */
    private String getItem( int offs )
    {
        final String[] items = getStringArray2( mResId, false, context );
        final String item;

        if ( items == null )
        {
            // Defaults are empty strings except slot 6, which prepare fills.
            item = this.items[offs];
        }
        else
        {
            final String decrypted = ImsSettingsUtils.decryptValue( items[offs] );
            item = TextUtils.isEmpty( decrypted ) ? this.items[offs] : decrypted;
        } // if

        Logger.info(TAG, "getItem: offs=" + offs + " item=" + item );

        return item;
    }

    public String getFirstItem() {
        return getItem( 0 );
    }

    public String getItemAt1() {
        return getItem( 1 );
    }

    public String getItemAt2() {
        return getItem( 2 );
    }

    public String getItemAt3() {
        return getItem( 3 );
    }

    public String getItemAt4() {
        return getItem( 4 );
    }

    public String getItemAt5() {
        return getItem( 5 );
    }

    public String getItemAt6() {
        return getItem( 6 );
    }

    public String getItemAt7() {
        return getItem( 7 );
    }

    public String getItemAt8() {
        return getItem( 8 );
    }

    private Resources getResources()
    {
        return context.getResources();
    }

    public boolean hasAddCode() {
        final boolean result = !TextUtils.isEmpty( mAddCode );
        Logger.info(TAG, "hasAddCode: mAddCode=" + mAddCode + " has=" + result );
        return result;
    }

    public String getAddCode()
    {
        return mAddCode;
    }

    /**
     * Only checks that a resource name exists; the array's contents are not inspected.
     */
    private boolean containsAddCode(final @NonNull String addCode) {
        final boolean contains = getResIdForAddCode( addCode ) > 0;
        Logger.info(TAG, "containsAddCode: addCode=" + addCode + " contains=" + contains );
        return contains;
    }

    private String readPrefAddCode() {
        SharedPreferences prefs = getPreferences();
        String addCode = prefs.getString("add_code", "");

        Logger.info(TAG, "loadPrefAddCode: " + addCode );
        return addCode;
    }

    private void savePrefAddCode( String addCode )
    {
        Logger.info(TAG, "savePrefAddCode: " + addCode );

        SharedPreferences.Editor prefs = getPreferences().edit();

        prefs.putString( "add_code", addCode );

        // commit writes synchronously and blocks the calling thread until the value is stored.
        prefs.commit();
    }

    private SharedPreferences getPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * decrypt returns "" for empty input, so the reload looks up "ac_", and hasAddCode becomes
     * false.
     */
    public void clearAddCode()
    {
        Logger.info(TAG, "clearAddCode" );
        savePrefAddCode( "" );
        loadAddCode();
    }

    /**
     * Returns null for a non-positive id or a missing resource. With checkNull true, each element
     * is replaced in place by its decryptValue result; otherwise the raw strings are returned.
     */
    private String[] getStringArray2( int resId, boolean checkNull, Context context )
    {
        String items[] = null;

        if ( resId > 0 )
        {
            try
            {
                items = context.getResources().getStringArray( resId );

                if ( checkNull )
                {
                    for ( int i = 0; i < items.length; i++ )
                    {
                        final String value = items[i];
                        final String decrypted = ImsSettingsUtils.decryptValue( value );
                        items[i] = decrypted;
                    } // for i
                } // if
            }
            catch ( Resources.NotFoundException e )
            {
                Logger.info(TAG, "getStringArray: NotFoundException" );
            }
        }

        return items;
    }

    private boolean isAsciiCharacters( final @NonNull String val ) {
	    // matches() requires the whole string to be ASCII, so "abc1" passes and "café" fails; an
	    // empty string also passes.
	    Pattern p = Pattern.compile("\\p{ASCII}*$");
        Matcher m = p.matcher(val);
        boolean ascii = m.matches();

        Logger.info(TAG, "isAsciiCharacters: val=" + val + " ascii=" + ascii);

        return ascii;
    }

}
