/*
 * Event object that carries a numeric event type and a detail string about service state, with a
 * fixed string as its source.
 */
package ims.core;

import java.util.EventObject;

/**
 * サービスの状態に関する通知イベント
 */
public class ServiceEvent extends EventObject {
    /**
     * イベント種別定義クラスです。<br>
     */
    public final static class EventTypes {

        /**
         * イベント種別から名称を取得する
         */
        public final static String typeName(int type){
            switch(type){
            case 1:
                return "RECOVER_BLOCKED";
            case 2:
                return "REGISTRATION_STATE_CHANGE";
            case 3:
                return "SIPOUTBOUND_EVENT";
            default:
                // Unknown types keep their number in the name, e.g. 7 gives <UNKNOWN(7)>.
                return "<UNKNOWN("+type+")>";
            }
        }
    }
    
    private int code;
    private String detail;

    /**
     * コンストラクタ
     *
     * @param type 通知イベントの種別
     * @param detail 通知内容
     */
    public ServiceEvent(int type, String detail) {
        // EventObject rejects a null source. Passing a constant string means any type and detail,
        // even a null detail, are accepted.
        super("framework.core");

        this.code= type;
        this.detail = detail;
    }
  
    /**
     * 通知内容を取得する
     *
     * @return 通知内容
     */
    public String getDetail() {
        return detail;
    }

    /**
     * イベント種別を取得する
     */
    public int getCode() {
        return code;
    }

    /**
     * イベント種別から名称を取得する
     */
    public String toString(){
        // Shows only the type name; the detail text is left out.
        return EventTypes.typeName(code);
    }
}
