/*
 * Supplies the resource ids that the base provider classes ask for: four status-bar icon drawables
 * and a long set of string ids. The strings cover default setting values, notification channel and
 * group entries, and notification texts. The outer class only builds the two inner accessors.
 * Every accessor method maps one override to one generated R constant, so none does any lookup or
 * holds state. Three entries opt out by returning -1 instead of an id.
 */
package app.screen;

import com.garrebex.voip.android.sdk050voip.R;

import app.carrier.CarrierProvider;
import app.notification.ResourceAccessor;

/**
 * Overrides only the two factory methods below; everything else is inherited from CarrierProvider
 * unchanged.
 */
public class VoipResourceProvider extends CarrierProvider {
	@Override
	public VoipResourceProvider.StatusIcons getNotificationFactory() {
		return new VoipResourceProvider.StatusIcons();
	}

	@Override
	public VoipResourceProvider.StringResources getStringAccessor() {
		// Same pattern: a new, stateless StringResources on each call.
		return new VoipResourceProvider.StringResources();
	}

	/**
	 * Declared as a non-static inner class, so each instance keeps a hidden reference to the
	 * VoipResourceProvider that created it, though no method here reads it. Each getter maps one
	 * state to its stat_kennel_ drawable.
	 */
	public class StatusIcons extends CarrierProvider.CarrierInfo {
		@Override
		public int getDisconnectedIcon() {
			// Returns an int resource id, not a Drawable; changing the icon means replacing the
			// drawable resource, not editing this method.
			return R.drawable.stat_kennel_disconnected;
        }

		@Override
		public int getDownIcon() {
			return R.drawable.stat_kennel_down;
		}

		@Override
		public int getRegIcon() {
			return R.drawable.stat_kennel_reg;
		}

		@Override
		public int getUpIcon() {
			return R.drawable.stat_kennel_up;
        }
	}

	/**
	 * Also a non-static inner class. Every getter returns a generated R.string id whose text is
	 * defined in the string resources, so defaults are changed in the resource files rather than
	 * here. The getters fall into defval_ defaults, notify_ channel and group entries, and
	 * notify_text_ and notify_tick_ messages.
	 */
	public class StringResources extends ResourceAccessor.StringAccessor {
		// -1: no resource for this entry
		@Override
		public int getResourceAfterBeagleTitle() {
			// Generated app resource ids are positive, so -1 cannot be taken for a real id;
			// passing it to a lookup such as Context.getString would throw, so it must be checked
			// first.
			return -1;
		}

		// -1: no resource for this entry
		@Override
		public int getResourceAfterQuickFlow() {
			// getQuickFlow further down returns a real id; only this After entry is empty.
			return -1;
		}

		// -1: no resource for this entry
		@Override
		public int getResourceAfterTickTerminated() {
			// getTickTerminated returns a real id; only this After variant is empty.
			return -1;
		}

		@Override
		public int getNwprof1PingInterval() {
			// Network profiles 1 through 8 each get a ping interval and pong expires pair. The
			// digit in the method name must match the digit in the resource name, because a
			// mismatch still compiles and silently gives one profile another profile's default.
			return R.string.defval_nwprof_1_ping_interval;
		}

		@Override
		public int getNwprof1PongExpires() {
			return R.string.defval_nwprof_1_pong_expires;
		}

		@Override
		public int getNwprof2PingInterval() {
			return R.string.defval_nwprof_2_ping_interval;
		}

		@Override
		public int getNwprof2PongExpires() {
			return R.string.defval_nwprof_2_pong_expires;
		}

		@Override
		public int getNwprof3PingInterval() {
			return R.string.defval_nwprof_3_ping_interval;
		}

		@Override
		public int getNwprof3PongExpires() {
			return R.string.defval_nwprof_3_pong_expires;
		}

		@Override
		public int getNwprof4PingInterval() {
			return R.string.defval_nwprof_4_ping_interval;
		}

		@Override
		public int getNwprof4PongExpires() {
			return R.string.defval_nwprof_4_pong_expires;
		}

		@Override
		public int getNwprof5PingInterval() {
			return R.string.defval_nwprof_5_ping_interval;
		}

