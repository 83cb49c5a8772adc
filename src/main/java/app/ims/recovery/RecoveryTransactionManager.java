/*
 * Keeps recovered client requests in recoveredTxns, keyed by TransactionId. Each entry is removed
 * by an ExpiryTask 30 seconds after it is added, and all expiries run on one static daemon Timer
 * shared by every instance. A response that matches no live transaction is looked up there by its
 * server id, and a match gets the request attached and the result of createAck dispatched. Client
 * transactions are created as RecoveredClientTxn, which drops 100 responses for some NCOM types
 * and picks the destination type for CANCEL requests from the spec type, network name and route
 * checks.
 */
package app.ims.recovery;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.util2.LoggerFactory;
import bus.SessionInfo;
import bus.SpecTable;
import log.Logger;
import net.dravelix.TransportTypes;
import sip.ClientTransaction;
import sip.ServerTransaction;
import sip.SipRequest;
import sip.SipResponse;
import sip.TransactionId;
import sip.TransactionManager;
import sip.header.ViaHeader;

public class RecoveryTransactionManager extends TransactionManager {
  private static final Logger log = LoggerFactory.forClass(RecoveryTransactionManager.class);
  /**
   * Static, so one daemon timer thread serves all instances, and replacing it in scheduleExpiry
   * affects every instance.
   */
  private static Timer timer2 = new Timer("mastertxnmgr", true);
  /**
   * Guarded by its own monitor, because entries are added and read by callers and removed from the
   * timer thread.
   */
  private Map<TransactionId, SipRequest> recoveredTxns = new HashMap<TransactionId, SipRequest>();
  private RecoveryFramework config;

  public RecoveryTransactionManager(RecoveryFramework config, SessionInfo session) {
    super(session);
    this.config = config;
  }

  public SipRequest getRecoveredTxn(TransactionId id) {
    if (log.isDebugEnabled())
      log.debug("getting recoverd client transaction,id=[" + id + "]");
    synchronized (recoveredTxns) {
      return recoveredTxns.get(id);
    }
  }

  private void removeRecoveredTxn(TransactionId id) {
    if (log.isDebugEnabled())
      log.debug("removing recoverd client transaction,id=[" + id + "]");
    synchronized (recoveredTxns) {
      recoveredTxns.remove(id);
    }
  }

  private void scheduleExpiry(ExpiryTask task) {
    try {
      timer2.schedule(task, 30 * 1000L);
    } catch (Throwable thr) {
      log.warn("Failed to schedule TimerTask", thr);
      timer2.cancel();
      timer2 = new Timer("transaction", true);
      scheduleExpiry(task);
    }
  }

  @Override
  protected void onUnknownResponse(SipResponse response) {
    // The lookup uses a server-style id built from the response. The entry is not removed on a
    // match, so a retransmitted response within the 30 seconds is handled again.
    TransactionId id = TransactionId.createServerId(response);
    if (log.isDebugEnabled())
      log.debug("processing unknown incoming response,transactionId=[" + id + "]");
    SipRequest request = getRecoveredTxn(id);
    if (request != null) {
      // Any exception while attaching the request or dispatching is logged and the response is
      // otherwise dropped.
      try {
        response.setRequest(request);
        response.setCredentials(response.getCredentials());
        dispatchMessage(false, response.createAck(), null);
      } catch (Exception ex) {
        log.error("error", ex);
      }
    }
  }

  @Override
  public void removeServerTransaction(ServerTransaction transaction2) {
    super.removeServerTransaction(transaction2);
  }

  protected void addRecoveredTxn(TransactionId id, SipRequest request) {
    if (log.isDebugEnabled())
      log.debug("recovering client transaction,id=[" + id + "]");
    synchronized (recoveredTxns) {
      // Adding an id that is already present replaces the request, but the earlier ExpiryTask
      // still removes the id on its own schedule. For example, an id added at 0 s and again at 20
      // s is gone at 30 s.
      recoveredTxns.put(id, request);
      scheduleExpiry(new ExpiryTask(id));
    }
  }

