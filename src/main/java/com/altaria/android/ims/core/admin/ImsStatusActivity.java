/*
 * Shows a read-only status screen for an IMS service: the service and enabler states come from a
 * bound remote interface, and every other value is read from the default shared preferences and
 * shown as text. onCreate sets the layout and fetches the service resolver from the session cache.
 * onResume binds the service and registers a receiver for state-update broadcasts, and onPause
 * undoes both. When the binding connects, refreshViews fills every view group; later broadcasts
 * re-query only the two state views. The imsService field is shared by the connection callbacks
 * and refreshServiceState, and a null value means no connection.
 */
package com.altaria.android.ims.core.admin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import bus.HeaderRequirement;
import bus.ServiceStates;
import com.altaria.android.ims.core.service.IBeagle;
import ims.core.FeatureMode;
import ims.core.ServiceState;
import app.ims.ResourcePrefs;
import app.ims.ServiceActions;
import app.ims.ServiceResolver;
import app.locator.SessionCache;
import app.network.AccessModes;
import res.ResourceIds;
import res.ResourceIds.LayoutIds;
import res.ResourceIds.StringIds;
import util.Logger;

/**
 * Activity to display the enabler info and status.
 */
public class ImsStatusActivity extends Activity implements ServiceActions{
	/// receiver for service state updates
	private StatusReceiver statusReceiver;
	/// service accessor
	private ServiceResolver imsController;
    /// bound reference for accessing status service
    private IBeagle imsService = null;