		@Override
		public int getNwprof5PongExpires() {
			return R.string.defval_nwprof_5_pong_expires;
		}

		@Override
		public int getNwprof6PingInterval() {
			return R.string.defval_nwprof_6_ping_interval;
		}

		@Override
		public int getNwprof6PongExpires() {
			return R.string.defval_nwprof_6_pong_expires;
		}

		@Override
		public int getNwprof7PingInterval() {
			return R.string.defval_nwprof_7_ping_interval;
		}

		@Override
		public int getNwprof7PongExpires() {
			return R.string.defval_nwprof_7_pong_expires;
		}

		@Override
		public int getNwprof8PingInterval() {
			return R.string.defval_nwprof_8_ping_interval;
		}

		@Override
		public int getNwprof8PongExpires() {
			// Profile 8 is the last numbered pair; the getters that follow carry no profile
			// number.
			return R.string.defval_nwprof_8_pong_expires;
		}

		@Override
		public int getUdpPingInterval() {
			// These un-numbered ping and pong defaults are separate resources from every
			// profile's, so editing one set leaves the other unchanged.
			return R.string.defval_udp_ping_interval;
		}

		@Override
		public int getPongExpires() {
			return R.string.defval_pong_expires;
		}

		@Override
		public int getPingInterval() {
			return R.string.defval_ping_interval;
		}

		@Override
		public int getEnableUdpPing() {
			// Flag-like defaults such as this are still string ids; no parsing into a boolean or
			// number happens in this class.
			return R.string.defval_enable_udp_ping;
		}

		@Override
		public int getEnableAuth() {
			return R.string.defval_enable_auth;
		}

		@Override
		public int getDigestPasswd() {
			return R.string.defval_digest_passwd;
		}

		@Override
		public int getPathTag() {
			return R.string.defval_path_tag;
		}

		@Override
		public int getTerminalProduct() {
			return R.string.defval_terminal_product;
		}

		@Override
		public int getPrivateUid() {
			return R.string.defval_private_uid;
		}

		@Override
		public int getPublicUid() {
			return R.string.defval_public_uid;
		}

		@Override
		public int getRandomUsrinfo() {
			return R.string.defval_random_usrinfo;
		}

		@Override
		public int getGlobalLocation() {
			return R.string.defval_global_location;
		}

		@Override
		public int getSharedCredential() {
			return R.string.defval_shared_credential;
		}

		@Override
		public int getAuthRegOnly() {
			return R.string.defval_auth_reg_only;
		}

		@Override
		public int getEnablePushCall() {
			return R.string.defval_enable_push_call;
		}

		@Override
		public int getPushCallTimeoutOffset() {
			return R.string.defval_push_call_timeout_offset;
		}

		@Override
		public int getSoundChannel() {
			// Notification entries come in pairs: each channel getter has an Id twin returning the
			// matching _id string, and both must refer to the same channel.
			return R.string.notify_sound_channel;
		}

		@Override
		public int getSoundChannelId() {
			return R.string.notify_sound_channel_id;
		}

		@Override
		public int getImsChannel() {
			return R.string.notify_ims_channel;
		}

		@Override
		public int getImsChannelId() {
			return R.string.notify_ims_channel_id;
		}

		@Override
		public int getMissedCallChannel() {
			return R.string.notify_missed_call_channel;
		}

		@Override
		public int getMissedCallChannelId() {
			return R.string.notify_missed_call_channel_id;
		}

		@Override
		public int getImsHighPriorityChannel() {
			return R.string.notify_ims_high_priority_channel;
		}

		@Override
		public int getImsHighPriorityChannelId() {
			return R.string.notify_ims_high_priority_channel_id;
		}

		/**
		 * Group and GroupId follow the same pairing as the channels.
		 */
		@Override
		public int getGroup() {
			return R.string.notify_group;
		}

		@Override
		public int getGroupId() {
			return R.string.notify_group_id;
		}

		@Override
		public int getPushCallAckTimeout() {
			return R.string.defval_push_call_ack_timeout;
		}

		@Override
		public int getBeagleTitle() {
			// Returns a real id, unlike getResourceAfterBeagleTitle above, which returns -1.
			return R.string.beagle_title;
		}