  @Override
  protected ClientTransaction newClientTransaction(TransactionId id, SipRequest request,
      TransactionManager txnmgr) {
    // The manager passed in is ignored and this instance is used, so every client transaction
    // reads this manager's config.
    return new RecoveredClientTxn(id, request, this);
  }

  @Override
  public ServerTransaction findServerTransaction(TransactionId id) {
    return super.findServerTransaction(id);
  }

  /**
   * {@link TimerTask} that removes a recovered transaction from memory when it expires
   */
  protected class ExpiryTask extends TimerTask {
    private TransactionId id;

    /**
     * @param id Identification of the transaction that should be removed from memory
     */
    public ExpiryTask(TransactionId id) {
      this.id = id;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
      removeRecoveredTxn(id);
    }
  }

  private class RecoveredClientTxn extends ClientTransaction {
    public RecoveredClientTxn(TransactionId id, SipRequest request, TransactionManager txnmgr) {
      super(id, request, txnmgr);
    }

    /**
     * Overridden to ignore 100 Trying in NCOM mode.
     * 
     * @see sip.ClientTransaction#onProvisionalResponse(sip.SipResponse)
     */
    @Override
    protected void onProvisionalResponse(SipResponse msg) {
      int specType = config.getLocalInt(65537);
      // For NCOM FMC types at index 2 or below, a 100 response sets state 1 instead of going to
      // the superclass; all other codes, and all other spec types, get the normal handling.
      if (SpecTable.isNcomFmc(specType) && SpecTable.getSpecIndex(specType) <= 2) {
        if (100 == msg.getStatusCode3()) {
          if (log.isInfoEnabled())
            log.info("ignore 100 trying for NCOM mode, rolling back previous state");
          // rollback previous state
          setState(1);
        } else {
          super.onProvisionalResponse(msg);
        }
      } else {
        super.onProvisionalResponse(msg);
      }
    }

    // ---------------------------------------------------------------------
    // Common Methods
    // ---------------------------------------------------------------------

    /**
     * Starts this transaction by submitting a request.
     */
    @Override
    public void start(int requestDestinationType) {
      int destType = requestDestinationType;
      // Only CANCEL requests can change the destination type; every other request starts with the
      // value passed in.
      if (getRequest().isCancel()) {
        int specType = config.getLocalInt(65537);
        int specId = SpecTable.getSpecIndex(specType);
        // The same spec-index threshold, Via-derived route checks and smart-pbx lookup as
        // OutboundTransportManager.createConnectorFor, so a CANCEL picks the same transport
        // choices as a response sent on the changed network.
        if (SpecTable.isNcomFmcB(specType) && SpecTable.SPEC_NCOM_FMC_B_5 - SpecTable.SPEC_NCOM_FMC_B <= specId) {
          ViaHeader via = getRequest().getViaHeader();
          String host = via.getHost();
          int port = via.getPort();
          String protocol = TransportTypes.transportName(via.getTransport()).toLowerCase();
          String net = config.getLocalString(196617);
          if (net != null && net.toLowerCase().startsWith("vpn")) {
            if (config.isRouteAllowed("vpn", host, port, protocol)) {
              // Below the SPEC_NCOM_FMC_B_7 offset the type is 1; from there on it is 2 with
              // smart-pbx and 0 without, and a failed flag read counts as false.
              if (SpecTable.SPEC_NCOM_FMC_B_7 - SpecTable.SPEC_NCOM_FMC_B > specId) {
                destType = 1;
              } else {
                boolean smartPbx = false;
                try {
                  smartPbx = config.isLocalFlag(131078);
                } catch (Exception ex) {
                  log.warn("failed to get smart-pbx mode");
                }

                destType = smartPbx ? 2 : 0;
              }
            }
          } else if (config.isRouteAllowed("internet", host, port, protocol)) {
            destType = 2;
          }
        }
      }
      super.start(destType);
    }

    @Override
    public void cancelTransaction(ClientTransaction transaction) {
      super.cancelTransaction(transaction);
    }
  }
}