	/**
	 * Receiver of service state update broadcasts.
	 */
	private class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.info("ImsStatusActivity", "onReceive. action=["+intent.getAction()+"]");
			// Only the state-update action is handled. The enabler and type extras are logged but
			// not used: the refresh re-queries both states from the service, so the shown values
			// never depend on the broadcast payload. A broadcast with no type extra logs -1.
			if(STATE_UPDATED_ACTION.equals(action)){
				String enablerName = intent.getStringExtra("enabler");
				int stateType = intent.getIntExtra("type", -1);
				Logger.info("ImsStatusActivity", "onReceive. action=["+intent.getAction()+"], enabler=["+enablerName+"], type=["+stateType+"]");
				refreshServiceState();
			}
		}
	}
		
	/** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get the manager interface for later use
        	Logger.info("ImsStatusActivity", "onServiceConnected");
            // asInterface wraps the raw binder so that refreshServiceState can make remote calls
            // through this field. refreshViews is called only here, so until the binding connects,
            // every view keeps the text from the layout, including the preference-backed ones.
            imsService = IBeagle.Stub.asInterface(service);
            
            refreshViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.info("ImsStatusActivity", "onServiceDisconnected");
            // Clearing the reference makes the next refreshServiceState show NOT_CONNECTED instead
            // of calling a dead binder. The views are not redrawn here, so the old states stay on
            // screen until the next broadcast or reconnection.
            imsService = null;
        }
    };

    /**
     * Refresh values on the views
     */
	private void refreshViews(){
		// Service state is filled first. Each preference group opens its own SharedPreferences
		// handle and sets different views, so their order does not change what is shown. Only the
		// two port reads in updateLocalViews can write to the preferences.
		refreshServiceState();
		updateLocalViews();
		updateIdentityViews();
		updateSecurityViews();
		updateProtocolViews();
		updateRegistrationViews();
	}

    /**
     * Refresh values of registration information
     */
    private void updateRegistrationViews(){
        // The true and false labels are looked up once and reused, so each boolean setting is
        // shown with the localized label rather than the raw boolean.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ImsStatusActivity.this);
        String valTrue = this.getString(StringIds.trueLabel());
        String valFalse = this.getString(StringIds.falseLabel());

        // The stored registration mode string is parsed by FeatureMode and shown by its mode name,
        // not as the raw stored text.
        String regMode = ResourcePrefs.getStringPref(
        		ImsStatusActivity.this,
        		prefs, 
        		"pref_reg_pkg", ResourceIds.StringIds.defaultRegPkg());
        ((TextView)findViewById(ResourceIds.ViewIds.regPkgView())).setText(FeatureMode.modeName(FeatureMode.parseMode(regMode)));
        ((TextView)findViewById(ResourceIds.ViewIds.clearRegView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_clear_reg", ResourceIds.StringIds.defaultClearReg()) ? valTrue : valFalse
        		);

        ((TextView)findViewById(ResourceIds.ViewIds.regExpiresView())).setText(
        		String.valueOf(ResourcePrefs.getIntPref(ImsStatusActivity.this, prefs, "pref_reg_expires", ResourceIds.StringIds.defaultRegExpires()))
        		);


    	// The tag strings pass through HeaderRequirement.parse and then format, so the view shows
    	// the formatted form of the parsed value rather than the stored string itself. The path
    	// tag below is handled the same way.
    	String prefTagParam = ResourcePrefs.getStringPref(
    			ImsStatusActivity.this, 
        		prefs, 
        		"pref_pref_tag", ResourceIds.StringIds.defaultPrefTag());

        ((TextView)findViewById(ResourceIds.ViewIds.prefTagView())).setText(
        		HeaderRequirement.format(HeaderRequirement.parse(prefTagParam))
        		);

    	String usePath = ResourcePrefs.getStringPref(
    			ImsStatusActivity.this, 
        		prefs, 
        		"pref_path_tag", ResourceIds.StringIds.defaultPathTag());

        ((TextView)findViewById(ResourceIds.ViewIds.pathTagView())).setText(
        		HeaderRequirement.format(HeaderRequirement.parse(usePath))
        		);

        ((TextView)findViewById(ResourceIds.ViewIds.useAllowView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_use_allow", ResourceIds.StringIds.defaultUseAllow()) ? valTrue : valFalse
        		);

        ((TextView)findViewById(ResourceIds.ViewIds.useExpiresView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_use_expires", ResourceIds.StringIds.defaultUseExpires()) ? valTrue : valFalse
        		);
    }

    /**
     * Refresh values of access information
     */
    private void updateLocalViews(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ImsStatusActivity.this);

        String accessMode = ResourcePrefs.getStringPref(
        		ImsStatusActivity.this,
        		prefs, 
        		"pref_access_mode", ResourceIds.StringIds.defaultAccessMode());
        ((TextView)findViewById(ResourceIds.ViewIds.accessModeView())).setText(getString(accessModeStringId(accessMode)));

        ((TextView)findViewById(ResourceIds.ViewIds.staticFlagView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_static_flag", ResourceIds.StringIds.defaultStaticFlag()) ? getString(StringIds.staticFlagOnLabel()) : getString(StringIds.staticFlagOffLabel())
        		);        		

        TextView localAddrView = (TextView)findViewById(ResourceIds.ViewIds.localAddrView());
        // This value is read directly with a null default instead of through ResourcePrefs. Only a
        // missing key shows the no-address label; a stored empty string is shown as empty text.
        String localAddr = prefs.getString("pref_local_addr", null);
        localAddrView.setText(localAddr == null ? getString(StringIds.noLocalAddrLabel()) : localAddr);

        TextView localSipPortView = (TextView)findViewById(ResourceIds.ViewIds.localSipPortView());
		// If the stored port cannot be read as an int, the resource default is written back as the
		// text the screens store. commit() writes synchronously, so the next read in this process
		// finds a readable value.
		try{
			int port = ResourcePrefs.getIntPref(ImsStatusActivity.this, prefs, "pref_local_sip_port", ResourceIds.StringIds.defaultLocalSipPort());
			localSipPortView.setText(Integer.toString(port));
		}catch(Exception e){
			int port = ResourcePrefs.getIntResource(ImsStatusActivity.this, ResourceIds.StringIds.defaultLocalSipPort());
			Logger.warn("ImsStatusActivity", "failed to load pref. key=[pref_local_sip_port]. override default value=["+port+"]", e);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("pref_local_sip_port", Integer.toString(port));
			edit.commit();
			
			localSipPortView.setText(Integer.toString(port));
		}

        ((TextView)findViewById(ResourceIds.ViewIds.pcscfAddrView())).setText(ResourcePrefs.getStringPref(
        		ImsStatusActivity.this,
        		prefs, 
        		"pref_pcscf_addr", ResourceIds.StringIds.defaultPcscfAddr()));

        TextView pcscfSipPortView = (TextView)findViewById(ResourceIds.ViewIds.pcscfPortView());
		try{
			// This uses the same recovery as the SIP port above, with its own key and resource
			// default. A value that cannot be read is replaced in the stored preferences by the
			// default, and the default is shown.
			int port = ResourcePrefs.getIntPref(ImsStatusActivity.this, prefs, "pref_pcscf_port", ResourceIds.StringIds.defaultPcscfPort());
			pcscfSipPortView.setText(Integer.toString(port));
		}catch(Exception e){
			int port = ResourcePrefs.getIntResource(ImsStatusActivity.this, ResourceIds.StringIds.defaultPcscfPort());
			Logger.warn("ImsStatusActivity", "failed to load pref. key=[pref_pcscf_port]. override default value=["+port+"]", e);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("pref_pcscf_port", Integer.toString(port));
			edit.commit();
			
			pcscfSipPortView.setText(Integer.toString(port));
		}
    }

    /** Convert the given access mode string to the string resource id. */
    public static final int accessModeStringId(final String accessMode){
    	// The parsed access mode picks the label: 0 gives the test label, 1 the IMS label, and 2
    	// the default label. Any other result also falls to the default label, so a parse result
    	// of 7 shows the same text as 2.
    	switch(AccessModes.parse(accessMode)){
    	case 0:
    		return StringIds.accessModeTestLabel();
    	case 1:
    		return StringIds.accessModeImsLabel();
    	case 2:
    		return StringIds.accessModeDefaultLabel();
    	default:
	    	return StringIds.accessModeDefaultLabel();
    	}
    }

    /**
     * Refresh values of authentication settings
     */
	private void updateSecurityViews(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ImsStatusActivity.this);
        String valTrue = this.getString(StringIds.trueLabel());
        String valFalse = this.getString(StringIds.falseLabel());

        ((TextView)findViewById(ResourceIds.ViewIds.enableAuthView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_enable_auth", ResourceIds.StringIds.defaultEnableAuth()) ? valTrue : valFalse
        		);

        ((TextView)findViewById(ResourceIds.ViewIds.checkStaleView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_check_stale", ResourceIds.StringIds.defaultCheckStale()) ? valTrue : valFalse
        		);

        // secrets are shown masked, one '*' per character
        TextView passwdView = (TextView)findViewById(ResourceIds.ViewIds.digestPasswdView());
        // Only the length of the secret is revealed. For example, a six-character password shows
        // as six asterisks, and a null or empty value shows as empty text.
        String passwd = ResourcePrefs.getStringPref(ImsStatusActivity.this, prefs, "pref_digest_passwd", ResourceIds.StringIds.defaultDigestPasswd());
        String showPasswd = new String();
        if(passwd != null && passwd.length() > 0){
        	for(int idx = 0; idx < passwd.length(); idx++){ showPasswd += "*"; }
        }
        passwdView.setText(showPasswd);

        TextView msKView = (TextView)findViewById(ResourceIds.ViewIds.milenageKView());
        // The Milenage K and OP rows are optional in the layout. findViewById returns null when
        // the layout lacks the id, and then the secret is not read at all.
        if(msKView != null){
            passwd = ResourcePrefs.getStringPref(ImsStatusActivity.this, prefs, "pref_milenage_k", ResourceIds.StringIds.defaultMilenageK());
            showPasswd = new String();
            if(passwd != null && passwd.length() > 0){
            	for(int idx = 0; idx < passwd.length(); idx++){ showPasswd += "*"; }
            }
            msKView.setText(showPasswd);
        }

        TextView msOpView = (TextView)findViewById(ResourceIds.ViewIds.milenageOpView());
        if(msOpView != null){
            passwd = ResourcePrefs.getStringPref(ImsStatusActivity.this, prefs, "pref_milenage_op", ResourceIds.StringIds.defaultMilenageOp());
            showPasswd = new String();
            if(passwd != null && passwd.length() > 0){
            	for(int idx = 0; idx < passwd.length(); idx++){ showPasswd += "*"; }
            }
            msOpView.setText(showPasswd);
        }

        ((TextView)findViewById(ResourceIds.ViewIds.noBlankAuthView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_no_blank_auth", ResourceIds.StringIds.defaultNoBlankAuth()) ? valTrue : valFalse
        		);

	}

	/**
	 * Refresh the displayed service state.
	 */
	private void refreshServiceState(){
        try{
        	// A null reference means the service has not bound yet or has disconnected. Both state
        	// views then show NOT_CONNECTED, and no remote call is made.
        	if(imsService == null){
        		Logger.debug("ImsStatusActivity", "skip refreshServiceState. not connected with daemon");
        		((TextView)findViewById(ResourceIds.ViewIds.frameworkStateView())).setText("NOT_CONNECTED");
        		((TextView)findViewById(ResourceIds.ViewIds.enablerStateView())).setText("NOT_CONNECTED");
        		return;
        	}

        	// The two states are queried by name and decoded with different helpers: the
        	// "framework" state goes through ServiceStates.describeService, and the
        	// "framework.core" state goes through ServiceState.stateName.
        	int fwState = imsService.queryState("framework");
        	showFrameworkState(fwState);

        	int state = imsService.queryState("framework.core");
        	showEnablerState(state);
        }catch(Exception e){
        	// Any exception from either query, such as a failed remote call, resets both views to
        	// NOT_CONNECTED. This happens even when the framework query had already succeeded and
        	// filled its view.
        	Logger.warn("ImsStatusActivity", "faield to get framework/enabler state", e);
    		((TextView)findViewById(ResourceIds.ViewIds.frameworkStateView())).setText("NOT_CONNECTED");
    		((TextView)findViewById(ResourceIds.ViewIds.enablerStateView())).setText("NOT_CONNECTED");
        }
	}

	private void showFrameworkState(final int state){
		String stateName = ServiceStates.describeService(state);
		((TextView)findViewById(ResourceIds.ViewIds.frameworkStateView())).setText(stateName);
	}

	/**
	 * Show state of the enabler
	 * @param state state value reported by the service
	 */
    private void showEnablerState(final int state){
		String stateName = ServiceState.stateName(state);
		((TextView)findViewById(ResourceIds.ViewIds.enablerStateView())).setText(stateName);
    }

    /**
     * Refresh values of IMS protocol related settings
     */
    private void updateProtocolViews(){
        // The integer settings in this group are shown as decimal text through String.valueOf. The
        // SIP timer row passes a resource id to setText, which resolves it to the label string.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ImsStatusActivity.this);
        String valTrue = this.getString(StringIds.trueLabel());
        String valFalse = this.getString(StringIds.falseLabel());

        ((TextView)findViewById(ResourceIds.ViewIds.tcpThresholdView())).setText(
        		String.valueOf(ResourcePrefs.getIntPref(ImsStatusActivity.this, prefs, "pref_tcp_threshold", ResourceIds.StringIds.defaultTcpThreshold()))
        		);
        ((TextView)findViewById(ResourceIds.ViewIds.sipTimerView())).setText(
        		sipTimerStringId(ResourcePrefs.getStringPref(ImsStatusActivity.this, prefs, "pref_sip_timer", ResourceIds.StringIds.defaultSipTimer()))
        		);
        ((TextView)findViewById(ResourceIds.ViewIds.sipOutboundView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_sip_outbound", ResourceIds.StringIds.defaultSipOutbound()) ? valTrue : valFalse
        		);

        ((TextView)findViewById(ResourceIds.ViewIds.forceOutboundView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_force_outbound", ResourceIds.StringIds.defaultForceOutbound()) ? valTrue : valFalse
        		);
        ((TextView)findViewById(ResourceIds.ViewIds.noOutboundTagsView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_no_outbound_tags", ResourceIds.StringIds.defaultNoOutboundTags()) ? valTrue : valFalse
        		);
        ((TextView)findViewById(ResourceIds.ViewIds.quickFlowView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_quick_flow", ResourceIds.StringIds.defaultQuickFlow()) ? valTrue : valFalse
        		);


        ((TextView)findViewById(ResourceIds.ViewIds.pingModeView())).setText(
        		getString(pingModeStringId(ResourcePrefs.getStringPref(ImsStatusActivity.this, prefs, "pref_ping_mode", ResourceIds.StringIds.defaultPingMode())))
        		);
        ((TextView)findViewById(ResourceIds.ViewIds.pingIntervalView())).setText(
        		String.valueOf(ResourcePrefs.getIntPref(ImsStatusActivity.this, prefs, "pref_ping_interval", ResourceIds.StringIds.defaultPingInterval()))
        		);
        ((TextView)findViewById(ResourceIds.ViewIds.pongExpiresView())).setText(
        		String.valueOf(ResourcePrefs.getIntPref(ImsStatusActivity.this, prefs, "pref_pong_expires", ResourceIds.StringIds.defaultPongExpires()))
        		);


        ((TextView)findViewById(ResourceIds.ViewIds.useUdpOnlyView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_use_udp_only", ResourceIds.StringIds.defaultUseUdpOnly()) ? valTrue : valFalse
        		);
        ((TextView)findViewById(ResourceIds.ViewIds.useUdp3gView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_use_udp_3g", ResourceIds.StringIds.defaultUseUdp3g()) ? valTrue : valFalse
        		);
        ((TextView)findViewById(ResourceIds.ViewIds.tlsTransport3gView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_tls_transport_3g", ResourceIds.StringIds.defaultTlsTransport3g()) ? valTrue : valFalse
        		);
        ((TextView)findViewById(ResourceIds.ViewIds.tlsTransportWifiView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_tls_transport_wifi", ResourceIds.StringIds.defaultTlsTransportWifi()) ? valTrue : valFalse
        		);

        ((TextView)findViewById(ResourceIds.ViewIds.randomUsrinfoView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_random_usrinfo", ResourceIds.StringIds.defaultRandomUsrinfo()) ? valTrue : valFalse
        		);
        ((TextView)findViewById(ResourceIds.ViewIds.globalLocationView())).setText(
        		ResourcePrefs.getBooleanPref(ImsStatusActivity.this, prefs, "pref_global_location", ResourceIds.StringIds.defaultGlobalLocation()) ? valTrue : valFalse
        		);
    }

    /** Convert the given SIP timer parameter to the string resource id. 
      * @param sipTimerParam SIP timer parameter 
      * @return resource id of the string for showing the SIP timer parameter name.
      * */
    public static final int sipTimerStringId(final String sipTimerParam){
    	// Matching is exact and case-sensitive. For example, "RFC3261", an empty string or null
    	// all give the label for other values.
    	if("rfc3261".equals(sipTimerParam)){ return StringIds.sipTimerRfc3261Label(); }
    	if("3gpp".equals(sipTimerParam)){ return StringIds.sipTimer3gppLabel(); }
    	return StringIds.sipTimerOtherLabel();
    }

    /** Convert the given ping mode parameter to the string resource id. 
      * @param pingMode SIP ping mode
      * @return resource id of the string for showing the SIP ping mode
      * */
    public static final int pingModeStringId(final String pingMode){
    	// An unknown or null ping mode shows the rfc5626 label, the same as an explicit "rfc5626",
    	// so only "extended" produces a different label.
    	if("rfc5626".equals(pingMode)){ return StringIds.pingModeRfc5626Label(); }
    	if("extended".equals(pingMode)){ return StringIds.pingModeExtendedLabel(); }
    	return StringIds.pingModeRfc5626Label(); 
    }

    /**
     * Refresh values of IMS identity information
     */
    private void updateIdentityViews(){
        // The identity values are shown as stored, with no masking, unlike the secrets in the
        // security group.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ImsStatusActivity.this);
        
        ((TextView)findViewById(ResourceIds.ViewIds.displayView())).setText(ResourcePrefs.getStringPref(ImsStatusActivity.this, prefs, "pref_display", ResourceIds.StringIds.defaultDisplay()));
        ((TextView)findViewById(ResourceIds.ViewIds.publicUidView())).setText(ResourcePrefs.getStringPref(ImsStatusActivity.this, prefs, "pref_public_uid", ResourceIds.StringIds.defaultPublicUid()));
        ((TextView)findViewById(ResourceIds.ViewIds.privateUidView())).setText(ResourcePrefs.getStringPref(ImsStatusActivity.this, prefs, "pref_private_uid", ResourceIds.StringIds.defaultPrivateUid()));
        ((TextView)findViewById(ResourceIds.ViewIds.homeDomainView())).setText(ResourcePrefs.getStringPref(ImsStatusActivity.this, prefs, "pref_home_domain", ResourceIds.StringIds.defaultHomeDomain()));
    }

	@Override
	public void onCreate(Bundle savedInstanceState){
		Logger.info("ImsStatusActivity", "onCreate");
		super.onCreate(savedInstanceState);
		// The update methods dereference every view they look up without a null check, except the
		// two Milenage rows, so this layout must contain all of those ids.
		this.setContentView(LayoutIds.imsStatus());

		// The resolver is taken from session cache entry 1 and cast to ServiceResolver. onResume
		// uses it to build the bind intent, so that entry must hold a ServiceResolver before this
		// activity resumes.
		imsController = (ServiceResolver) SessionCache.getEntry(1);
	}

	@Override
	public void onPause(){
		Logger.info("ImsStatusActivity", "onPause");
	    // The receiver and binding removed here are the ones onResume registered. onResume creates
	    // a new receiver each time, so every resume must be matched by this pause.
	    unregisterReceiver(statusReceiver);
	    unbindService(serviceConnection);
		super.onPause();
	}

	@Override
	public void onResume(){
		Logger.info("ImsStatusActivity", "onResume");
        // BIND_AUTO_CREATE starts the service if it is not running. The connection callback
        // arrives later, and its refreshViews call fills the screen.
        bindService(imsController.createBeagleIntent(this), serviceConnection, Context.BIND_AUTO_CREATE);
		// register for service state updates
		statusReceiver = new StatusReceiver();
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within the same app.
        this.registerReceiver(statusReceiver, new IntentFilter(STATE_UPDATED_ACTION), Context.RECEIVER_NOT_EXPORTED);
		super.onResume();
	}
}