		@Override
		public int getTextStarting() {
			// The notify_text_ getters cover nine states: starting, started, stopping, stopped,
			// terminated, recovering, setting error, net disconnected and net blocked. The
			// notify_tick_ set below covers the same nine, so the two sets must be kept in step.
			return R.string.notify_text_starting;
		}

		@Override
		public int getTextStarted() {
			return R.string.notify_text_started;
		}

		@Override
		public int getTextStopping() {
			return R.string.notify_text_stopping;
		}

		@Override
		public int getTextStopped() {
			return R.string.notify_text_stopped;
		}

		@Override
		public int getTextTerminated() {
			return R.string.notify_text_terminated;
		}

		@Override
		public int getTextRecovering() {
			return R.string.notify_text_recovering;
		}

		@Override
		public int getTextSettingError() {
			return R.string.notify_text_setting_error;
		}

		@Override
		public int getTextNetDisconnected() {
			return R.string.notify_text_net_disconnected;
		}

		@Override
		public int getTextNetBlocked() {
			return R.string.notify_text_net_blocked;
		}

		@Override
		public int getTickStarting() {
			// Tick entries mirror the text entries one for one; only the notify_tick_ prefix
			// differs.
			return R.string.notify_tick_starting;
		}

		@Override
		public int getTickStarted() {
			return R.string.notify_tick_started;
		}

		@Override
		public int getTickStopping() {
			return R.string.notify_tick_stopping;
		}

		@Override
		public int getTickStopped() {
			return R.string.notify_tick_stopped;
		}

		@Override
		public int getTickTerminated() {
			return R.string.notify_tick_terminated;
		}

		@Override
		public int getTickRecovering() {
			return R.string.notify_tick_recovering;
		}

		@Override
		public int getTickSettingError() {
			return R.string.notify_tick_setting_error;
		}

		@Override
		public int getTickNetDisconnected() {
			return R.string.notify_tick_net_disconnected;
		}

		@Override
		public int getTickNetBlocked() {
			return R.string.notify_tick_net_blocked;
		}

		@Override
		public int getAlarmType() {
			// Further defval_ defaults follow. Each is an independent one-to-one mapping that
			// depends on no other getter and no state.
			return R.string.defval_alarm_type;
		}

		@Override
		public int getTcpThreshold() {
			return R.string.defval_tcp_threshold;
		}

		@Override
		public int getOptionsReqTimeout() {
			return R.string.defval_options_req_timeout;
		}

		@Override
		public int getInviteWaitTimer() {
			return R.string.defval_invite_wait_timer;
		}

		@Override
		public int getRegPkg() {
			return R.string.defval_reg_pkg;
		}

		@Override
		public int getUseUdp3g() {
			return R.string.defval_use_udp_3g;
		}

		@Override
		public int getUseUdpOnly() {
			return R.string.defval_use_udp_only;
		}

		@Override
		public int getLocalAddr() {
			return R.string.defval_local_addr;
		}

		@Override
		public int getLocalSipPort() {
			// Port defaults are string resources too; converting them to an int and checking the 0
			// to 65535 range is not done here.
			return R.string.defval_local_sip_port;
		}

		@Override
		public int getTcpConnectTimeout() {
			return R.string.defval_tcp_connect_timeout;
		}

		@Override
		public int getDelayRetrans200Invite() {
			return R.string.defval_delay_retrans_200invite;
		}

		@Override
		public int getDefaultRetry() {
			return R.string.defval_default_retry;
		}

		@Override
		public int getNgnHgwTelnum() {
			return R.string.defval_ngn_hgw_telnum;
		}

		@Override
		public int getNgnHttpAddr() {
			return R.string.defval_ngn_http_addr;
		}

		@Override
		public int getNgnHttpPort() {
			return R.string.defval_ngn_http_port;
		}

		@Override
		public int getNgnMode() {
			return R.string.defval_ngn_mode;
		}

		@Override
		public int getNgnTerminalType() {
			return R.string.defval_ngn_terminal_type;
		}

		@Override
		public int getPauthInvOnly() {
			return R.string.defval_pauth_inv_only;
		}

		@Override
		public int getPcscfAddr() {
			return R.string.defval_pcscf_addr;
		}

		@Override
		public int getPcscfSipPort() {
			return R.string.defval_pcscf_sip_port;
		}

		@Override
		public int getTlsCipherSuite() {
			return R.string.defval_tls_cipher_suite;
		}

		@Override
		public int getTlsConfirmServerCert() {
			return R.string.defval_tls_confirm_server_cert;
		}

		@Override
		public int getTlsConfirmServerCertCn() {
			return R.string.defval_tls_confirm_server_cert_cn;
		}

		/**
		 * The TLS transport defaults are split into wifi, 3g and unknown, each its own resource.
		 */
		@Override
		public int getTlsTransportWifi() {
			return R.string.defval_tls_transport_wifi;
		}

		@Override
		public int getTlsTransport3g() {
			return R.string.defval_tls_transport_3g;
		}

		@Override
		public int getTlsTransportUnknown() {
			return R.string.defval_tls_transport_unknown;
		}

		@Override
		public int getCheckStale() {
			return R.string.defval_check_stale;
		}

		@Override
		public int getForceOutbound() {
			return R.string.defval_force_outbound;
		}

		@Override
		public int getNoOutboundTags() {
			return R.string.defval_no_outbound_tags;
		}

		@Override
		public int getQuickFlow() {
			return R.string.defval_quick_flow;
		}

		@Override
		public int getSipIpHeaderTos() {
			return R.string.defval_sip_ip_header_tos;
		}

		@Override
		public int getSipMaxPort() {
			return R.string.defval_sip_max_port;
		}

		@Override
		public int getSipMinPort() {
			return R.string.defval_sip_min_port;
		}

		@Override
		public int getSipOutbound() {
			return R.string.defval_sip_outbound;
		}

		@Override
		public int getSipTimer() {
			return R.string.defval_sip_timer;
		}

		@Override
		public int getUseAllow() {
			return R.string.defval_use_allow;
		}

		@Override
		public int getUseExpires() {
			return R.string.defval_use_expires;
		}

		@Override
		public int getPrefTag() {
			return R.string.defval_pref_tag;
		}

		@Override
		public int getDisplay() {
			return R.string.defval_display;
		}

		@Override
		public int getMilenageK() {
			return R.string.defval_milenage_k;
		}

		@Override
		public int getMilenageOp() {
			return R.string.defval_milenage_op;
		}

		@Override
		public int getEnableNwprof() {
			return R.string.defval_enable_nwprof;
		}

		@Override
		public int getBatterySaveMode() {
			return R.string.defval_battery_save_mode;
		}

		@Override
		public int getNoBlankAuth() {
			return R.string.defval_no_blank_auth;
		}

		@Override
		public int getWifiLock() {
			return R.string.defval_wifi_lock;
		}

		@Override
		public int getFlowRecoverBase() {
			return R.string.defval_flow_recover_base;
		}

		@Override
		public int getFlowRecoverMax() {
			return R.string.defval_flow_recover_max;
		}

		@Override
		public int getRegRecoveryGuardTimer() {
			return R.string.defval_reg_recovery_guard_timer;
		}

		@Override
		public int getDaemonRecovery() {
			return R.string.defval_daemon_recovery;
		}

		@Override
		public int getAutoBoot() {
			return R.string.defval_auto_boot;
		}

		@Override
		public int getLogLevel() {
			return R.string.defval_log_level;
		}

		@Override
		public int getClearReg() {
			return R.string.defval_clear_reg;
		}

		@Override
		public int getAcceptAnyRealm() {
			return R.string.defval_accept_any_realm;
		}

		@Override
		public int getPingMode() {
			return R.string.defval_ping_mode;
		}

		@Override
		public int getStaticFlag() {
			return R.string.defval_static_flag;
		}

		@Override
		public int getAccessMode() {
			return R.string.defval_access_mode;
		}

		@Override
		public int getRegExpires() {
			return R.string.defval_reg_expires;
		}

		@Override
		public int getSpecMode() {
			return R.string.defval_spec_mode;
		}

		@Override
		public int getHomeDomain() {
			return R.string.defval_home_domain;
		}

		@Override
		public int getHash() {
			// Last default in the set; like the rest, it returns only the id, not the stored text.
			return R.string.defval_hash;
		}
	}
}
