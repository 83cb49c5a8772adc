/*
 * Maps the resource slots declared by CellularState to this app's generated Android R constants.
 * Each overridden getter builds a fresh instance of one non-static inner class per resource kind:
 * views, layouts, drawables, strings, arrays, raw files, XML, dimensions, menus, colours and
 * styles, plus an animation class that overrides nothing. Every method in those classes returns a
 * compile-time R field or -1. The getters cache nothing, and the inner classes hold no fields, so
 * any two instances answer identically. Some slots return the same R field as another slot, so
 * editing that one resource changes every slot that names it.
 */
package app.screen;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.CellularState;

/**
 * Supplies this app's resource ids to the call SDK. A slot that returns -1 has no resource in this app.
 */
public class AppResources extends CellularState {
    /**
     * Supplies the table of view ids, despite the getter's name. It returns a new ViewIds on every
     * call and keeps no reference to it. The return type is narrowed from the base declaration, so
     * app code calling through an AppResources gets ViewIds without a cast.
     */
    @Override
    public ViewIds getErrorCodes() {
        return new ViewIds();
    }

    /**
     * Holds only R.id lookups and the -1 slots. As a non-static inner class it can only be created
     * through an AppResources instance, which the getter above supplies implicitly through this.
     */
    public class ViewIds extends CellularState.ErrorCodes {
        /**
         * R.id fields are generated from android:id names in layout XML. If the id is renamed or
         * removed from every layout, the field disappears and this method stops compiling, so a
         * mismatch shows up at build time rather than as a null view at run time.
         */
        @Override
        public int com0303BtnCancel() {
            return R.id.com0303_btn_cancel;
        }

        @Override
        public int com0303BtnDelete() {
            return R.id.com0303_btn_delete;
        }

        /**
         * The resource name mixes case (checkBox). Generated R field names keep the exact case of
         * the XML name, so changing the XML to checkbox would break this line.
         */
        @Override
        public int com0303CheckBox() {
            return R.id.com0303_checkBox;
        }

        @Override
        public int com0303Checkall() {
            return R.id.com0303_checkall;
        }

        @Override
        public int com0303Display() {
            return R.id.com0303_display;
        }

        @Override
        public int com0303Icon() {
            return R.id.com0303_icon;
        }

        /**
         * The com0303, com0404, com0407, com0418, com0419 and com0504 list containers are separate
         * ids. Each returns the field whose prefix matches its own method name.
         */
        @Override
        public int com0303ListContainer() {
            return R.id.com0303_list_container;
        }

        @Override
        public int com0303Number() {
            return R.id.com0303_number;
        }

        @Override
        public int com0303PhotoIcon() {
            return R.id.com0303_photo_icon;
        }

        @Override
        public int com0303TextvTitledate() {
            return R.id.com0303_textv_titledate;
        }

        @Override
        public int com0303Type() {
            return R.id.com0303_type;
        }

        @Override
        public int com0402SearchView() {
            return R.id.com0402_search_view;
        }

        @Override
        public int com0404Account() {
            return R.id.com0404_account;
        }

        @Override
        public int com0404AccountName() {
            return R.id.com0404_account_name;
        }

        @Override
        public int com0404Address() {
            return R.id.com0404_address;
        }

        @Override
        public int com0404Addressto() {
            return R.id.com0404_addressto;
        }

        @Override
        public int com0404Affiliation() {
            return R.id.com0404_affiliation;
        }

        @Override
        public int com0404Call() {
            return R.id.com0404_call;
        }

        /**
         * Android keeps R.id and R.string in separate namespaces. This view id and the string
         * returned by StringIds.com0404Callto share a name but are different constants.
         */
        @Override
        public int com0404Callto() {
            return R.id.com0404_callto;
        }

        @Override
        public int com0404Contactname() {
            return R.id.com0404_contactname;
        }

        @Override
        public int com0404Job() {
            return R.id.com0404_job;
        }

        @Override
        public int com0404LayoutAddress() {
            return R.id.com0404_layout_address;
        }

        @Override
        public int com0404LayoutCall() {
            return R.id.com0404_layout_call;
        }

        @Override
        public int com0404LayoutMail() {
            return R.id.com0404_layout_mail;
        }

        @Override
        public int com0404ListContainer() {
            return R.id.com0404_list_container;
        }

        @Override
        public int com0404Mail() {
            return R.id.com0404_mail;
        }

        @Override
        public int com0404MailAddress() {
            return R.id.com0404_mail_address;
        }

        @Override
        public int com0404Mailto() {
            return R.id.com0404_mailto;
        }

        @Override
        public int com0404Map() {
            return R.id.com0404_map;
        }

        @Override
        public int com0404Number() {
            return R.id.com0404_number;
        }

        @Override
        public int com0404Phoneticname() {
            return R.id.com0404_phoneticname;
        }

        @Override
        public int com0404PhotoImage() {
            return R.id.com0404_photo_image;
        }

        @Override
        public int com0404PostNumber() {
            return R.id.com0404_post_number;
        }

        @Override
        public int com0404Star() {
            return R.id.com0404_star;
        }

        @Override
        public int com0404Street() {
            return R.id.com0404_street;
        }

        @Override
        public int com0407ListContainer() {
            return R.id.com0407_list_container;
        }

        @Override
        public int com0418ListContainer() {
            return R.id.com0418_list_container;
        }

        @Override
        public int com0419ButtonCancel() {
            return R.id.com0419_button_cancel;
        }

        @Override
        public int com0419ButtonGroup() {
            return R.id.com0419_button_group;
        }

        @Override
        public int com0419ButtonUpdate() {
            return R.id.com0419_button_update;
        }

        @Override
        public int com0419ListContainer() {
            return R.id.com0419_list_container;
        }

        @Override
        public int com0501AdvanceImage() {
            return R.id.com0501_advance_image;
        }

        @Override
        public int com0501FreecallIcon() {
            return R.id.com0501_freecall_icon;
        }

        @Override
        public int com0501PhotoImage() {
            return R.id.com0501_photo_image;
        }

        @Override
        public int com0501TextvContactname() {
            return R.id.com0501_textv_contactname;
        }

        @Override
        public int com0501TextvNumber() {
            return R.id.com0501_textv_number;
        }

        @Override
        public int com0501TextvTypestring() {
            return R.id.com0501_textv_typestring;
        }

        @Override
        public int com0504BtnCancel() {
            return R.id.com0504_btn_cancel;
        }

        @Override
        public int com0504BtnDelete() {
            return R.id.com0504_btn_delete;
        }

        @Override
        public int com0504CheckBox() {
            return R.id.com0504_checkBox;
        }

        @Override
        public int com0504ListContainer() {
            return R.id.com0504_list_container;
        }

        @Override
        public int com0504PhotoImage() {
            return R.id.com0504_photo_image;
        }

        @Override
        public int com0504TextvContactname() {
            return R.id.com0504_textv_contactname;
        }

        @Override
        public int com0504TextvNumber() {
            return R.id.com0504_textv_number;
        }

        @Override
        public int com0504TextvTypestring() {
            return R.id.com0504_textv_typestring;
        }

        /**
         * This view id and StringIds.com0606PrivacyPolicy are separate constants.
         * LayoutIds.privacyPolicy returns yet another, a layout id, so the three cannot be used in
         * place of each other.
         */
        @Override
        public int com0606PrivacyPolicy() {
            return R.id.com0606_privacy_policy;
        }

        @Override
        public int com9902InitsetKeyphraseCheckbox() {
            return R.id.com9902_initset_keyphrase_checkbox;
        }

        @Override
        public int com9902InitsetKeyphraseText() {
            return R.id.com9902_initset_keyphrase_text;
        }

        @Override
        public int com9902InitsetStartMsg() {
            return R.id.com9902_initset_start_msg;
        }

        @Override
        public int com9902MenuDeleteSettings() {
            return R.id.com9902_menu_delete_settings;
        }

        @Override
        public int com9902PasswdCheckbox() {
            return R.id.com9902_passwd_checkbox;
        }

        @Override
        public int com9902PasswdText() {
            return R.id.com9902_passwd_text;
        }

        @Override
        public int contactAll() {
            return R.id.contact_all;
        }

        @Override
        public int contactContent() {
            return R.id.contact_content;
        }

        @Override
        public int contactFavorite() {
            return R.id.contact_favorite;
        }

        @Override
        public int contactGroup() {
            return R.id.contact_group;
        }

        @Override
        public int contactRadioGroup() {
            return R.id.contact_radio_group;
        }

        @Override
        public int editgroupButtonCancel() {
            return R.id.editgroup_button_cancel;
        }

        @Override
        public int editgroupButtonUpdate() {
            return R.id.editgroup_button_update;
        }

        @Override
        public int editgroupEditName() {
            return R.id.editgroup_edit_name;
        }

        @Override
        public int groupButton() {
            return R.id.group_button;
        }

        @Override
        public int groupButtonColor() {
            return R.id.group_button_color;
        }

        @Override
        public int groupContactlist() {
            return R.id.group_contactlist;
        }

        @Override
        public int groupList() {
            return R.id.group_list;
        }

        @Override
        public int groupcheckCheckbox() {
            return R.id.groupcheck_checkbox;
        }

        @Override
        public int groupcheckLinearLayout() {
            return R.id.groupcheck_linear_layout;
        }

        @Override
        public int groupcheckPhotoImage() {
            return R.id.groupcheck_photo_image;
        }

        @Override
        public int groupcheckTextvContactname() {
            return R.id.groupcheck_textv_contactname;
        }

        @Override
        public int groupcheckTextvTitlename() {
            return R.id.groupcheck_textv_titlename;
        }

        @Override
        public int groupcheckTextvTypestring() {
            return R.id.groupcheck_textv_typestring;
        }

        @Override
        public int groupcolorButtonAfter() {
            return R.id.groupcolor_button_after;
        }

        @Override
        public int groupcolorButtonAfterImage() {
            return R.id.groupcolor_button_after_image;
        }

        @Override
        public int groupcolorButtonCancel() {
            return R.id.groupcolor_button_cancel;
        }

        @Override
        public int groupcolorButtonUpdate() {
            return R.id.groupcolor_button_update;
        }

        /**
         * As with com0303_checkBox, the camel-case part of colorGridView must match the XML id
         * exactly.
         */
        @Override
        public int groupcolorColorGridView() {
            return R.id.groupcolor_colorGridView;
        }

        @Override
        public int grouplistFreecallIcon() {
            return R.id.grouplist_freecall_icon;
        }

        @Override
        public int grouplistLinear() {
            return R.id.grouplist_linear;
        }

        @Override
        public int grouplistTextvContactname() {
            return R.id.grouplist_textv_contactname;
        }

        @Override
        public int grouplistTextvTitlename() {
            return R.id.grouplist_textv_titlename;
        }

        @Override
        public int grouplistTextvTypestring() {
            return R.id.grouplist_textv_typestring;
        }

        @Override
        public int monitorProgress() {
            return R.id.monitor_progress;
        }

        @Override
        public int monitorState() {
            return R.id.monitor_state;
        }

        @Override
        public int newgroupButtonCancel() {
            return R.id.newgroup_button_cancel;
        }

        @Override
        public int newgroupButtonCreate() {
            return R.id.newgroup_button_create;
        }

        @Override
        public int newgroupEditName() {
            return R.id.newgroup_edit_name;
        }

        @Override
        public int notificationMissedCall() {
            return R.id.notification_missed_call;
        }

        /**
         * This id has no screen prefix. Every layout that declares @+id/radiobutton shares this
         * one generated constant, so the value alone does not say which layout the view came from.
         */
        @Override
        public int radiobutton() {
            return R.id.radiobutton;
        }

        @Override
        public int com0612ButtonCancel() {
            return R.id.com0612_button_cancel;
        }

        @Override
        public int com0612ButtonOk() {
            return R.id.com0612_button_ok;
        }

        @Override
        public int com0612LayoutMedia() {
            return R.id.com0612_layout_media;
        }

        @Override
        public int com0612ListTone() {
            return R.id.com0612_list_tone;
        }

        @Override
        public int com0612TextMedia() {
            return R.id.com0612_text_media;
        }

        @Override
        public int com0612TextType() {
            return R.id.com0612_text_type;
        }

        @Override
        public int sp01BtnPopupMenu() {
            return R.id.sp01_btn_popup_menu;
        }

        /**
         * Like radiobutton, tab_content_pager and tab_layout are unprefixed. Any layout reusing
         * these names yields the same constant, and findViewById on a given root finds whichever
         * matching view sits under that root.
         */
        @Override
        public int tabContentPager() {
            return R.id.tab_content_pager;
        }

        @Override
        public int tabLayout() {
            return R.id.tab_layout;
        }

        @Override
        public int sp11FreecallIcon() {
            return R.id.sp11_freecall_icon;
        }

        @Override
        public int sp11LinearLayout() {
            return R.id.sp11_linear_layout;
        }

        @Override
        public int sp11PhotoImage() {
            return R.id.sp11_photo_image;
        }

        @Override
        public int sp11SearchView() {
            return R.id.sp11_search_view;
        }

        @Override
        public int sp11TextvContactname() {
            return R.id.sp11_textv_contactname;
        }

        @Override
        public int sp11TextvTitlename() {
            return R.id.sp11_textv_titlename;
        }

        @Override
        public int sp11TextvTypestring() {
            return R.id.sp11_textv_typestring;
        }

        @Override
        public int sp21BtnCall() {
            return R.id.sp21_btn_call;
        }

        /**
         * Opens the dial-pad slots. sp21BtnNum0 to sp21BtnNum9 plus Pound and Star make twelve key
         * slots, with sp21BtnCall and sp21Container separate. Each slot names its own R field, so
         * nothing here depends on the generated values being consecutive or ordered.
         */
        @Override
        public int sp21BtnNum0() {
            return R.id.sp21_btn_num_0;
        }

        @Override
        public int sp21BtnNum1() {
            return R.id.sp21_btn_num_1;
        }

        @Override
        public int sp21BtnNum2() {
            return R.id.sp21_btn_num_2;
        }

        @Override
        public int sp21BtnNum3() {
            return R.id.sp21_btn_num_3;
        }

        @Override
        public int sp21BtnNum4() {
            return R.id.sp21_btn_num_4;
        }

        @Override
        public int sp21BtnNum5() {
            return R.id.sp21_btn_num_5;
        }

        @Override
        public int sp21BtnNum6() {
            return R.id.sp21_btn_num_6;
        }

        @Override
        public int sp21BtnNum7() {
            return R.id.sp21_btn_num_7;
        }

        @Override
        public int sp21BtnNum8() {
            return R.id.sp21_btn_num_8;
        }

        @Override
        public int sp21BtnNum9() {
            return R.id.sp21_btn_num_9;
        }

        @Override
        public int sp21BtnNumPound() {
            return R.id.sp21_btn_num_pound;
        }

        @Override
        public int sp21BtnNumStar() {
            return R.id.sp21_btn_num_star;
        }

        @Override
        public int sp21Container() {
            return R.id.sp21_container;
        }

        /**
         * The five call-log filter buttons each return their own id. com0301GroupHistory and
         * com0301GroupFilter further down belong to the same com0301 prefix.
         */
        @Override
        public int com0301BtnCalllogAll() {
            return R.id.com0301_btn_calllog_all;
        }

        @Override
        public int com0301BtnCalllogApp() {
            return R.id.com0301_btn_calllog_app;
        }

        @Override
        public int com0301BtnCalllogCalled() {
            return R.id.com0301_btn_calllog_called;
        }

        @Override
        public int com0301BtnCalllogDev() {
            return R.id.com0301_btn_calllog_dev;
        }

        @Override
        public int com0301BtnCalllogDialed() {
            return R.id.com0301_btn_calllog_dialed;
        }

        @Override
        public int sp31Display() {
            return R.id.sp31_display;
        }

        @Override
        public int sp31Duration() {
            return R.id.sp31_duration;
        }

        @Override
        public int com0301GroupHistory() {
            return R.id.com0301_group_history;
        }

        @Override
        public int com0301GroupFilter() {
            return R.id.com0301_group_filter;
        }

        @Override
        public int sp31Icon() {
            return R.id.sp31_icon;
        }

        @Override
        public int sp31LinearPeriod() {
            return R.id.sp31_linear_period;
        }

        @Override
        public int sp31Number() {
            return R.id.sp31_number;
        }

        @Override
        public int sp31PhotoIcon() {
            return R.id.sp31_photo_icon;
        }

        @Override
        public int sp31TextvTitledate() {
            return R.id.sp31_textv_titledate;
        }

        @Override
        public int sp31Time() {
            return R.id.sp31_time;
        }

        @Override
        public int sp31Type() {
            return R.id.sp31_type;
        }

        @Override
        public int sp32ButtonCall() {
            return R.id.sp32_button_call;
        }

        @Override
        public int sp32ButtonEntry() {
            return R.id.sp32_button_entry;
        }

        @Override
        public int sp32Calltype() {
            return R.id.sp32_calltype;
        }

        @Override
        public int sp32Display() {
            return R.id.sp32_display;
        }

        @Override
        public int sp32Duration() {
            return R.id.sp32_duration;
        }

        @Override
        public int sp32IconDuration() {
            return R.id.sp32_icon_duration;
        }

        @Override
        public int sp32IconType() {
            return R.id.sp32_icon_type;
        }

        @Override
        public int sp32ItemNumber() {
            return R.id.sp32_item_number;
        }

        @Override
        public int sp32ItemType() {
            return R.id.sp32_item_type;
        }

        @Override
        public int sp32LinearDuration() {
            return R.id.sp32_linear_duration;
        }

        @Override
        public int sp32LinearType() {
            return R.id.sp32_linear_type;
        }

        @Override
        public int sp32ListContainer() {
            return R.id.sp32_list_container;
        }

        @Override
        public int sp32Number() {
            return R.id.sp32_number;
        }

        @Override
        public int sp32Photo() {
            return R.id.sp32_photo;
        }

        @Override
        public int sp32Time() {
            return R.id.sp32_time;
        }

        @Override
        public int sp50BtnBluetooth() {
            return R.id.sp50_btn_bluetooth;
        }

        @Override
        public int sp50BtnHold() {
            return R.id.sp50_btn_hold;
        }

        /**
         * -1 is the class's marker for a slot with no resource, and it also equals View.NO_ID.
         * View.findViewById returns null for NO_ID, so a caller that looks the slot up without
         * first testing for -1 gets null rather than a view.
         */
        @Override
        public int sp50BtnUnused() {
            return -1;
        }

        @Override
        public int sp50BtnKeypad() {
            return R.id.sp50_btn_keypad;
        }

        @Override
        public int sp50BtnMute() {
            return R.id.sp50_btn_mute;
        }

        @Override
        public int sp50BtnSpeaker() {
            return R.id.sp50_btn_speaker;
        }

        @Override
        public int sp50Control() {
            return R.id.sp50_control;
        }

        @Override
        public int sp50Display() {
            return R.id.sp50_display;
        }

        @Override
        public int sp50DlgButton() {
            return R.id.sp50_dlg_button;
        }

        @Override
        public int sp50DlgCallcharge() {
            return R.id.sp50_dlg_callcharge;
        }

        @Override
        public int sp50DlgCarrierLayout() {
            return R.id.sp50_dlg_carrier_layout;
        }

        @Override
        public int sp50DlgChargeCase1() {
            return R.id.sp50_dlg_charge_case1;
        }

        @Override
        public int sp50DlgDealsCase1() {
            return R.id.sp50_dlg_deals_case1;
        }

        @Override
        public int sp50DlgExcludeLayout() {
            return R.id.sp50_dlg_exclude_layout;
        }

        @Override
        public int sp50DlgExcludeNotesdeals() {
            return R.id.sp50_dlg_exclude_notesdeals;
        }

        @Override
        public int sp50DlgMonthdealsCase1() {
            return R.id.sp50_dlg_monthdeals_case1;
        }

        @Override
        public int sp50DlgMonthtitleCase1() {
            return R.id.sp50_dlg_monthtitle_case1;
        }

        @Override
        public int sp50DlgNote() {
            return R.id.sp50_dlg_note;
        }

        @Override
        public int sp50DlgNotesdeals() {
            return R.id.sp50_dlg_notesdeals;
        }

        @Override
        public int sp50DlgScrollview() {
            return R.id.sp50_dlg_scrollview;
        }

        @Override
        public int sp50DlgTalktime() {
            return R.id.sp50_dlg_talktime;
        }

        @Override
        public int sp50DlgTitleCase1() {
            return R.id.sp50_dlg_title_case1;
        }

        @Override
        public int sp50Dtmf() {
            return R.id.sp50_dtmf;
        }

        @Override
        public int sp50DtmfClose() {
            return R.id.sp50_dtmf_close;
        }

        @Override
        public int sp50DtmfDial() {
            return R.id.sp50_dtmf_dial;
        }

        /**
         * A second set of twelve key slots, sp50DtmfNum0 to 9 plus Pound and Star. It is kept
         * apart from the sp21 dial pad, so changing one pad's ids leaves the other untouched.
         * sp50DtmfClose and sp50DtmfDial sit outside the twelve.
         */
        @Override
        public int sp50DtmfNum0() {
            return R.id.sp50_dtmf_num_0;
        }

        @Override
        public int sp50DtmfNum1() {
            return R.id.sp50_dtmf_num_1;
        }

        @Override
        public int sp50DtmfNum2() {
            return R.id.sp50_dtmf_num_2;
        }

        @Override
        public int sp50DtmfNum3() {
            return R.id.sp50_dtmf_num_3;
        }

        @Override
        public int sp50DtmfNum4() {
            return R.id.sp50_dtmf_num_4;
        }

        @Override
        public int sp50DtmfNum5() {
            return R.id.sp50_dtmf_num_5;
        }

        @Override
        public int sp50DtmfNum6() {
            return R.id.sp50_dtmf_num_6;
        }

        @Override
        public int sp50DtmfNum7() {
            return R.id.sp50_dtmf_num_7;
        }

        @Override
        public int sp50DtmfNum8() {
            return R.id.sp50_dtmf_num_8;
        }

        @Override
        public int sp50DtmfNum9() {
            return R.id.sp50_dtmf_num_9;
        }

        @Override
        public int sp50DtmfNumPound() {
            return R.id.sp50_dtmf_num_pound;
        }

        @Override
        public int sp50DtmfNumStar() {
            return R.id.sp50_dtmf_num_star;
        }

        @Override
        public int sp50Duration() {
            return R.id.sp50_duration;
        }

        /**
         * Unlike the sp50Duration slot just above, which returns a real id, this slot has no view.
         * Callers must treat the two slots as distinct.
         */
        @Override
        public int sp50DurationUnused() {
            return -1;
        }

        @Override
        public int sp50Frame() {
            return R.id.sp50_frame;
        }

        @Override
        public int sp50LayoutControl() {
            return R.id.sp50_layout_control;
        }

        @Override
        public int sp50Name() {
            return R.id.sp50_name;
        }

        @Override
        public int sp50NetworkState() {
            return R.id.sp50_network_state;
        }

        @Override
        public int sp50Photo() {
            return R.id.sp50_photo;
        }

        @Override
        public int sp50State() {
            return R.id.sp50_state;
        }

        @Override
        public int sp50StateIcon() {
            return R.id.sp50_state_icon;
        }

        /**
         * A third sp50 slot with no view. Like the others it returns -1, which equals View.NO_ID.
         */
        @Override
        public int sp50Unused() {
            return -1;
        }

        @Override
        public int sp51BtnCancel() {
            return R.id.sp51_btn_cancel;
        }

        /**
         * Returns the same id as sp50Control. sp52Control, sp53Control and sp54Control do the
         * same, so all five control slots resolve to one constant, and renaming sp50_control in
         * the layouts affects every one of them.
         */
        @Override
        public int sp51Control() {
            return R.id.sp50_control;
        }

        @Override
        public int sp51LayoutCancel() {
            return R.id.sp51_layout_cancel;
        }

        @Override
        public int sp51LayoutCancelSlide() {
            return R.id.sp51_layout_cancel_slide;
        }

        @Override
        public int sp51TextvCancel() {
            return R.id.sp51_textv_cancel;
        }

        /**
         * The sp51 group's slot with no view. It returns -1 like the sp50 slots.
         */
        @Override
        public int sp51Unused() {
            return -1;
        }

        @Override
        public int sp52BtnAccept() {
            return R.id.sp52_btn_accept;
        }

        @Override
        public int sp52BtnReject() {
            return R.id.sp52_btn_reject;
        }

        /**
         * Shares R.id.sp50_control with sp50Control, sp51Control, sp53Control and sp54Control.
         */
        @Override
        public int sp52Control() {
            return R.id.sp50_control;
        }

        /**
         * The sp52 group's slot with no view, returning -1.
         */
        @Override
        public int sp52Unused() {
            return -1;
        }

        @Override
        public int sp53BtnTerminate() {
            return R.id.sp53_btn_terminate;
        }

        /**
         * Shares R.id.sp50_control with the other control slots, so a lookup through it finds the
         * same view id as sp50Control.
         */
        @Override
        public int sp53Control() {
            return R.id.sp50_control;
        }

        @Override
        public int sp53LayoutTerminate() {
            return R.id.sp53_layout_terminate;
        }

        @Override
        public int sp53LayoutTerminateSlide() {
            return R.id.sp53_layout_terminate_slide;
        }

        @Override
        public int sp53TextvTerminate() {
            return R.id.sp53_textv_terminate;
        }

        /**
         * The sp53 group's slot with no view, returning -1.
         */
        @Override
        public int sp53Unused() {
            return -1;
        }

        /**
         * The last of the five control slots that return R.id.sp50_control. sp54 has no control id
         * of its own.
         */
        @Override
        public int sp54Control() {
            return R.id.sp50_control;
        }

        /**
         * The sp54 group's slot with no view. It is the final -1 slot in ViewIds.
         */
        @Override
        public int sp54Unused() {
            return -1;
        }
    }

    /**
     * Supplies the table of layout ids, despite the getter's name. It returns a new LayoutIds per
     * call and keeps nothing.
     */
    @Override
    public LayoutIds getQualityCounters() {
        return new LayoutIds();
    }

    /**
     * Returns R.layout constants, which is the kind of id that setContentView and
     * LayoutInflater.inflate accept. Each method maps one slot to one layout file, and no two
     * slots here share a layout.
     */
    public class LayoutIds extends CellularState.QualityCounters {
        /**
         * The four sp01 tab slots (contacts, keypad, history, settings) return layouts whose names
         * carry a d_ prefix that the method names lack. Search by the resource name when editing
         * the XML.
         */
        @Override
        public int sp01TabContacts() {
            return R.layout.d_sp01_tab_contacts;
        }

        /**
         * Where a method name starts with act, the layout name does too. The com and sub methods
         * follow the same pattern, so the method name usually finds the file directly.
         */
        @Override
        public int actSp01Container() {
            return R.layout.act_sp01_container;
        }

        @Override
        public int sp01TabKeypad() {
            return R.layout.d_sp01_tab_keypad;
        }

        @Override
        public int sp01TabHistory() {
            return R.layout.d_sp01_tab_history;
        }

        @Override
        public int sp01TabSettings() {
            return R.layout.d_sp01_tab_settings;
        }

        @Override
        public int actSp11() {
            return R.layout.act_sp11;
        }

        /**
         * A separate layout from actSp11. The two slots are not interchangeable, and the choice
         * between them is made outside this class.
         */
        @Override
        public int actSp11ContactNoPermission() {
            return R.layout.act_sp11_contact_no_permission;
        }

        @Override
        public int actSp21Container() {
            return R.layout.act_sp21_container;
        }

        @Override
        public int com0301() {
            return R.layout.com0301;
        }

        @Override
        public int actSp32() {
            return R.layout.act_sp32;
        }

        @Override
        public int actSp50() {
            return R.layout.act_sp50;
        }

        @Override
        public int com0303() {
            return R.layout.com0303;
        }

        @Override
        public int com0303Item() {
            return R.layout.com0303_item;
        }

        @Override
        public int com0402() {
            return R.layout.com0402;
        }

        @Override
        public int com0404() {
            return R.layout.com0404;
        }

        @Override
        public int com0404Item() {
            return R.layout.com0404_item;
        }

        @Override
        public int com0407() {
            return R.layout.com0407;
        }

        @Override
        public int com0415() {
            return R.layout.com0415;
        }

        @Override
        public int com0418() {
            return R.layout.com0418;
        }

        @Override
        public int com0419() {
            return R.layout.com0419;
        }

        @Override
        public int com0501() {
            return R.layout.com0501;
        }

        @Override
        public int com0501Item() {
            return R.layout.com0501_item;
        }

        @Override
        public int com0504() {
            return R.layout.com0504;
        }

        @Override
        public int com0504Item() {
            return R.layout.com0504_item;
        }

        @Override
        public int com9902Keyphrase() {
            return R.layout.com9902_keyphrase;
        }

        @Override
        public int com9902Passwd() {
            return R.layout.com9902_passwd;
        }

        @Override
        public int comContact() {
            return R.layout.com_contact;
        }

        @Override
        public int customIncomingNotification() {
            return R.layout.custom_incoming_notification;
        }

        @Override
        public int explainPermission() {
            return R.layout.explain_permission;
        }

        @Override
        public int networkMonitor() {
            return R.layout.network_monitor;
        }

        @Override
        public int preferenceWidgetRadiobutton() {
            return R.layout.preference_widget_radiobutton;
        }

        @Override
        public int privacyPolicy() {
            return R.layout.privacy_policy;
        }

        @Override
        public int com0612() {
            return R.layout.com0612;
        }

        @Override
        public int com0612Item() {
            return R.layout.com0612_item;
        }

        /**
         * subCom0402ItemA and subCom0402ItemB are two distinct layouts, not variants of one file.
         */
        @Override
        public int subCom0402ItemA() {
            return R.layout.sub_com0402_item_a;
        }

        @Override
        public int subCom0402ItemB() {
            return R.layout.sub_com0402_item_b;
        }

        @Override
        public int subCom0407Item() {
            return R.layout.sub_com0407_item;
        }

        @Override
        public int subSp11Item() {
            return R.layout.sub_sp11_item;
        }

        @Override
        public int subSp31Item() {
            return R.layout.sub_sp31_item;
        }

        @Override
        public int subSp32Item() {
            return R.layout.sub_sp32_item;
        }

        @Override
        public int subSp50Dealsdialog() {
            return R.layout.sub_sp50_dealsdialog;
        }

        @Override
        public int subSp50SlideTerminateBtn() {
            return R.layout.sub_sp50_slide_terminate_btn;
        }

        @Override
        public int subSp50TerminateBtn() {
            return R.layout.sub_sp50_terminate_btn;
        }
    }

    /**
     * Supplies the table of drawable ids, despite the getter's name. It returns a new DrawableIds
     * per call.
     */
    @Override
    public DrawableIds getCallCounters() {
        return new DrawableIds();
    }

    /**
     * Returns R.drawable constants from this app, two platform drawables from android.R, and -1
     * for the slots with no image.
     */
    public class DrawableIds extends CellularState.CallCounters {

        /**
         * The method is named buttonSelector but the resource is btn_selecter. Search for that
         * spelling to find the drawable file.
         */
        @Override
        public int buttonSelector() {
            return R.drawable.btn_selecter;
        }

        /**
         * Many drawables here carry numbered prefixes such as d_4_ or d_2_1_ that the method names
         * drop. The method-to-file link therefore holds only through these return lines.
         */
        @Override
        public int listLine() {
            return R.drawable.d_4_list_line;
        }

        @Override
        public int talkingIcon() {
            return R.drawable.d_2_1_talking_icon;
        }

        /**
         * The answer and decline drawables have long suffixed names. Each slot returns exactly the
         * field shown, so renaming the file means updating this return as well.
         */
        @Override
        public int answerButton() {
            return R.drawable.d_2_2_answer_n_nf_p;
        }

        @Override
        public int declineButton() {
            return R.drawable.d_2_2_decline_n_nf_p;
        }

        @Override
        public int historyIconIncoming() {
            return R.drawable.d_4_history_icon_incoming;
        }

        @Override
        public int historyIconIncomingMobile() {
            return R.drawable.d_4_history_icon_incoming_mobile;
        }

        @Override
        public int historyIconMissed() {
            return R.drawable.d_4_history_icon_missed;
        }

        @Override
        public int historyIconMissedMobile() {
            return R.drawable.d_4_history_icon_missed_mobile;
        }

        /**
         * The resource name ends in _w while the method spells out White. Both white variants
         * below follow the same pattern.
         */
        @Override
        public int historyIconMissedMobileWhite() {
            return R.drawable.d_4_history_icon_missed_mobile_w;
        }

        @Override
        public int historyIconMissedWhite() {
            return R.drawable.d_4_history_icon_missed_w;
        }

        @Override
        public int historyIconOutgoing() {
            return R.drawable.d_4_history_icon_outgoing;
        }

        @Override
        public int historyIconOutgoingMobile() {
            return R.drawable.d_4_history_icon_outgoing_mobile;
        }

        @Override
        public int historyIconReturn() {
            return R.drawable.d_4_history_icon_return;
        }

        @Override
        public int timeIconCallingWhite() {
            return R.drawable.d_4_time_icon_calling_w;
        }

        @Override
        public int timeIconTalking() {
            return R.drawable.d_4_time_icon_talking;
        }

        /**
         * The method is named typeIconCustom but the resource is d_5_costom. That spelling is what
         * the drawable file is called.
         */
        @Override
        public int typeIconCustom() {
            return R.drawable.d_5_costom;
        }

        @Override
        public int typeIconGmail() {
            return R.drawable.d_5_icon_gmail;
        }

        @Override
        public int typeIconMain() {
            return R.drawable.d_5_icon_main;
        }

        @Override
        public int typeIconOther() {
            return R.drawable.d_5_other;
        }

        @Override
        public int typeIconWork() {
            return R.drawable.d_5_work;
        }

        @Override
        public int indexBackground() {
            return R.drawable.d_6_index_bg_s_p;
        }

        @Override
        public int menuIconColor() {
            return R.drawable.d_6_menu_icon_color;
        }

        @Override
        public int menuIconDelete() {
            return R.drawable.d_6_menu_icon_delete;
        }

        @Override
        public int menuIconEdit() {
            return R.drawable.d_6_menu_icon_edit;
        }

        @Override
        public int menuIconGroupPlus() {
            return R.drawable.d_6_menu_icon_group_plus;
        }

        @Override
        public int menuIconListPlus() {
            return R.drawable.d_6_menu_icon_list_plus;
        }

        @Override
        public int userImage() {
            return R.drawable.d_user_img;
        }

        @Override
        public int notifyIconNonContract() {
            return R.drawable.d_ic_stat_notify_noncontract;
        }

        /**
         * The first of three notify slots that return -1. A caller must test for -1 before using
         * it as a drawable id, because this class says no resource stands behind it.
         */
        @Override
        public int unusedNotifyIcon() {
            return -1;
        }

        @Override
        public int unusedNotifyLargeIcon() {
            return -1;
        }

        @Override
        public int unusedNotifySmallIcon() {
            return -1;
        }

        /**
         * Comes from android.R, the platform's own resources, not from this app. Its look follows
         * the device's framework, and editing app drawables does not change it.
         */
        @Override
        public int menuIconClose() {
            return android.R.drawable.ic_menu_close_clear_cancel;
        }

        /**
         * Also a platform drawable from android.R.drawable, so the same holds as for
         * menuIconClose.
         */
        @Override
        public int menuIconPreferences() {
            return android.R.drawable.ic_menu_preferences;
        }

        @Override
        public int callUserImage() {
            return R.drawable.d_2_1_user_img;
        }

        @Override
        public int incomingCallIcon() {
            return R.drawable.sp50_icon_incoming;
        }

        @Override
        public int outgoingCallIcon() {
            return R.drawable.sp50_icon_outgoing;
        }

        /**
         * The single-line bodies here and in notifyIconHolding behave exactly like the multi-line
         * methods around them.
         */
        @Override
        public int notifyIconTalking() { return R.drawable.d_ic_stat_notify_talking; }

        @Override
        public int notifyIconHolding() { return R.drawable.d_ic_stat_notify_holding; }

        @Override
        public int notifyIconMute() {
            return R.drawable.d_ic_stat_notify_mute;
        }

        @Override
        public int notifyIconSpeaker() {
            return R.drawable.d_ic_stat_notify_speaker;
        }

        /**
         * The two status slots here return -1, like the notify slots above.
         */
        @Override
        public int unusedStatusIcon() {
            return -1;
        }

        @Override
        public int unusedStatusLargeIcon() {
            return -1;
        }

        @Override
        public int menuIconList() {
            return R.drawable.d_4_menu_icon_list;
        }

        /**
         * The resource name ends in declineg, which differs from the method name. Use that
         * spelling when locating the file.
         */
        @Override
        public int notifyIconDecline() {
            return R.drawable.d_ic_stat_notify_declineg;
        }

        /**
         * The four status icons map to drawables named stat_kennel_* and stat_network_bad. These
         * names do not follow the method names, so this block is the only link between them.
         */
        @Override
        public int statusIconDown() {
            return R.drawable.stat_kennel_down;
        }

        @Override
        public int statusIconNetworkBad() {
            return R.drawable.stat_network_bad;
        }

        @Override
        public int statusIconDisconnected() {
            return R.drawable.stat_kennel_disconnected;
        }

        @Override
        public int statusIconUp() {
            return R.drawable.stat_kennel_up;
        }

        /**
         * Returns the same stat_kennel_up drawable as statusIconUp. Both slots change together if
         * that file is edited.
         */
        @Override
        public int statusIconUpAlternate() {
            return R.drawable.stat_kennel_up;
        }
    }

    /**
     * Supplies the table of string ids, despite the getter's name. It returns a new StringIds per
     * call.
     */
    @Override
    public StringIds getMediaStats() {
        return new StringIds();
    }

    /**
     * Returns R.string ids. The id is the same in every locale, and the text is picked from the
     * matching values folder when the id is resolved through getString. Several slots return a
     * shared common_ok or common_close field.
     */
    public class StringIds extends CellularState.MediaStats {
        @Override
        public int appSpitz() {
            return R.string.app_spitz;
        }

        @Override
        public int com0616CallHookModeValHook() {
            return R.string.com0616_call_hook_mode_val_hook;
        }

        @Override
        public int com0616CallHookModeValStandard() {
            return R.string.com0616_call_hook_mode_val_standard;
        }

        @Override
        public int com0616CallHookModeValUnhook() {
            return R.string.com0616_call_hook_mode_val_unhook;
        }

        @Override
        public int clogPayphone() {
            return R.string.clog_payphone;
        }

        @Override
        public int clogPrivateNum() {
            return R.string.clog_private_num;
        }

        @Override
        public int clogUnknown() {
            return R.string.clog_unknown;
        }

        @Override
        public int com0106StatAppInternal() {
            return R.string.com0106_stat_app_internal;
        }

        @Override
        public int com0106StatAppNetwork() {
            return R.string.com0106_stat_app_network;
        }

        @Override
        public int com0106StatAppNolink() {
            return R.string.com0106_stat_app_nolink;
        }

        @Override
        public int com0106StatAppTimeout() {
            return R.string.com0106_stat_app_timeout;
        }

        @Override
        public int com0106StatAppUndef() {
            return R.string.com0106_stat_app_undef;
        }

        @Override
        public int com0106StatNone() {
            return R.string.com0106_stat_none;
        }

        /**
         * Each numbered stat slot returns its own string field with the same number in its name.
         * com0106StatSipXxx returns a separate field of its own.
         */
        @Override
        public int com0106StatSip404() {
            return R.string.com0106_stat_sip_404;
        }

        @Override
        public int com0106StatSip410() {
            return R.string.com0106_stat_sip_410;
        }

        @Override
        public int com0106StatSip480() {
            return R.string.com0106_stat_sip_480;
        }

        @Override
        public int com0106StatSip486() {
            return R.string.com0106_stat_sip_486;
        }

        @Override
        public int com0106StatSip487() {
            return R.string.com0106_stat_sip_487;
        }

        @Override
        public int com0106StatSip500() {
            return R.string.com0106_stat_sip_500;
        }

        @Override
        public int com0106StatSip600() {
            return R.string.com0106_stat_sip_600;
        }

        @Override
        public int com0106StatSip603() {
            return R.string.com0106_stat_sip_603;
        }

        @Override
        public int com0106StatSipXxx() {
            return R.string.com0106_stat_sip_xxx;
        }

        @Override
        public int com0303LabelCall() {
            return R.string.com0303_label_call;
        }

        @Override
        public int com0303LabelDial() {
            return R.string.com0303_label_dial;
        }

        @Override
        public int com0303aMessage() {
            return R.string.com0303a_message;
        }

        /**
         * Returns R.string.common_ok, the same field as commonOk, com0504aOk and
         * sp50ContractBtnOk. Editing that string's text changes the label in all four slots.
         */
        @Override
        public int com0303aOk() {
            return R.string.common_ok;
        }

        @Override
        public int com0303aTitle() {
            return R.string.com0303a_title;
        }

        @Override
        public int com0402AccountGoogle() {
            return R.string.com0402_account_google;
        }

        @Override
        public int com0402Allcontact() {
            return R.string.com0402_allcontact;
        }

        @Override
        public int com0402Coworkers() {
            return R.string.com0402_coworkers;
        }

        @Override
        public int com0402CoworkersSys() {
            return R.string.com0402_coworkers_sys;
        }

        @Override
        public int com0402DeleteMessage() {
            return R.string.com0402_delete_message;
        }

        @Override
        public int com0402DeleteTitle() {
            return R.string.com0402_delete_title;
        }

        @Override
        public int com0402Family() {
            return R.string.com0402_family;
        }

        @Override
        public int com0402FamilySys() {
            return R.string.com0402_family_sys;
        }

        @Override
        public int com0402Freecall() {
            return R.string.com0402_freecall;
        }

        @Override
        public int com0402Friends() {
            return R.string.com0402_friends;
        }

        @Override
        public int com0402FriendsSys() {
            return R.string.com0402_friends_sys;
        }

        @Override
        public int com0402GroupaddTitle() {
            return R.string.com0402_groupadd_title;
        }

        @Override
        public int com0402MenuAddagroup() {
            return R.string.com0402_menu_addagroup;
        }

        @Override
        public int com0402MenuAddtocontact() {
            return R.string.com0402_menu_addtocontact;
        }

        @Override
        public int com0402MenuAddtogroup() {
            return R.string.com0402_menu_addtogroup;
        }

        @Override
        public int com0402MenuButtoncolor() {
            return R.string.com0402_menu_buttoncolor;
        }

        @Override
        public int com0402MenuDeletegroup() {
            return R.string.com0402_menu_deletegroup;
        }

        @Override
        public int com0402MenuEditgroup() {
            return R.string.com0402_menu_editgroup;
        }

        @Override
        public int com0402Mycontact() {
            return R.string.com0402_mycontact;
        }

        @Override
        public int com0402MycontactSys() {
            return R.string.com0402_mycontact_sys;
        }

        @Override
        public int com0402Starredinandroid() {
            return R.string.com0402_starredinandroid;
        }

        @Override
        public int com0402StarredinandroidSys() {
            return R.string.com0402_starredinandroid_sys;
        }

        @Override
        public int com0402Unregisterd() {
            return R.string.com0402_unregisterd;
        }

        @Override
        public int com0404AddFavorite() {
            return R.string.com0404_add_favorite;
        }

        /**
         * A string id that only shares its name with the view id ViewIds.com0404Callto. The two
         * constants live in different R classes.
         */
        @Override
        public int com0404Callto() {
            return R.string.com0404_callto;
        }

        @Override
        public int com0404DeleteFavorite() {
            return R.string.com0404_delete_favorite;
        }

        @Override
        public int com0404Mailto() {
            return R.string.com0404_mailto;
        }

        @Override
        public int com0404Mapto() {
            return R.string.com0404_mapto;
        }

        @Override
        public int com0407Alreadytitle() {
            return R.string.com0407_alreadytitle;
        }

        @Override
        public int com0407Notitle() {
            return R.string.com0407_notitle;
        }

        @Override
        public int com0419BtnGroup() {
            return R.string.com0419_btn_group;
        }

        @Override
        public int com0419DlgTitle() {
            return R.string.com0419_dlg_title;
        }

        /**
         * Returns R.string.common_close, the same field as com0606Close and commonClose, so the
         * three slots always show the same text.
         */
        @Override
        public int com0419DlgClose() {
            return R.string.common_close;
        }

        @Override
        public int com0501CallCancel() {
            return R.string.com0501_call_cancel;
        }

        @Override
        public int com0501MenuAdd() {
            return R.string.com0501_menu_add;
        }

        @Override
        public int com0501MenuCall() {
            return R.string.com0501_menu_call;
        }

        @Override
        public int com0501MenuDelete() {
            return R.string.com0501_menu_delete;
        }

        @Override
        public int com0501MenuDetail() {
            return R.string.com0501_menu_detail;
        }

        @Override
        public int com0501MenuEdit() {
            return R.string.com0501_menu_edit;
        }

        @Override
        public int com0501MenuEditContact() {
            return R.string.com0501_menu_edit_contact;
        }

        @Override
        public int com0501MenuSearch() {
            return R.string.com0501_menu_search;
        }

        @Override
        public int com0501Nodata() {
            return R.string.com0501_nodata;
        }

        @Override
        public int com0501TagResourceId() {
            return R.string.com0501_tag_resource_id;
        }

        @Override
        public int com0501UnknownName() {
            return R.string.com0501_unknown_name;
        }

        @Override
        public int com0504aCancel() {
            return R.string.com0504a_cancel;
        }

        @Override
        public int com0504aMessage() {
            return R.string.com0504a_message;
        }

        /**
         * The second of the four slots that return R.string.common_ok.
         */
        @Override
        public int com0504aOk() {
            return R.string.common_ok;
        }

        @Override
        public int com0504aTitle() {
            return R.string.com0504a_title;
        }

        @Override
        public int com0606PrivacyPolicy() {
            return R.string.com0606_privacy_policy;
        }

        /**
         * Shares R.string.common_close with com0419DlgClose and commonClose.
         */
        @Override
        public int com0606Close() {
            return R.string.common_close;
        }

        @Override
        public int com9902AlertInvalAdditionalCode() {
            return R.string.com9902_alert_inval_additional_code;
        }

        @Override
        public int com9902AlertInvalChar() {
            return R.string.com9902_alert_inval_char;
        }

        @Override
        public int com9902AlertInvalPass() {
            return R.string.com9902_alert_inval_pass;
        }

        @Override
        public int com9902AlertInvalPrefix() {
            return R.string.com9902_alert_inval_prefix;
        }

        @Override
        public int com9902AlertInvalSipid() {
            return R.string.com9902_alert_inval_sipid;
        }

        @Override
        public int com9902AlertTooLong() {
            return R.string.com9902_alert_too_long;
        }

        @Override
        public int com9902AlertTooShort() {
            return R.string.com9902_alert_too_short;
        }

        @Override
        public int com9902DialogDeleteSettingsMsg() {
            return R.string.com9902_dialog_delete_settings_msg;
        }

        @Override
        public int com9902DialogDeleteSettingsTitle() {
            return R.string.com9902_dialog_delete_settings_title;
        }

        @Override
        public int com9902DialogDismissChangeMsg() {
            return R.string.com9902_dialog_dismiss_change_msg;
        }

        @Override
        public int com9902DialogInitsetCompleteMsg() {
            return R.string.com9902_dialog_initset_complete_msg;
        }

        @Override
        public int com9902DialogInitsetErrorExpireMsg() {
            return R.string.com9902_dialog_initset_error_expire_msg;
        }

        @Override
        public int com9902DialogInitsetErrorKeyphraseMsg() {
            return R.string.com9902_dialog_initset_error_keyphrase_msg;
        }

        @Override
        public int com9902DialogInitsetErrorTitle() {
            return R.string.com9902_dialog_initset_error_title;
        }

        @Override
        public int com9902DialogInitsetErrorUriMsg() {
            return R.string.com9902_dialog_initset_error_uri_msg;
        }

        @Override
        public int com9902DialogInitsetStartMsg() {
            return R.string.com9902_dialog_initset_start_msg;
        }

        @Override
        public int com9902DialogInitsetTitle() {
            return R.string.com9902_dialog_initset_title;
        }

        @Override
        public int com9902Label() {
            return R.string.com9902_label;
        }

        @Override
        public int com9902PasswdDlg() {
            return R.string.com9902_passwd_dlg;
        }

        @Override
        public int com9902SipidDlg() {
            return R.string.com9902_sipid_dlg;
        }

        @Override
        public int com9902TelnoDlg() {
            return R.string.com9902_telno_dlg;
        }

        @Override
        public int com9903Label() {
            return R.string.com9903_label;
        }

        @Override
        public int com9903PcscfSipPortMsg() {
            return R.string.com9903_pcscf_sip_port_msg;
        }

        @Override
        public int com9904Label() {
            return R.string.com9904_label;
        }

        @Override
        public int com9905Label() {
            return R.string.com9905_label;
        }

        @Override
        public int com9906Label() {
            return R.string.com9906_label;
        }

        @Override
        public int com9909Label() {
            return R.string.com9909_label;
        }

        @Override
        public int com9912Label() {
            return R.string.com9912_label;
        }

        @Override
        public int com9913Label() {
            return R.string.com9913_label;
        }

        @Override
        public int com9914Label() {
            return R.string.com9914_label;
        }

        @Override
        public int com9914MenuCrash() {
            return R.string.com9914_menu_crash;
        }

        @Override
        public int com9915Label() {
            return R.string.com9915_label;
        }

        @Override
        public int com9916Label() {
            return R.string.com9916_label;
        }

        @Override
        public int com9917Label() {
            return R.string.com9917_label;
        }

        @Override
        public int com9921KeyContentsServerHttpTimeout() {
            return R.string.com9921_key_contents_server_http_timeout;
        }

        @Override
        public int com9921KeyContentsServerUrl() {
            return R.string.com9921_key_contents_server_url;
        }

        @Override
        public int com9921KeyGcmRequestRetryCount() {
            return R.string.com9921_key_gcm_request_retry_count;
        }

        @Override
        public int com9921KeyGcmRequestTimeout() {
            return R.string.com9921_key_gcm_request_timeout;
        }

        @Override
        public int com9921KeyPushEmailOfSender() {
            return R.string.com9921_key_push_email_of_sender;
        }

        @Override
        public int com9921KeyPushProviderAddr() {
            return R.string.com9921_key_push_provider_addr;
        }

        @Override
        public int com9921KeyPushProviderHttpTimeout() {
            return R.string.com9921_key_push_provider_http_timeout;
        }

        @Override
        public int com9921KeyPushRequestRetryCount() {
            return R.string.com9921_key_push_request_retry_count;
        }

        @Override
        public int com9921KeyPushRequestRetryInterval() {
            return R.string.com9921_key_push_request_retry_interval;
        }

        @Override
        public int com9921Label() {
            return R.string.com9921_label;
        }

        @Override
        public int com9922CheckIntervalKey() {
            return R.string.com9922_check_interval_key;
        }

        @Override
        public int com9922CheckTimeoutKey() {
            return R.string.com9922_check_timeout_key;
        }

        @Override
        public int com9922CheckUrlKey() {
            return R.string.com9922_check_url_key;
        }

        @Override
        public int com9922Label() {
            return R.string.com9922_label;
        }

        @Override
        public int com9922UpCodeKey() {
            return R.string.com9922_up_code_key;
        }

        @Override
        public int com9922XmlCodeKey() {
            return R.string.com9922_xml_code_key;
        }

        @Override
        public int com9923KeyPushCallAddr() {
            // The resource field is spelled com9923_key_puch_call_addr, which differs from the
            // method name. Use that spelling when looking for the string in XML.
            return R.string.com9923_key_puch_call_addr;
        }

        @Override
        public int com9923KeyPushCallSettingIsCheckCert() {
            return R.string.com9923_key_push_call_setting_is_check_cert;
        }

        @Override
        public int com9923KeyPushCallSettingIsSecure() {
            return R.string.com9923_key_push_call_setting_is_secure;
        }

        @Override
        public int com9923Label() {
            return R.string.com9923_label;
        }

        @Override
        public int com9926Label() {
            return R.string.com9926_label;
        }

        @Override
        public int com9926NotifyIncomingMsg() {
            return R.string.com9926_notify_incoming_msg;
        }

        @Override
        public int com9926NotifyOutgoingMsg() {
            return R.string.com9926_notify_outgoing_msg;
        }

        @Override
        public int commonCancel() {
            return R.string.common_cancel;
        }

        @Override
        public int commonDisallow() {
            return R.string.common_disallow;
        }

        @Override
        public int commonClose() {
            // Returns the common_close field that com0419DlgClose and com0606Close also return.
            return R.string.common_close;
        }

        @Override
        public int commonOk() {
            // Returns the common_ok field shared with com0303aOk, com0504aOk and
            // sp50ContractBtnOk.
            return R.string.common_ok;
        }

        @Override
        public int commonOther() {
            return R.string.common_other;
        }

        @Override
        public int com0000CommonWait() {
            return R.string.com0000_common_wait;
        }

        @Override
        public int commonSave() {
            return R.string.common_save;
        }

        @Override
        public int sp52Accept() {
            return R.string.sp52_accept;
        }

        @Override
        public int sp52Reject() {
            return R.string.sp52_reject;
        }

        /**
         * The defval slots from here on return string resources. Whatever each value means, the
         * lookup yields text, so any number or flag must be parsed from that text by the code that
         * reads it.
         */
        @Override
        public int defval100relTag() {
            return R.string.defval_100rel_tag;
        }

        @Override
        public int defvalAgcTargetlevel() {
            return R.string.defval_agc_targetlevel;
        }

        /**
         * The 3g and wifi slots for each codec setting return separate fields. Changing one
         * network's value in XML leaves the other unchanged.
         */
        @Override
        public int defvalAmrModeset3g() {
            return R.string.defval_amr_modeset_3g;
        }

        @Override
        public int defvalAmrModesetWifi() {
            return R.string.defval_amr_modeset_wifi;
        }

        @Override
        public int defvalAmrOctetAlign() {
            return R.string.defval_amr_octet_align;
        }

        @Override
        public int defvalAmrPriority3g() {
            return R.string.defval_amr_priority_3g;
        }

        @Override
        public int defvalAmrPriorityWifi() {
            return R.string.defval_amr_priority_wifi;
        }

        @Override
        public int defvalAmrPtNum() {
            return R.string.defval_amr_pt_num;
        }

        @Override
        public int defvalAmrSupport3g() {
            return R.string.defval_amr_support_3g;
        }

        @Override
        public int defvalAmrSupportWifi() {
            return R.string.defval_amr_support_wifi;
        }

        @Override
        public int defvalApVersion() {
            return R.string.defval_ap_version;
        }

        @Override
        public int defvalApn3Spmode() {
            return R.string.defval_apn_3_spmode;
        }

        @Override
        public int defvalApn4Mopera() {
            return R.string.defval_apn_4_mopera;
        }

        @Override
        public int defvalApn4MvnoCom() {
            return R.string.defval_apn_4_mvno_com;
        }

        @Override
        public int defvalApn5Softbank() {
            return R.string.defval_apn_5_softbank;
        }

        @Override
        public int defvalApn7Emobile() {
            return R.string.defval_apn_7_emobile;
        }

        @Override
        public int defvalAppMode() {
            return R.string.defval_app_mode;
        }

        @Override
        public int defvalAttentionThreshold() {
            return R.string.defval_attention_threshold;
        }

        @Override
        public int defvalAuthId() {
            return R.string.defval_auth_id;
        }

        @Override
        public int defvalAutoDropTimer() {
            return R.string.defval_auto_drop_timer;
        }

        @Override
        public int defvalByecancelTimer() {
            return R.string.defval_byecancel_timer;
        }

        @Override
        public int defvalCallAutomationDelayAccept() {
            return R.string.defval_call_automation_delay_accept;
        }

        @Override
        public int defvalCallAutomationDelayCloseOtoku() {
            return R.string.defval_call_automation_delay_close_otoku;
        }

        @Override
        public int defvalCallAutomationDelayDial() {
            return R.string.defval_call_automation_delay_dial;
        }

        @Override
        public int defvalCallAutomationDelayInitial() {
            return R.string.defval_call_automation_delay_initial;
        }

        @Override
        public int defvalCallAutomationDelayStart() {
            return R.string.defval_call_automation_delay_start;
        }

        @Override
        public int defvalCallAutomationDelayStop() {
            return R.string.defval_call_automation_delay_stop;
        }

        @Override
        public int defvalCallAutomationIsOutgoing() {
            return R.string.defval_call_automation_is_outgoing;
        }

        @Override
        public int defvalCallAutomationMaxTestCount() {
            return R.string.defval_call_automation_max_test_count;
        }

        @Override
        public int defvalCallAutomationRemoteNumber() {
            return R.string.defval_call_automation_remote_number;
        }

        @Override
        public int defvalCallCryptType() {
            return R.string.defval_call_crypt_type;
        }

        @Override
        public int defvalCallHookMode() {
            return R.string.defval_call_hook_mode;
        }

        @Override
        public int defvalCallLogShowMax() {
            return R.string.defval_call_log_show_max;
        }

        @Override
        public int defvalCallMonitor() {
            return R.string.defval_call_monitor;
        }

        @Override
        public int defvalCarrierPlan() {
            return R.string.defval_carrier_plan;
        }

        @Override
        public int defvalCautionThreshold() {
            return R.string.defval_caution_threshold;
        }

        @Override
        public int defvalCloseOnBye() {
            return R.string.defval_close_on_bye;
        }

        @Override
        public int defvalCloseOnCancel() {
            return R.string.defval_close_on_cancel;
        }

        @Override
        public int defvalCloseOnFail() {
            return R.string.defval_close_on_fail;
        }

        @Override
        public int defvalCloseOnMiss() {
            return R.string.defval_close_on_miss;
        }

        @Override
        public int defvalConfirmStateTimer() {
            return R.string.defval_confirm_state_timer;
        }

        @Override
        public int defvalContentsServerHttpTimeout() {
            return R.string.defval_contents_server_http_timeout;
        }

        @Override
        public int defvalContentsServerUrl() {
            return R.string.defval_contents_server_url;
        }

        @Override
        public int defvalContractState() {
            return R.string.defval_contract_state;
        }

        @Override
        public int defvalCoverageOutTimer() {
            return R.string.defval_coverage_out_timer;
        }

        @Override
        public int defvalCrashFolder() {
            return R.string.defval_crash_folder;
        }

        @Override
        public int defvalCrashMailMessage() {
            return R.string.defval_crash_mail_message;
        }

        @Override
        public int defvalCrashMailSubject() {
            return R.string.defval_crash_mail_subject;
        }

        @Override
        public int defvalCrashMaxFiles() {
            return R.string.defval_crash_max_files;
        }

        @Override
        public int defvalCrashPrefix() {
            return R.string.defval_crash_prefix;
        }

        @Override
        public int defvalCrashSuffix() {
            return R.string.defval_crash_suffix;
        }

        @Override
        public int defvalCrashZipPathname() {
            return R.string.defval_crash_zip_pathname;
        }

        @Override
        public int defvalCsCarrierPlan() {
            return R.string.defval_cs_carrier_plan;
        }

        @Override
        public int defvalCsOtokuCarrier() {
            return R.string.defval_cs_otoku_carrier;
        }

        @Override
        public int defvalCurrentScreen() {
            return R.string.defval_current_screen;
        }

        @Override
        public int defvalCustomerControlUrl() {
            return R.string.defval_customer_control_url;
        }

        @Override
        public int defvalDelayToCheckScoDisconnection() {
            return R.string.defval_delay_to_check_sco_disconnection;
        }

        @Override
        public int defvalDeltaMs() {
            return R.string.defval_delta_ms;
        }

        @Override
        public int defvalDtmfDelayPeriod() {
            return R.string.defval_dtmf_delay_period;
        }

        @Override
        public int defvalDtmfDelayPeriodAdditional() {
            return R.string.defval_dtmf_delay_period_additional;
        }

        @Override
        public int defvalDtmfInterval() {
            return R.string.defval_dtmf_interval;
        }

        @Override
        public int defvalDtmfIntervalAdditional() {
            return R.string.defval_dtmf_interval_additional;
        }

        @Override
        public int defvalDtmfMode() {
            return R.string.defval_dtmf_mode;
        }

        @Override
        public int defvalEchoCancellerNormal() {
            return R.string.defval_echo_canceller_normal;
        }

        @Override
        public int defvalEchoCancellerSpeaker() {
            return R.string.defval_echo_canceller_speaker;
        }

        @Override
        public int defvalEchoReduction() {
            return R.string.defval_echo_reduction;
        }

        @Override
        public int defvalEnablePhoneCall() {
            return R.string.defval_enable_phone_call;
        }

        @Override
        public int defvalEnablePhoneCallButton() {
            return R.string.defval_enable_phone_call_button;
        }

        @Override
        public int defvalEnablePushCall() {
            return R.string.defval_enable_push_call;
        }

        @Override
        public int defvalEnableSlideEndCallButton() {
            return R.string.defval_enable_slide_end_call_button;
        }

        @Override
        public int defvalEnhanceMode() {
            return R.string.defval_enhance_mode;
        }

        @Override
        public int defvalErrorCount() {
            return R.string.defval_error_count;
        }

        /**
         * This run of slots keeps the resource prefix defval_zaldavan_ unchanged in both the
         * method and field names.
         */
        @Override
        public int defvalZaldavanBluetoothConnect() {
            return R.string.defval_zaldavan_bluetooth_connect;
        }

        @Override
        public int defvalZaldavanDtmfDuration() {
            return R.string.defval_zaldavan_dtmf_duration;
        }

        @Override
        public int defvalZaldavanIpPrecedence() {
            return R.string.defval_zaldavan_ip_precedence;
        }

        @Override
        public int defvalZaldavanIpPrecedenceNetworkMonitor() {
            return R.string.defval_zaldavan_ip_precedence_network_monitor;
        }

        @Override
        public int defvalZaldavanLocalPlayback() {
            return R.string.defval_zaldavan_local_playback;
        }

        @Override
        public int defvalZaldavanMicChannel() {
            return R.string.defval_zaldavan_mic_channel;
        }

        @Override
        public int defvalZaldavanModeBluetooth() {
            return R.string.defval_zaldavan_mode_bluetooth;
        }

        @Override
        public int defvalZaldavanModeDevice() {
            return R.string.defval_zaldavan_mode_device;
        }

        @Override
        public int defvalZaldavanModeRingtone() {
            return R.string.defval_zaldavan_mode_ringtone;
        }

        @Override
        public int defvalZaldavanModuleAgc() {
            return R.string.defval_zaldavan_module_agc;
        }

        @Override
        public int defvalZaldavanModuleEchoCanceller() {
            return R.string.defval_zaldavan_module_echo_canceller;
        }

        @Override
        public int defvalZaldavanModuleNoiseReduct() {
            return R.string.defval_zaldavan_module_noise_reduct;
        }

        @Override
        public int defvalZaldavanNoiseReduction() {
            return R.string.defval_zaldavan_noise_reduction;
        }

        @Override
        public int defvalZaldavanSamplingRate() {
            return R.string.defval_zaldavan_sampling_rate;
        }

        @Override
        public int defvalZaldavanSpkChannel() {
            return R.string.defval_zaldavan_spk_channel;
        }

        @Override
        public int defvalFirebaseEnabled() {
            return R.string.defval_firebase_enabled;
        }

        @Override
        public int defvalFlowRecoverBase() {
            return R.string.defval_flow_recover_base;
        }

        @Override
        public int defvalFlowRecoverMax() {
            return R.string.defval_flow_recover_max;
        }

        @Override
        public int defvalForceCompression() {
            return R.string.defval_force_compression;
        }

        @Override
        public int defvalForceDelayRecoveryControl() {
            return R.string.defval_force_delay_recovery_control;
        }

        /**
         * Each codec block (G711a, G711u, G722, G729, GsmFr, H263) has its own priority and
         * support fields per network. No block shares a field with another.
         */
        @Override
        public int defvalG711aPriority3g() {
            return R.string.defval_g711a_priority_3g;
        }

        @Override
        public int defvalG711aPriorityWifi() {
            return R.string.defval_g711a_priority_wifi;
        }

        @Override
        public int defvalG711aSupport3g() {
            return R.string.defval_g711a_support_3g;
        }

        @Override
        public int defvalG711aSupportWifi() {
            return R.string.defval_g711a_support_wifi;
        }

        @Override
        public int defvalG711uPriority3g() {
            return R.string.defval_g711u_priority_3g;
        }

        @Override
        public int defvalG711uPriorityWifi() {
            return R.string.defval_g711u_priority_wifi;
        }

        @Override
        public int defvalG711uSupport3g() {
            return R.string.defval_g711u_support_3g;
        }

        @Override
        public int defvalG711uSupportWifi() {
            return R.string.defval_g711u_support_wifi;
        }

        @Override
        public int defvalG722Priority3g() {
            return R.string.defval_g722_priority_3g;
        }

        @Override
        public int defvalG722PriorityWifi() {
            return R.string.defval_g722_priority_wifi;
        }

        @Override
        public int defvalG722Support3g() {
            return R.string.defval_g722_support_3g;
        }

        @Override
        public int defvalG722SupportWifi() {
            return R.string.defval_g722_support_wifi;
        }

        @Override
        public int defvalG729Priority3g() {
            return R.string.defval_g729_priority_3g;
        }

        @Override
        public int defvalG729PriorityWifi() {
            return R.string.defval_g729_priority_wifi;
        }

        @Override
        public int defvalG729Support3g() {
            return R.string.defval_g729_support_3g;
        }

        @Override
        public int defvalG729SupportWifi() {
            return R.string.defval_g729_support_wifi;
        }

        @Override
        public int defvalGcmRequestRetryCount() {
            return R.string.defval_gcm_request_retry_count;
        }

        @Override
        public int defvalGcmRequestTimeout() {
            return R.string.defval_gcm_request_timeout;
        }

        @Override
        public int defvalGoodSeq() {
            return R.string.defval_good_seq;
        }

        @Override
        public int defvalGsmFrPriority3g() {
            return R.string.defval_gsm_fr_priority_3g;
        }

        @Override
        public int defvalGsmFrPriorityWifi() {
            return R.string.defval_gsm_fr_priority_wifi;
        }

        @Override
        public int defvalGsmFrSupport3g() {
            return R.string.defval_gsm_fr_support_3g;
        }

        @Override
        public int defvalGsmFrSupportWifi() {
            return R.string.defval_gsm_fr_support_wifi;
        }

        @Override
        public int defvalH263Priority3g() {
            return R.string.defval_h263_priority_3g;
        }

        @Override
        public int defvalH263PriorityWifi() {
            return R.string.defval_h263_priority_wifi;
        }

        @Override
        public int defvalH263PtNum() {
            return R.string.defval_h263_pt_num;
        }

        @Override
        public int defvalH263Support3g() {
            return R.string.defval_h263_support_3g;
        }

        @Override
        public int defvalH263SupportWifi() {
            return R.string.defval_h263_support_wifi;
        }

        @Override
        public int defvalHasNewCancallation() {
            return R.string.defval_has_new_cancallation;
        }

        @Override
        public int defvalHash() {
            return R.string.defval_hash;
        }

        @Override
        public int defvalHoldMode() {
            return R.string.defval_hold_mode;
        }

        @Override
        public int defvalHoldSoundFile() {
            return R.string.defval_hold_sound_file;
        }

        @Override
        public int defvalHoldSoundOn() {
            return R.string.defval_hold_sound_on;
        }

        @Override
        public int defvalHttpReqTimeout() {
            return R.string.defval_http_req_timeout;
        }

        @Override
        public int defvalHttpRetryInterval() {
            return R.string.defval_http_retry_interval;
        }

        @Override
        public int defvalHttpsCipherSuites() {
            return R.string.defval_https_cipher_suites;
        }

        @Override
        public int defvalIfVersion() {
            return R.string.defval_if_version;
        }

        @Override
        public int defvalInitsetAesDecodeKey() {
            return R.string.defval_initset_aes_decode_key;
        }

        @Override
        public int defvalIntroduceCode() {
            return R.string.defval_introduce_code;
        }

        @Override
        public int defvalInviteResponseTimer() {
            return R.string.defval_invite_response_timer;
        }

        @Override
        public int defvalIsFiredTimingAOnCall() {
            return R.string.defval_is_fired_timing_a_on_call;
        }

        @Override
        public int defvalIsInitialSettingByReconfig() {
            return R.string.defval_is_initial_setting_by_reconfig;
        }

        @Override
        public int defvalIsSuspended() {
            return R.string.defval_is_suspended;
        }

        @Override
        public int defvalJitterSize() {
            return R.string.defval_jitter_size;
        }

        @Override
        public int defvalLastCheckLog() {
            return R.string.defval_last_check_log;
        }

        @Override
        public int defvalLeadingRtpCalleePlength() {
            return R.string.defval_leading_rtp_callee_plength;
        }

        @Override
        public int defvalLeadingRtpCalleePtime() {
            return R.string.defval_leading_rtp_callee_ptime;
        }

        @Override
        public int defvalLeadingRtpCallerPlength() {
            return R.string.defval_leading_rtp_caller_plength;
        }

        @Override
        public int defvalLeadingRtpCallerPtime() {
            return R.string.defval_leading_rtp_caller_ptime;
        }

        @Override
        public int defvalLeadingRtpLocalHost() {
            return R.string.defval_leading_rtp_local_host;
        }

        @Override
        public int defvalLeadingRtpLocalPort() {
            return R.string.defval_leading_rtp_local_port;
        }

        @Override
        public int defvalLeadingRtpRemoteHost() {
            return R.string.defval_leading_rtp_remote_host;
        }

        @Override
        public int defvalLeadingRtpRemotePort() {
            return R.string.defval_leading_rtp_remote_port;
        }

        @Override
        public int defvalLeadingRtpTimerL1a() {
            return R.string.defval_leading_rtp_timer_l1a;
        }

        @Override
        public int defvalLeadingRtpTimerL1b() {
            return R.string.defval_leading_rtp_timer_l1b;
        }

        @Override
        public int defvalLeadingRtpTimerL2a() {
            return R.string.defval_leading_rtp_timer_l2a;
        }

        @Override
        public int defvalLeadingRtpTimerL2b() {
            return R.string.defval_leading_rtp_timer_l2b;
        }

        @Override
        public int defvalLeadingRtpTimerPushL2a() {
            return R.string.defval_leading_rtp_timer_push_l2a;
        }

        @Override
        public int defvalLogEnabled() {
            return R.string.defval_log_enabled;
        }

        @Override
        public int defvalLogEnabledMs() {
            return R.string.defval_log_enabled_ms;
        }

        @Override
        public int defvalLogLevel() {
            return R.string.defval_log_level;
        }

        @Override
        public int defvalLogPageSize() {
            return R.string.defval_log_page_size;
        }

        @Override
        public int defvalLogRecording() {
            return R.string.defval_log_recording;
        }

        @Override
        public int defvalLogcatEnableTimeout() {
            return R.string.defval_logcat_enable_timeout;
        }

        @Override
        public int defvalLogcatFilterLevel() {
            return R.string.defval_logcat_filter_level;
        }

        @Override
        public int defvalLogcatFilterTags() {
            return R.string.defval_logcat_filter_tags;
        }

        @Override
        public int defvalLogcatFlushLines() {
            return R.string.defval_logcat_flush_lines;
        }

        @Override
        public int defvalLogcatFolder() {
            return R.string.defval_logcat_folder;
        }

        @Override
        public int defvalLogcatMaxFiles() {
            return R.string.defval_logcat_max_files;
        }

        @Override
        public int defvalLogcatMaxSize() {
            return R.string.defval_logcat_max_size;
        }

        @Override
        public int defvalLogcatPrefix() {
            return R.string.defval_logcat_prefix;
        }

        @Override
        public int defvalLogcatSuffix() {
            return R.string.defval_logcat_suffix;
        }

        @Override
        public int defvalLogcatZipMaxSize() {
            return R.string.defval_logcat_zip_max_size;
        }

        @Override
        public int defvalLogcatZipPathname() {
            return R.string.defval_logcat_zip_pathname;
        }

        @Override
        public int defvalLossSeq() {
            return R.string.defval_loss_seq;
        }

        @Override
        public int defvalMailZipPasswd() {
            return R.string.defval_mail_zip_passwd;
        }

        @Override
        public int defvalMaxBandwidth() {
            return R.string.defval_max_bandwidth;
        }

        @Override
        public int defvalMaxPacketTime() {
            return R.string.defval_max_packet_time;
        }

        @Override
        public int defvalMaxRtpPort() {
            return R.string.defval_max_rtp_port;
        }

        @Override
        public int defvalMaxSessions() {
            return R.string.defval_max_sessions;
        }

        @Override
        public int defvalMinRtpPort() {
            return R.string.defval_min_rtp_port;
        }

        @Override
        public int defvalMinSe() {
            return R.string.defval_min_se;
        }

        @Override
        public int defvalMissedCount() {
            return R.string.defval_missed_count;
        }

        @Override
        public int defvalMonitorAlarm() {
            return R.string.defval_monitor_alarm;
        }

        @Override
        public int defvalMonitorCheck() {
            return R.string.defval_monitor_check;
        }

        @Override
        public int defvalMonitorCheckAutoDuration() {
            return R.string.defval_monitor_check_auto_duration;
        }

        @Override
        public int defvalMonitorCheckInterval() {
            return R.string.defval_monitor_check_interval;
        }

        @Override
        public int defvalMonitorCheckManualDuration() {
            return R.string.defval_monitor_check_manual_duration;
        }

        @Override
        public int defvalMonitorDeleteTimer() {
            return R.string.defval_monitor_delete_timer;
        }

        @Override
        public int defvalMonitorIncomingCheck() {
            return R.string.defval_monitor_incoming_check;
        }

        @Override
        public int defvalMonitorIncomingCheckInterval() {
            return R.string.defval_monitor_incoming_check_interval;
        }

        @Override
        public int defvalMonitorSettingDone() {
            return R.string.defval_monitor_setting_done;
        }

        @Override
        public int defvalNickname() {
            return R.string.defval_nickname;
        }

        /**
         * Returns R.string.defval_nickname, the same field as defvalNickname, so both slots always
         * yield the same text.
         */
        @Override
        public int defvalNicknameSecondary() {
            return R.string.defval_nickname;
        }

        @Override
        public int defvalOssIsCheckCert() {
            return R.string.defval_oss_is_check_cert;
        }

        @Override
        public int defvalOssIsSecure() {
            return R.string.defval_oss_is_secure;
        }

        @Override
        public int defvalOssPw() {
            return R.string.defval_oss_pw;
        }

        @Override
        public int defvalOssServerAddr() {
            return R.string.defval_oss_server_addr;
        }

        @Override
        public int defvalOssServerPort() {
            return R.string.defval_oss_server_port;
        }

        @Override
        public int defvalOtokuCarrier() {
            return R.string.defval_otoku_carrier;
        }

        @Override
        public int defvalPacketTime() {
            return R.string.defval_packet_time;
        }

        @Override
        public int defvalPingInterval() {
            return R.string.defval_ping_interval;
        }

        @Override
        public int defvalPingRemoteAddress() {
            return R.string.defval_ping_remote_address;
        }

        @Override
        public int defvalPingRemotePort() {
            return R.string.defval_ping_remote_port;
        }

        @Override
        public int defvalPongExpires() {
            return R.string.defval_pong_expires;
        }

        @Override
        public int defvalPreconditionTag() {
            return R.string.defval_precondition_tag;
        }

        @Override
        public int defvalPrivacyMode() {
            return R.string.defval_privacy_mode;
        }

        @Override
        public int defvalPrivacyPolicyAgreementVersion() {
            return R.string.defval_privacy_policy_agreement_version;
        }

        @Override
        public int defvalPrivacyPolicyUrl() {
            return R.string.defval_privacy_policy_url;
        }

        @Override
        public int defvalPushCallReceiveDelay() {
            return R.string.defval_push_call_receive_delay;
        }

        @Override
        public int defvalPushCallSettingAplid() {
            return R.string.defval_push_call_setting_aplid;
        }

        @Override
        public int defvalPushCallSettingEncodeAesIv() {
            return R.string.defval_push_call_setting_encode_aes_iv;
        }

        @Override
        public int defvalPushCallSettingEncodeAesKey() {
            return R.string.defval_push_call_setting_encode_aes_key;
        }

        @Override
        public int defvalPushCallSettingFqdn() {
            return R.string.defval_push_call_setting_fqdn;
        }

        @Override
        public int defvalPushCallSettingIfVer() {
            return R.string.defval_push_call_setting_if_ver;
        }

        @Override
        public int defvalPushCallSettingIsCheckCert() {
            return R.string.defval_push_call_setting_is_check_cert;
        }

        @Override
        public int defvalPushCallSettingIsSecure() {
            return R.string.defval_push_call_setting_is_secure;
        }

        @Override
        public int defvalPushCallSettingOsid() {
            return R.string.defval_push_call_setting_osid;
        }

        @Override
        public int defvalPushCallSettingServer() {
            return R.string.defval_push_call_setting_server;
        }

        @Override
        public int defvalPushEmailOfSender() {
            return R.string.defval_push_email_of_sender;
        }

        @Override
        public int defvalPushProviderAddr() {
            return R.string.defval_push_provider_addr;
        }

        @Override
        public int defvalPushProviderHttpTimeout() {
            return R.string.defval_push_provider_http_timeout;
        }

        @Override
        public int defvalPushRequestRetryCount() {
            return R.string.defval_push_request_retry_count;
        }

        @Override
        public int defvalPushRequestRetryInterval() {
            return R.string.defval_push_request_retry_interval;
        }

        @Override
        public int defvalReceiveGain() {
            return R.string.defval_receive_gain;
        }

        @Override
        public int defvalRecoveryStart() {
            return R.string.defval_recovery_start;
        }

        @Override
        public int defvalRecoveryStop() {
            return R.string.defval_recovery_stop;
        }

        @Override
        public int defvalRegExpires() {
            return R.string.defval_reg_expires;
        }

        @Override
        public int defvalReportHangover() {
            return R.string.defval_report_hangover;
        }

        @Override
        public int defvalRfCalcPeriod() {
            return R.string.defval_rf_calc_period;
        }

        @Override
        public int defvalRfEchoLevel() {
            return R.string.defval_rf_echo_level;
        }

        @Override
        public int defvalRfNetDelay() {
            return R.string.defval_rf_net_delay;
        }

        @Override
        public int defvalRfactorMode() {
            return R.string.defval_rfactor_mode;
        }

        @Override
        public int defvalRrBandwidth() {
            return R.string.defval_rr_bandwidth;
        }

        @Override
        public int defvalRsBandwidth() {
            return R.string.defval_rs_bandwidth;
        }

        @Override
        public int defvalSaveAlertMsg() {
            return R.string.defval_save_alert_msg;
        }

        @Override
        public int defvalSaveAuthState() {
            return R.string.defval_save_auth_state;
        }

        @Override
        public int defvalSaveCustomerState() {
            return R.string.defval_save_customer_state;
        }

        @Override
        public int defvalSaveErrCode() {
            return R.string.defval_save_err_code;
        }

        @Override
        public int defvalSaveIsUpdatedGwInfo() {
            return R.string.defval_save_is_updated_gw_info;
        }

        @Override
        public int defvalSaveRespCode() {
            return R.string.defval_save_resp_code;
        }

        @Override
        public int defvalScodeBusy() {
            return R.string.defval_scode_busy;
        }

        @Override
        public int defvalScodeInval() {
            return R.string.defval_scode_inval;
        }

        @Override
        public int defvalScodeQuit() {
            return R.string.defval_scode_quit;
        }

        @Override
        public int defvalScodeReject() {
            return R.string.defval_scode_reject;
        }

        @Override
        public int defvalScreenAfterClosingDialog() {
            return R.string.defval_screen_after_closing_dialog;
        }

        @Override
        public int defvalScreenAfterPw3() {
            return R.string.defval_screen_after_pw3;
        }

        @Override
        public int defvalSdtWaitTimer() {
            return R.string.defval_sdt_wait_timer;
        }

        @Override
        public int defvalSendGain() {
            return R.string.defval_send_gain;
        }

        @Override
        public int defvalSendInviteTimer() {
            return R.string.defval_send_invite_timer;
        }

        @Override
        public int defvalServiceMode() {
            return R.string.defval_service_mode;
        }

        @Override
        public int defvalServiceRecoveryInterval() {
            return R.string.defval_service_recovery_interval;
        }

        @Override
        public int defvalSessionExpires() {
            return R.string.defval_session_expires;
        }

        @Override
        public int defvalShowZaldavanDtmfDuration() {
            return R.string.defval_show_zaldavan_dtmf_duration;
        }

        @Override
        public int defvalShowZaldavanIpPrecedence() {
            return R.string.defval_show_zaldavan_ip_precedence;
        }

        @Override
        public int defvalShowZaldavanMicChannel() {
            return R.string.defval_show_zaldavan_mic_channel;
        }

        @Override
        public int defvalShowZaldavanNoiseReduction() {
            return R.string.defval_show_zaldavan_noise_reduction;
        }

        @Override
        public int defvalShowZaldavanSamplingRate() {
            return R.string.defval_show_zaldavan_sampling_rate;
        }

        @Override
        public int defvalShowZaldavanSpkChannel() {
            return R.string.defval_show_zaldavan_spk_channel;
        }

        @Override
        public int defvalShowInviteWaitTimer() {
            return R.string.defval_show_invite_wait_timer;
        }

        @Override
        public int defvalShowOtokuInfo() {
            return R.string.defval_show_otoku_info;
        }

        @Override
        public int defvalShowSipIpHeaderTos() {
            return R.string.defval_show_sip_ip_header_tos;
        }

        /**
         * The SILK settings come in four bands (Mb, Nb, Sb, Wb), each with its own per-network
         * fields. The field names repeat the band in lower case, so editing one band's XML does
         * not reach the others.
         */
        @Override
        public int defvalSilkMbComplexity3g() {
            return R.string.defval_silk_mb_complexity_3g;
        }

        @Override
        public int defvalSilkMbComplexityWifi() {
            return R.string.defval_silk_mb_complexity_wifi;
        }

        @Override
        public int defvalSilkMbDtx3g() {
            return R.string.defval_silk_mb_dtx_3g;
        }

        @Override
        public int defvalSilkMbDtxWifi() {
            return R.string.defval_silk_mb_dtx_wifi;
        }

        @Override
        public int defvalSilkMbInbandFec3g() {
            return R.string.defval_silk_mb_inband_fec_3g;
        }

        @Override
        public int defvalSilkMbInbandFecWifi() {
            return R.string.defval_silk_mb_inband_fec_wifi;
        }

        @Override
        public int defvalSilkMbMarbr3g() {
            return R.string.defval_silk_mb_marbr_3g;
        }

        @Override
        public int defvalSilkMbMarbrWifi() {
            return R.string.defval_silk_mb_marbr_wifi;
        }

        @Override
        public int defvalSilkMbPacketLossRate3g() {
            return R.string.defval_silk_mb_packet_loss_rate_3g;
        }

        @Override
        public int defvalSilkMbPacketLossRateWifi() {
            return R.string.defval_silk_mb_packet_loss_rate_wifi;
        }

        @Override
        public int defvalSilkMbPriority3g() {
            return R.string.defval_silk_mb_priority_3g;
        }

        @Override
        public int defvalSilkMbPriorityWifi() {
            return R.string.defval_silk_mb_priority_wifi;
        }

        @Override
        public int defvalSilkMbPtNum() {
            return R.string.defval_silk_mb_pt_num;
        }

        @Override
        public int defvalSilkMbSupport3g() {
            return R.string.defval_silk_mb_support_3g;
        }

        @Override
        public int defvalSilkMbSupportWifi() {
            return R.string.defval_silk_mb_support_wifi;
        }

        @Override
        public int defvalSilkNbComplexity3g() {
            return R.string.defval_silk_nb_complexity_3g;
        }

        @Override
        public int defvalSilkNbComplexityWifi() {
            return R.string.defval_silk_nb_complexity_wifi;
        }

        @Override
        public int defvalSilkNbDtx3g() {
            return R.string.defval_silk_nb_dtx_3g;
        }

        @Override
        public int defvalSilkNbDtxWifi() {
            return R.string.defval_silk_nb_dtx_wifi;
        }

        @Override
        public int defvalSilkNbInbandFec3g() {
            return R.string.defval_silk_nb_inband_fec_3g;
        }

        @Override
        public int defvalSilkNbInbandFecWifi() {
            return R.string.defval_silk_nb_inband_fec_wifi;
        }

        @Override
        public int defvalSilkNbMarbr3g() {
            return R.string.defval_silk_nb_marbr_3g;
        }

        @Override
        public int defvalSilkNbMarbrWifi() {
            return R.string.defval_silk_nb_marbr_wifi;
        }

        @Override
        public int defvalSilkNbPacketLossRate3g() {
            return R.string.defval_silk_nb_packet_loss_rate_3g;
        }

        @Override
        public int defvalSilkNbPacketLossRateWifi() {
            return R.string.defval_silk_nb_packet_loss_rate_wifi;
        }

        @Override
        public int defvalSilkNbPriority3g() {
            return R.string.defval_silk_nb_priority_3g;
        }

        @Override
        public int defvalSilkNbPriorityWifi() {
            return R.string.defval_silk_nb_priority_wifi;
        }

        @Override
        public int defvalSilkNbPtNum() {
            return R.string.defval_silk_nb_pt_num;
        }

        @Override
        public int defvalSilkNbSupport3g() {
            return R.string.defval_silk_nb_support_3g;
        }

        @Override
        public int defvalSilkNbSupportWifi() {
            return R.string.defval_silk_nb_support_wifi;
        }

        @Override
        public int defvalSilkSbComplexity3g() {
            return R.string.defval_silk_sb_complexity_3g;
        }

        @Override
        public int defvalSilkSbComplexityWifi() {
            return R.string.defval_silk_sb_complexity_wifi;
        }

        @Override
        public int defvalSilkSbDtx3g() {
            return R.string.defval_silk_sb_dtx_3g;
        }

        @Override
        public int defvalSilkSbDtxWifi() {
            return R.string.defval_silk_sb_dtx_wifi;
        }

        @Override
        public int defvalSilkSbInbandFec3g() {
            return R.string.defval_silk_sb_inband_fec_3g;
        }

        @Override
        public int defvalSilkSbInbandFecWifi() {
            return R.string.defval_silk_sb_inband_fec_wifi;
        }

        @Override
        public int defvalSilkSbMarbr3g() {
            return R.string.defval_silk_sb_marbr_3g;
        }

        @Override
        public int defvalSilkSbMarbrWifi() {
            return R.string.defval_silk_sb_marbr_wifi;
        }

        @Override
        public int defvalSilkSbPacketLossRate3g() {
            return R.string.defval_silk_sb_packet_loss_rate_3g;
        }

        @Override
        public int defvalSilkSbPacketLossRateWifi() {
            return R.string.defval_silk_sb_packet_loss_rate_wifi;
        }

        @Override
        public int defvalSilkSbPriority3g() {
            return R.string.defval_silk_sb_priority_3g;
        }

        @Override
        public int defvalSilkSbPriorityWifi() {
            return R.string.defval_silk_sb_priority_wifi;
        }

        @Override
        public int defvalSilkSbPtNum() {
            return R.string.defval_silk_sb_pt_num;
        }

        @Override
        public int defvalSilkSbSupport3g() {
            return R.string.defval_silk_sb_support_3g;
        }

        @Override
        public int defvalSilkSbSupportWifi() {
            return R.string.defval_silk_sb_support_wifi;
        }

        @Override
        public int defvalSilkWbComplexity3g() {
            return R.string.defval_silk_wb_complexity_3g;
        }

        @Override
        public int defvalSilkWbComplexityWifi() {
            return R.string.defval_silk_wb_complexity_wifi;
        }

        @Override
        public int defvalSilkWbDtx3g() {
            return R.string.defval_silk_wb_dtx_3g;
        }

        @Override
        public int defvalSilkWbDtxWifi() {
            return R.string.defval_silk_wb_dtx_wifi;
        }

        @Override
        public int defvalSilkWbInbandFec3g() {
            return R.string.defval_silk_wb_inband_fec_3g;
        }

        @Override
        public int defvalSilkWbInbandFecWifi() {
            return R.string.defval_silk_wb_inband_fec_wifi;
        }

        @Override
        public int defvalSilkWbMarbr3g() {
            return R.string.defval_silk_wb_marbr_3g;
        }

        @Override
        public int defvalSilkWbMarbrWifi() {
            return R.string.defval_silk_wb_marbr_wifi;
        }

        @Override
        public int defvalSilkWbPacketLossRate3g() {
            return R.string.defval_silk_wb_packet_loss_rate_3g;
        }

        @Override
        public int defvalSilkWbPacketLossRateWifi() {
            return R.string.defval_silk_wb_packet_loss_rate_wifi;
        }

        @Override
        public int defvalSilkWbPriority3g() {
            return R.string.defval_silk_wb_priority_3g;
        }

        @Override
        public int defvalSilkWbPriorityWifi() {
            return R.string.defval_silk_wb_priority_wifi;
        }

        @Override
        public int defvalSilkWbPtNum() {
            return R.string.defval_silk_wb_pt_num;
        }

        @Override
        public int defvalSilkWbSupport3g() {
            return R.string.defval_silk_wb_support_3g;
        }

        @Override
        public int defvalSilkWbSupportWifi() {
            return R.string.defval_silk_wb_support_wifi;
        }

        @Override
        public int defvalSipDomain() {
            return R.string.defval_sip_domain;
        }

        @Override
        public int defvalSkinButtonAlpha() {
            return R.string.defval_skin_button_alpha;
        }

        @Override
        public int defvalSkinChanged() {
            return R.string.defval_skin_changed;
        }

        @Override
        public int defvalSkinEnable() {
            return R.string.defval_skin_enable;
        }

        @Override
        public int defvalSkinHeight() {
            return R.string.defval_skin_height;
        }

        @Override
        public int defvalSkinImageUri() {
            return R.string.defval_skin_image_uri;
        }

        @Override
        public int defvalSkinScaling() {
            return R.string.defval_skin_scaling;
        }

        @Override
        public int defvalSkinStringColor() {
            return R.string.defval_skin_string_color;
        }

        @Override
        public int defvalSkinWidth() {
            return R.string.defval_skin_width;
        }

        @Override
        public int defvalSpecMode() {
            return R.string.defval_spec_mode;
        }

        @Override
        public int defvalSrtpSupport3g() {
            return R.string.defval_srtp_support_3g;
        }

        @Override
        public int defvalSrtpSupportWifi() {
            return R.string.defval_srtp_support_wifi;
        }

        @Override
        public int defvalStartCallActivityCount() {
            return R.string.defval_start_call_activity_count;
        }

        @Override
        public int defvalStartCallActivityTimeout() {
            return R.string.defval_start_call_activity_timeout;
        }

        @Override
        public int defvalSupportHandover() {
            return R.string.defval_support_handover;
        }

        @Override
        public int defvalTcallPort() {
            return R.string.defval_tcall_port;
        }

        @Override
        public int defvalTcallServer() {
            return R.string.defval_tcall_server;
        }

        @Override
        public int defvalTcallTelnos() {
            return R.string.defval_tcall_telnos;
        }

        @Override
        public int defvalTcallTimer1() {
            return R.string.defval_tcall_timer1;
        }

        @Override
        public int defvalTcallTimer2() {
            return R.string.defval_tcall_timer2;
        }

        @Override
        public int defvalTcallTimer3() {
            return R.string.defval_tcall_timer3;
        }

        @Override
        public int defvalTcpRecoveryX1() {
            return R.string.defval_tcp_recovery_x1;
        }

        @Override
        public int defvalTcpRecoveryX2_1() {
            return R.string.defval_tcp_recovery_x2_1;
        }

        @Override
        public int defvalTcpRecoveryX2_2() {
            return R.string.defval_tcp_recovery_x2_2;
        }

        @Override
        public int defvalTelEventPtNum() {
            return R.string.defval_tel_event_pt_num;
        }

        @Override
        public int defvalTelno() {
            return R.string.defval_telno;
        }

        @Override
        public int defvalTimerTag() {
            return R.string.defval_timer_tag;
        }

        @Override
        public int defvalTimerY() {
            return R.string.defval_timer_y;
        }

        @Override
        public int defvalTlsSrtp() {
            return R.string.defval_tls_srtp;
        }

        @Override
        public int defvalUseAgc() {
            return R.string.defval_use_agc;
        }

        @Override
        public int defvalUseBluetooth() {
            return R.string.defval_use_bluetooth;
        }

        @Override
        public int defvalUseDefaultRtcpBw() {
            return R.string.defval_use_default_rtcp_bw;
        }

        @Override
        public int defvalUseIncomingMonitor() {
            return R.string.defval_use_incoming_monitor;
        }

        /**
         * The resource is spelled defval_use_introcude_code. That spelling differs from
         * defvalIntroduceCode's field, defval_introduce_code, so the two are separate strings.
         */
        @Override
        public int defvalUseIntroduceCode() {
            return R.string.defval_use_introcude_code;
        }

        @Override
        public int defvalUseLocalCallLog() {
            return R.string.defval_use_local_call_log;
        }

        @Override
        public int defvalUseMonitor() {
            return R.string.defval_use_monitor;
        }

        @Override
        public int defvalUseOss() {
            return R.string.defval_use_oss;
        }

        @Override
        public int defvalUsePushAppInfo() {
            return R.string.defval_use_push_app_info;
        }

        @Override
        public int defvalUseRtcp() {
            return R.string.defval_use_rtcp;
        }

        @Override
        public int defvalUseStun() {
            return R.string.defval_use_stun;
        }

        @Override
        public int defvalVersionCheckInterval() {
            return R.string.defval_version_check_interval;
        }

        @Override
        public int defvalVersionCheckTimeout() {
            return R.string.defval_version_check_timeout;
        }

        @Override
        public int defvalVersionCheckUrl() {
            return R.string.defval_version_check_url;
        }

        @Override
        public int defvalVersionEnabled() {
            return R.string.defval_version_enabled;
        }

        @Override
        public int defvalVersionUpCode() {
            return R.string.defval_version_up_code;
        }

        @Override
        public int defvalVersionXmlCode() {
            return R.string.defval_version_xml_code;
        }

        @Override
        public int defvalVideoPort() {
            return R.string.defval_video_port;
        }

        @Override
        public int defvalWebProfit() {
            return R.string.defval_web_profit;
        }

        @Override
        public int descriptionSelectColor() {
            return R.string.description_select_color;
        }

        @Override
        public int esndSessStartError() {
            return R.string.esnd_sess_start_error;
        }

        @Override
        public int explainCallPermissionDialogMessage() {
            // The resource name ends in messsage, with three s. Use that spelling to find it in
            // the string XML.
            return R.string.explain_call_permission_dialog_messsage;
        }

        @Override
        public int explainCallPermissionDialogTitle() {
            return R.string.explain_call_permission_dialog_title;
        }

        /**
         * The gcmAppErr and pushCallAppErr slots each return the field carrying the same number.
         * No two of these slots share a string.
         */
        @Override
        public int gcmAppErr9111() {
            return R.string.gcm_app_err_9111;
        }

        @Override
        public int gcmAppErr9126() {
            return R.string.gcm_app_err_9126;
        }

        @Override
        public int gcmAppErr9127() {
            return R.string.gcm_app_err_9127;
        }

        @Override
        public int gcmAppErr9128() {
            return R.string.gcm_app_err_9128;
        }

        @Override
        public int gcmAppErr9130() {
            return R.string.gcm_app_err_9130;
        }

        @Override
        public int gcmAppErr9131() {
            return R.string.gcm_app_err_9131;
        }

        @Override
        public int gcmAppErr9132() {
            return R.string.gcm_app_err_9132;
        }

        @Override
        public int gcmAppErr9133() {
            return R.string.gcm_app_err_9133;
        }

        @Override
        public int monitorDebugLabel() {
            return R.string.monitor_debug_label;
        }

        @Override
        public int monitorDialogMessage() {
            return R.string.monitor_dialog_message;
        }

        @Override
        public int monitorDialogNegative() {
            return R.string.monitor_dialog_negative;
        }

        @Override
        public int monitorDialogPositive() {
            return R.string.monitor_dialog_positive;
        }

        @Override
        public int monitorDialogTitle() {
            return R.string.monitor_dialog_title;
        }

        @Override
        public int monitorKeyAlarm() {
            return R.string.monitor_key_alarm;
        }

        @Override
        public int monitorKeyCheck() {
            return R.string.monitor_key_check;
        }

        @Override
        public int monitorKeyCheckAutoDuration() {
            return R.string.monitor_key_check_auto_duration;
        }

        @Override
        public int monitorKeyCheckInterval() {
            return R.string.monitor_key_check_interval;
        }

        @Override
        public int monitorKeyCheckManualDuration() {
            return R.string.monitor_key_check_manual_duration;
        }

        @Override
        public int monitorKeyDeleteTimer() {
            return R.string.monitor_key_delete_timer;
        }

        @Override
        public int monitorKeyIncomingCheck() {
            return R.string.monitor_key_incoming_check;
        }

        @Override
        public int monitorStateBad() {
            return R.string.monitor_state_bad;
        }

        @Override
        public int monitorStateBadCall() {
            return R.string.monitor_state_bad_call;
        }

        @Override
        public int monitorStateDisconnect() {
            return R.string.monitor_state_disconnect;
        }

        @Override
        public int monitorStateExpired() {
            return R.string.monitor_state_expired;
        }

        @Override
        public int monitorStateGood() {
            return R.string.monitor_state_good;
        }

        @Override
        public int monitorStateUnknown() {
            return R.string.monitor_state_unknown;
        }

        @Override
        public int notifyTextAccountSettings() {
            return R.string.notify_text_account_settings;
        }

        @Override
        public int notifyTextBad() {
            return R.string.notify_text_bad;
        }

        @Override
        public int notifyTextDisconnect() {
            return R.string.notify_text_disconnect;
        }

        @Override
        public int notifyTextDnsError() {
            return R.string.notify_text_dns_error;
        }

        @Override
        public int notifyTextGood() {
            return R.string.notify_text_good;
        }

        @Override
        public int notifyTextNetworkError() {
            return R.string.notify_text_network_error;
        }

        @Override
        public int notifyTextNonmember() {
            return R.string.notify_text_nonmember;
        }

        @Override
        public int notifyTextRegError401() {
            return R.string.notify_text_reg_error_401;
        }

        @Override
        public int notifyTextRegErrorOther() {
            return R.string.notify_text_reg_error_other;
        }

        @Override
        public int notifyTextRegErrorXxx() {
            return R.string.notify_text_reg_error_xxx;
        }

        @Override
        public int notifyTextRegTimeoutError() {
            return R.string.notify_text_reg_timeout_error;
        }

        @Override
        public int notifyTextRegUndefError() {
            return R.string.notify_text_reg_undef_error;
        }

        @Override
        public int notifyTextTlsError() {
            return R.string.notify_text_tls_error;
        }

        @Override
        public int notifyTextUnknown() {
            return R.string.notify_text_unknown;
        }

        @Override
        public int notifyTickBad() {
            return R.string.notify_tick_bad;
        }

        @Override
        public int notifyTickDisconnect() {
            return R.string.notify_tick_disconnect;
        }

        @Override
        public int notifyTickDnsError() {
            return R.string.notify_tick_dns_error;
        }

        @Override
        public int notifyTickGood() {
            return R.string.notify_tick_good;
        }

        @Override
        public int notifyTickNetworkError() {
            return R.string.notify_tick_network_error;
        }

        @Override
        public int notifyTickNonmember() {
            return R.string.notify_tick_nonmember;
        }

        @Override
        public int notifyTickRegAuthError() {
            return R.string.notify_tick_reg_auth_error;
        }

        @Override
        public int notifyTickRegError401() {
            return R.string.notify_tick_reg_error_401;
        }

        @Override
        public int notifyTickRegErrorOther() {
            return R.string.notify_tick_reg_error_other;
        }

        @Override
        public int notifyTickRegErrorXxx() {
            return R.string.notify_tick_reg_error_xxx;
        }

        @Override
        public int notifyTickRegExpired() {
            return R.string.notify_tick_reg_expired;
        }

        @Override
        public int notifyTickRegTimeoutError() {
            return R.string.notify_tick_reg_timeout_error;
        }

        @Override
        public int notifyTickRegUndefError() {
            return R.string.notify_tick_reg_undef_error;
        }

        @Override
        public int notifyTickSipoutboundError() {
            return R.string.notify_tick_sipoutbound_error;
        }

        @Override
        public int notifyTickStopped() {
            return R.string.notify_tick_stopped;
        }

        @Override
        public int notifyTickTlsError() {
            return R.string.notify_tick_tls_error;
        }

        @Override
        public int notifyTickUnknown() {
            return R.string.notify_tick_unknown;
        }

        @Override
        public int ossAppErrOpeCancel() {
            return R.string.oss_app_err_ope_cancel;
        }

        @Override
        public int ossSending() {
            return R.string.oss_sending;
        }

        @Override
        public int permissionAlertMessageCallPhone() {
            return R.string.permission_alert_message_call_phone;
        }

        @Override
        public int permissionAlertMessageMic() {
            return R.string.permission_alert_message_mic;
        }

        @Override
        public int permissionAlertMessageStorage() {
            return R.string.permission_alert_message_storage;
        }

        @Override
        public int permissionSetting() {
            return R.string.permission_setting;
        }

        @Override
        public int pushCallAppErr8900() {
            return R.string.push_call_app_err_8900;
        }

        @Override
        public int pushCallAppErr8910() {
            return R.string.push_call_app_err_8910;
        }

        @Override
        public int pushCallAppErr8925() {
            return R.string.push_call_app_err_8925;
        }

        @Override
        public int pushCallAppErr8930_400() {
            return R.string.push_call_app_err_8930_400;
        }

        /**
         * The field ends in 50X with a capital X. R field names are case-sensitive, so a
         * lower-case x would not compile.
         */
        @Override
        public int pushCallAppErr8931_50x() {
            return R.string.push_call_app_err_8931_50X;
        }

        @Override
        public int pushCallAppErr8932Other() {
            return R.string.push_call_app_err_8932_other;
        }

        @Override
        public int pushCallAppErr8950() {
            return R.string.push_call_app_err_8950;
        }

        @Override
        public int pushCallAppErr8960() {
            return R.string.push_call_app_err_8960;
        }

        @Override
        public int pushCallAppErr8961() {
            return R.string.push_call_app_err_8961;
        }

        @Override
        public int pushCallAppErr8962() {
            return R.string.push_call_app_err_8962;
        }

        @Override
        public int pushCallAppErr8963() {
            return R.string.push_call_app_err_8963;
        }

        @Override
        public int pushCallAppErr8964() {
            return R.string.push_call_app_err_8964;
        }

        @Override
        public int pushCallAppErr8965() {
            return R.string.push_call_app_err_8965;
        }

        @Override
        public int pushCallAppErr8966() {
            return R.string.push_call_app_err_8966;
        }

        @Override
        public int pushCallAppErr8970() {
            return R.string.push_call_app_err_8970;
        }

        @Override
        public int pushCallAppErr8971() {
            return R.string.push_call_app_err_8971;
        }

        @Override
        public int pushCallAppErr8998() {
            return R.string.push_call_app_err_8998;
        }

        @Override
        public int pushCallAppErr8924() {
            return R.string.push_call_app_err_8924;
        }

        @Override
        public int pushCallAppErr8915() {
            return R.string.push_call_app_err_8915;
        }

        @Override
        public int pushCallAppErr8913() {
            return R.string.push_call_app_err_8913;
        }

        @Override
        public int pushCallAppErr8914() {
            return R.string.push_call_app_err_8914;
        }

        @Override
        public int pushCallAppErr8911() {
            return R.string.push_call_app_err_8911;
        }

        @Override
        public int pushCallDialogPermission() {
            return R.string.push_call_dialog_permission;
        }

        @Override
        public int pushCallDialogSetting() {
            return R.string.push_call_dialog_setting;
        }

        @Override
        public int com0611NoSelect() {
            return R.string.com0611_no_select;
        }

        @Override
        public int sp01CurrentTab() {
            return R.string.sp01_current_tab;
        }

        @Override
        public int sp01ExitMsg() {
            return R.string.sp01_exit_msg;
        }

        @Override
        public int sp01ExitTitle() {
            return R.string.sp01_exit_title;
        }

        @Override
        public int sp01MenuExit() {
            return R.string.sp01_menu_exit;
        }

        @Override
        public int sp01MenuSetting() {
            return R.string.sp01_menu_setting;
        }

        @Override
        public int sp01TabSp11() {
            return R.string.sp01_tab_sp11;
        }

        @Override
        public int sp01TabSp21() {
            return R.string.sp01_tab_sp21;
        }

        @Override
        public int sp01TabSp31() {
            return R.string.sp01_tab_sp31;
        }

        @Override
        public int sp01TabSp41() {
            return R.string.sp01_tab_sp41;
        }

        @Override
        public int sp11Callto() {
            return R.string.sp11_callto;
        }

        @Override
        public int sp11MenuAdd() {
            return R.string.sp11_menu_add;
        }

        @Override
        public int sp11MenuAddFavorites() {
            return R.string.sp11_menu_add_favorites;
        }

        @Override
        public int sp11MenuCall() {
            return R.string.sp11_menu_call;
        }

        @Override
        public int sp11MenuDelete() {
            return R.string.sp11_menu_delete;
        }

        @Override
        public int sp11MenuDetail() {
            return R.string.sp11_menu_detail;
        }

        @Override
        public int sp11MenuEdit() {
            return R.string.sp11_menu_edit;
        }

        @Override
        public int sp11MenuRemoveFavorites() {
            return R.string.sp11_menu_remove_favorites;
        }

        @Override
        public int sp11Nodata() {
            return R.string.sp11_nodata;
        }

        @Override
        public int sp11SetCallTitle() {
            return R.string.sp11_set_call_title;
        }

        @Override
        public int sp11TitleNumber() {
            return R.string.sp11_title_number;
        }

        @Override
        public int sp11TitleOther() {
            return R.string.sp11_title_other;
        }

        @Override
        public int sp11UnknownName() {
            return R.string.sp11_unknown_name;
        }

        @Override
        public int sp12DeleteMsg() {
            return R.string.sp12_delete_msg;
        }

        @Override
        public int sp12DeleteTitle() {
            return R.string.sp12_delete_title;
        }

        @Override
        public int sp12MenuEdit() {
            return R.string.sp12_menu_edit;
        }

        @Override
        public int sp12Nodata() {
            return R.string.sp12_nodata;
        }

        @Override
        public int sp21Call() {
            return R.string.sp21_call;
        }

        @Override
        public int sp21DialAsteriskSubtext() {
            return R.string.sp21_dial_asterisk_subtext;
        }

        @Override
        public int sp21DialogClipboadCopy() {
            return R.string.sp21_dialog_clipboad_copy;
        }

        @Override
        public int sp21DialogClipboadPaste() {
            return R.string.sp21_dialog_clipboad_paste;
        }

        @Override
        public int sp21Freecall() {
            return R.string.sp21_freecall;
        }

        @Override
        public int sp21NamefieldFormatMulti() {
            return R.string.sp21_namefield_format_multi;
        }

        @Override
        public int sp31LogtitleToday() {
            return R.string.sp31_logtitle_today;
        }

        @Override
        public int sp31LogtitleYesterday() {
            return R.string.sp31_logtitle_yesterday;
        }

        @Override
        public int sp31MenuAddContact() {
            return R.string.sp31_menu_add_contact;
        }

        @Override
        public int sp31MenuCall() {
            return R.string.sp31_menu_call;
        }

        @Override
        public int sp31MenuClear() {
            return R.string.sp31_menu_clear;
        }

        @Override
        public int sp31MenuEdit() {
            return R.string.sp31_menu_edit;
        }

        @Override
        public int sp31Nodata() {
            return R.string.sp31_nodata;
        }

        @Override
        public int sp31UnknownLabel() {
            return R.string.sp31_unknown_label;
        }

        @Override
        public int sp32DatetimeFormat() {
            return R.string.sp32_datetime_format;
        }

        @Override
        public int sp32DoCall() {
            return R.string.sp32_do_call;
        }

        @Override
        public int sp32DoCallback() {
            return R.string.sp32_do_callback;
        }

        @Override
        public int sp32DoRedial() {
            return R.string.sp32_do_redial;
        }

        @Override
        public int sp32LabelCall() {
            return R.string.sp32_label_call;
        }

        @Override
        public int sp32LabelDial() {
            return R.string.sp32_label_dial;
        }

        @Override
        public int sp32PushCallDuration() {
            return R.string.sp32_push_call_duration;
        }

        @Override
        public int sp32UnknownCallback() {
            return R.string.sp32_unknown_callback;
        }

        @Override
        public int sp32UnknownRedial() {
            return R.string.sp32_unknown_redial;
        }

        @Override
        public int sp32UnknownRegister() {
            return R.string.sp32_unknown_register;
        }

        @Override
        public int sp50ContractBtnCancel() {
            return R.string.sp50_contract_btn_cancel;
        }

        /**
         * The fourth slot returning R.string.common_ok. Unlike sp50ContractBtnCancel above it,
         * this slot has no sp50-specific string of its own.
         */
        @Override
        public int sp50ContractBtnOk() {
            return R.string.common_ok;
        }

        @Override
        public int sp50ContractMsg() {
            return R.string.sp50_contract_msg;
        }

        @Override
        public int sp50CustomNotifyIncoming() {
            return R.string.sp50_custom_notify_incoming;
        }

        @Override
        public int sp50DetourBtnCall() {
            return R.string.sp50_detour_btn_call;
        }

        @Override
        public int sp50DetourBtnCancel() {
            return R.string.sp50_detour_btn_cancel;
        }

        @Override
        public int sp50DetourMsg() {
            return R.string.sp50_detour_msg;
        }

        @Override
        public int sp50DetourMsg484() {
            return R.string.sp50_detour_msg_484;
        }

        @Override
        public int sp50DlgAuNote() {
            return R.string.sp50_dlg_au_note;
        }

        @Override
        public int sp50DlgFormatcharge() {
            return R.string.sp50_dlg_formatcharge;
        }

        @Override
        public int sp50DlgFormatdeals() {
            return R.string.sp50_dlg_formatdeals;
        }

        @Override
        public int sp50DlgFormatmonth() {
            return R.string.sp50_dlg_formatmonth;
        }

        @Override
        public int sp50DlgFormatplan() {
            return R.string.sp50_dlg_formatplan;
        }

        @Override
        public int sp50InvalidCall() {
            return R.string.sp50_invalid_call;
        }

        @Override
        public int sp50MenuContact() {
            return R.string.sp50_menu_contact;
        }

        @Override
        public int sp50NotifyHold() {
            return R.string.sp50_notify_hold;
        }

        @Override
        public int sp50NotifyIncoming() {
            return R.string.sp50_notify_incoming;
        }

        @Override
        public int sp50NotifyMissed() {
            return R.string.sp50_notify_missed;
        }

        @Override
        public int sp50NotifyMute() {
            return R.string.sp50_notify_mute;
        }

        @Override
        public int sp50NotifyOnline() {
            return R.string.sp50_notify_online;
        }

        @Override
        public int sp50NotifySpeaker() {
            return R.string.sp50_notify_speaker;
        }

        @Override
        public int sp50NotifyTitle() {
            return R.string.sp50_notify_title;
        }

        /**
         * The only string slot that returns -1. A caller must check for it before calling
         * getString, since the class marks -1 as having no resource.
         */
        @Override
        public int sp50Unused() {
            return -1;
        }

        @Override
        public int sp51Stat() {
            return R.string.sp51_stat;
        }

        @Override
        public int sp52Stat() {
            return R.string.sp52_stat;
        }

        @Override
        public int sp53Stat() {
            return R.string.sp53_stat;
        }

        @Override
        public int sp54CauseBusy() {
            return R.string.sp54_cause_busy;
        }

        @Override
        public int sp54CauseCancel() {
            return R.string.sp54_cause_cancel;
        }

        @Override
        public int sp54CauseFail() {
            return R.string.sp54_cause_fail;
        }

        @Override
        public int sp54CauseMiss() {
            return R.string.sp54_cause_miss;
        }

        @Override
        public int sp54CauseNetwork() {
            return R.string.sp54_cause_network;
        }

        @Override
        public int sp54CauseNotreg() {
            return R.string.sp54_cause_notreg;
        }

        @Override
        public int sp54CauseReject() {
            return R.string.sp54_cause_reject;
        }

        @Override
        public int sp54Stat() {
            return R.string.sp54_stat;
        }

        @Override
        public int sp61About() {
            return R.string.sp61_about;
        }

        @Override
        public int sp61AdminCall() {
            return R.string.sp61_admin_call;
        }

        @Override
        public int sp61AdminStack() {
            return R.string.sp61_admin_stack;
        }

        @Override
        public int sp61Call() {
            return R.string.sp61_call;
        }

        @Override
        public int sp61Sound() {
            return R.string.sp61_sound;
        }

        @Override
        public int sp62PrivacyId() {
            return R.string.sp62_privacy_id;
        }

        @Override
        public int sp62PrivacyNone() {
            return R.string.sp62_privacy_none;
        }

        @Override
        public int sp62PrivacyUndef() {
            return R.string.sp62_privacy_undef;
        }

        @Override
        public int toastLogStart() {
            return R.string.toast_log_start;
        }

        @Override
        public int toastLogStop() {
            return R.string.toast_log_stop;
        }

        @Override
        public int toastNoLogFiles() {
            return R.string.toast_no_log_files;
        }

        @Override
        public int toastStartLogFiles() {
            return R.string.toast_start_log_files;
        }

        @Override
        public int utilDispAnonymous() {
            return R.string.util_disp_anonymous;
        }

        @Override
        public int utilDispCoinline() {
            return R.string.util_disp_coinline;
        }

        @Override
        public int utilDispInteraction() {
            return R.string.util_disp_interaction;
        }

        @Override
        public int utilDispUnavailable() {
            return R.string.util_disp_unavailable;
        }

        @Override
        public int utilDurationLong() {
            return R.string.util_duration_long;
        }

        @Override
        public int utilDurationShort() {
            return R.string.util_duration_short;
        }

        @Override
        public int utilOtokuDurationLong() {
            return R.string.util_otoku_duration_long;
        }

        @Override
        public int utilOtokuDurationShort() {
            return R.string.util_otoku_duration_short;
        }

        @Override
        public int webProfitTitle() {
            return R.string.web_profit_title;
        }
    }

    /**
     * Supplies the table of array ids, despite the getter's name. It returns a new ArrayIds per
     * call.
     */
    @Override
    public ArrayIds getAudioStats() {
        return new ArrayIds();
    }

    /**
     * Returns R.array ids. The element type is fixed in the XML, so the reader must pick the
     * matching Resources getter, such as getStringArray, getIntArray or obtainTypedArray.
     */
    public class ArrayIds extends CellularState.AudioStats {
        @Override
        public int com9915ResetList() {
            return R.array.com9915_reset_list;
        }

        @Override
        public int sipIpHeaderTosValues() {
            return R.array.sip_ip_header_tos_values;
        }

        @Override
        public int sp01CreateTabVals() {
            return R.array.sp01_create_tab_vals;
        }
    }

    /**
     * Supplies the table of raw-resource ids, despite the getter's name. It returns a new RawIds
     * per call.
     */
    @Override
    public RawIds getVideoStats() {
        return new RawIds();
    }

    /**
     * Returns R.raw ids, which are handles to files kept as bytes. Such ids are what
     * Resources.openRawResource or MediaPlayer.create take. The four named slots each return their
     * own file.
     */
    public class RawIds extends CellularState.VideoStats {
        @Override
        public int bt() {
            return R.raw.bt;
        }

        @Override
        public int hold() {
            return R.raw.hold;
        }

        @Override
        public int rbt() {
            return R.raw.rbt;
        }

        @Override
        public int sdt5s() {
            return R.raw.sdt5s;
        }

        /**
         * The one raw slot with no file behind it. Callers must test for -1 before opening a
         * stream with it.
         */
        @Override
        public int unusedTone() {
            return -1;
        }
    }

    /**
     * Supplies the table of XML-resource ids, despite the getter's name. It returns a new XmlIds
     * per call.
     */
    @Override
    public XmlIds getNetworkStats() {
        return new XmlIds();
    }

    /**
     * Returns R.xml ids. Resources.getXml gives a parser over each file, and preference screens
     * take ids of this kind. Each slot maps to a distinct file.
     */
    public class XmlIds extends CellularState.NetworkStats {
        @Override
        public int prefCom9902() {
            return R.xml.pref_com9902;
        }

        @Override
        public int prefCom9903() {
            return R.xml.pref_com9903;
        }

        @Override
        public int prefCom9904() {
            return R.xml.pref_com9904;
        }

        @Override
        public int prefCom9905() {
            return R.xml.pref_com9905;
        }

        @Override
        public int prefCom9906() {
            return R.xml.pref_com9906;
        }

        @Override
        public int prefCom9909() {
            return R.xml.pref_com9909;
        }

        @Override
        public int prefCom9912() {
            return R.xml.pref_com9912;
        }

        @Override
        public int prefCom9913() {
            return R.xml.pref_com9913;
        }

        @Override
        public int prefCom9914() {
            return R.xml.pref_com9914;
        }

        @Override
        public int prefCom9916() {
            return R.xml.pref_com9916;
        }

        @Override
        public int prefCom9917() {
            return R.xml.pref_com9917;
        }

        @Override
        public int prefCom9921() {
            return R.xml.pref_com9921;
        }

        @Override
        public int prefCom9922() {
            return R.xml.pref_com9922;
        }

        @Override
        public int prefCom9923() {
            return R.xml.pref_com9923;
        }

        @Override
        public int prefCom9926() {
            return R.xml.pref_com9926;
        }

        /**
         * prefNetworkMonitor and prefNetworkMonitorDebug are separate files, so editing one leaves
         * the other as it is.
         */
        @Override
        public int prefNetworkMonitor() {
            return R.xml.pref_network_monitor;
        }

        @Override
        public int prefNetworkMonitorDebug() {
            return R.xml.pref_network_monitor_debug;
        }

        @Override
        public int prefCom0611() {
            return R.xml.pref_com0611;
        }

        @Override
        public int prefSp62() {
            return R.xml.pref_sp62;
        }

        @Override
        public int prefCodecMobile() {
            return R.xml.pref_codec_mobile;
        }

        @Override
        public int prefCodecWifi() {
            return R.xml.pref_codec_wifi;
        }

        @Override
        public int prefControlPlane() {
            return R.xml.pref_control_plane;
        }

        @Override
        public int prefZaldavan() {
            return R.xml.pref_zaldavan;
        }

        @Override
        public int prefUserPlane() {
            return R.xml.pref_user_plane;
        }
    }

    /**
     * Supplies the table of dimension ids, despite the getter's name. It returns a new DimenIds
     * per call.
     */
    @Override
    public DimenIds getDeviceInfo() {
        return new DimenIds();
    }

    /**
     * Holds a single dimension slot, returning an R.dimen id.
     */
    public class DimenIds extends CellularState.DeviceInfo {
        /**
         * This is an id, not a size. Resources.getDimension turns it into pixels scaled by
         * density. For example, 16sp at a scale of 2.0 gives 32.0, and passing 32.0 to
         * TextView.setTextSize(float) would be read as 32sp, so the pixel unit must be given
         * explicitly there.
         */
        @Override
        public int commonListEmptyTextSize() {
            return R.dimen.common_list_empty_text_size;
        }
    }

    /**
     * Supplies the table of menu ids, despite the getter's name. It returns a new MenuIds per
     * call.
     */
    @Override
    public MenuIds getSessionInfo() {
        return new MenuIds();
    }

    /**
     * Holds one menu slot. Its id is the kind MenuInflater.inflate takes together with the Menu to
     * fill.
     */
    public class MenuIds extends CellularState.SessionInfo {
        @Override
        public int menuCom9902() {
            return R.menu.menu_com9902;
        }
    }

    /**
     * Returns a new AnimationIds. That class adds nothing, so every answer comes from the base
     * class.
     */
    @Override
    public AnimationIds getEmptyConfig() {
        return new AnimationIds();
    }

    /**
     * Overrides no method, so each call falls through to CellularState.EmptyConfig. Mapping an
     * animation resource for this app means adding an override here.
     */
    public class AnimationIds extends CellularState.EmptyConfig {
    }

    /**
     * Supplies the table of colour ids, despite the getter's name. It returns a new ColorIds per
     * call.
     */
    @Override
    public ColorIds getCallTimers() {
        return new ColorIds();
    }

    /**
     * Returns R.color ids for named colours, one field per method with matching names.
     */
    public class ColorIds extends CellularState.CallTimers {
        /**
         * Returns a resource id, not an ARGB value. Both are ints, so passing it straight to a
         * method that expects a colour paints whatever the id's bits encode. Resolve it first with
         * ContextCompat.getColor or Resources.getColor.
         */
        @Override
        public int aliceblue() {
            return R.color.aliceblue;
        }

        @Override
        public int antiquewhite() {
            return R.color.antiquewhite;
        }

        @Override
        public int aqua() {
            return R.color.aqua;
        }

        @Override
        public int aquamarine() {
            return R.color.aquamarine;
        }

        @Override
        public int azure() {
            return R.color.azure;
        }

        @Override
        public int beige() {
            return R.color.beige;
        }

        @Override
        public int bisque() {
            return R.color.bisque;
        }

        @Override
        public int black() {
            return R.color.black;
        }

        @Override
        public int blanchedalmond() {
            return R.color.blanchedalmond;
        }

        @Override
        public int blue() {
            return R.color.blue;
        }

        @Override
        public int blueviolet() {
            return R.color.blueviolet;
        }

        @Override
        public int brown() {
            return R.color.brown;
        }

        @Override
        public int burlywood() {
            return R.color.burlywood;
        }

        @Override
        public int cadetblue() {
            return R.color.cadetblue;
        }

        @Override
        public int chartreuse() {
            return R.color.chartreuse;
        }

        @Override
        public int chocolate() {
            return R.color.chocolate;
        }

        @Override
        public int coral() {
            return R.color.coral;
        }

        @Override
        public int cornflowerblue() {
            return R.color.cornflowerblue;
        }

        @Override
        public int cornsilk() {
            return R.color.cornsilk;
        }

        @Override
        public int crimson() {
            return R.color.crimson;
        }

        @Override
        public int cyan() {
            return R.color.cyan;
        }

        @Override
        public int darkblue() {
            return R.color.darkblue;
        }

        @Override
        public int darkcyan() {
            return R.color.darkcyan;
        }

        @Override
        public int darkgoldenrod() {
            return R.color.darkgoldenrod;
        }

        @Override
        public int darkgray() {
            return R.color.darkgray;
        }

        @Override
        public int darkgreen() {
            return R.color.darkgreen;
        }

        @Override
        public int darkkhaki() {
            return R.color.darkkhaki;
        }

        @Override
        public int darkmagenta() {
            return R.color.darkmagenta;
        }

        @Override
        public int darkolivegreen() {
            return R.color.darkolivegreen;
        }

        @Override
        public int darkorange() {
            return R.color.darkorange;
        }

        @Override
        public int darkorchid() {
            return R.color.darkorchid;
        }

        @Override
        public int darkred() {
            return R.color.darkred;
        }

        @Override
        public int darksalmon() {
            return R.color.darksalmon;
        }

        @Override
        public int darkseagreen() {
            return R.color.darkseagreen;
        }

        @Override
        public int darkslateblue() {
            return R.color.darkslateblue;
        }

        @Override
        public int darkslategray() {
            return R.color.darkslategray;
        }

        @Override
        public int darkturquoise() {
            return R.color.darkturquoise;
        }

        @Override
        public int darkviolet() {
            return R.color.darkviolet;
        }

        @Override
        public int deeppink() {
            return R.color.deeppink;
        }

        @Override
        public int deepskyblue() {
            return R.color.deepskyblue;
        }

        @Override
        public int dimgray() {
            return R.color.dimgray;
        }

        @Override
        public int dodgerblue() {
            return R.color.dodgerblue;
        }

        @Override
        public int firebrick() {
            return R.color.firebrick;
        }

        @Override
        public int floralwhite() {
            return R.color.floralwhite;
        }

        @Override
        public int forestgreen() {
            return R.color.forestgreen;
        }

        @Override
        public int fuchsia() {
            return R.color.fuchsia;
        }

        @Override
        public int gainsboro() {
            return R.color.gainsboro;
        }

        @Override
        public int ghostwhite() {
            return R.color.ghostwhite;
        }

        @Override
        public int gold() {
            return R.color.gold;
        }

        @Override
        public int goldenrod() {
            return R.color.goldenrod;
        }

        @Override
        public int gray() {
            return R.color.gray;
        }

        @Override
        public int green() {
            return R.color.green;
        }

        @Override
        public int greenyellow() {
            return R.color.greenyellow;
        }

        @Override
        public int honeydew() {
            return R.color.honeydew;
        }

        @Override
        public int hotpink() {
            return R.color.hotpink;
        }

        @Override
        public int indianred() {
            return R.color.indianred;
        }

        @Override
        public int indigo() {
            return R.color.indigo;
        }

        @Override
        public int ivory() {
            return R.color.ivory;
        }

        @Override
        public int khaki() {
            return R.color.khaki;
        }

        @Override
        public int lavender() {
            return R.color.lavender;
        }

        @Override
        public int lavenderblush() {
            return R.color.lavenderblush;
        }

        @Override
        public int lawngreen() {
            return R.color.lawngreen;
        }

        @Override
        public int lemonchiffon() {
            return R.color.lemonchiffon;
        }

        @Override
        public int lightblue() {
            return R.color.lightblue;
        }

        @Override
        public int lightcoral() {
            return R.color.lightcoral;
        }

        @Override
        public int lightcyan() {
            return R.color.lightcyan;
        }

        @Override
        public int lightgoldenrodyellow() {
            return R.color.lightgoldenrodyellow;
        }

        @Override
        public int lightgreen() {
            return R.color.lightgreen;
        }

        /**
         * The field is spelled lightgrey, while darkgray, dimgray and similar fields use gray. The
         * R name must match the XML exactly.
         */
        @Override
        public int lightgrey() {
            return R.color.lightgrey;
        }

        @Override
        public int lightpink() {
            return R.color.lightpink;
        }

        @Override
        public int lightsalmon() {
            return R.color.lightsalmon;
        }

        @Override
        public int lightseagreen() {
            return R.color.lightseagreen;
        }

        @Override
        public int lightskyblue() {
            return R.color.lightskyblue;
        }

        @Override
        public int lightslategray() {
            return R.color.lightslategray;
        }

        @Override
        public int lightsteelblue() {
            return R.color.lightsteelblue;
        }

        @Override
        public int lightyellow() {
            return R.color.lightyellow;
        }

        @Override
        public int lime() {
            return R.color.lime;
        }

        @Override
        public int limegreen() {
            return R.color.limegreen;
        }

        @Override
        public int linen() {
            return R.color.linen;
        }

        @Override
        public int magenta() {
            return R.color.magenta;
        }

        @Override
        public int maroon() {
            return R.color.maroon;
        }

        @Override
        public int mediumaquamarine() {
            return R.color.mediumaquamarine;
        }

        @Override
        public int mediumblue() {
            return R.color.mediumblue;
        }

        @Override
        public int mediumorchid() {
            return R.color.mediumorchid;
        }

        @Override
        public int mediumpurple() {
            return R.color.mediumpurple;
        }

        @Override
        public int mediumseagreen() {
            return R.color.mediumseagreen;
        }

        @Override
        public int mediumslateblue() {
            return R.color.mediumslateblue;
        }

        @Override
        public int mediumspringgreen() {
            return R.color.mediumspringgreen;
        }

        @Override
        public int mediumturquoise() {
            return R.color.mediumturquoise;
        }

        @Override
        public int mediumvioletred() {
            return R.color.mediumvioletred;
        }

        @Override
        public int midnightblue() {
            return R.color.midnightblue;
        }

        @Override
        public int mintcream() {
            return R.color.mintcream;
        }

        @Override
        public int mistyrose() {
            return R.color.mistyrose;
        }

        @Override
        public int moccasin() {
            return R.color.moccasin;
        }

        @Override
        public int navajowhite() {
            return R.color.navajowhite;
        }

        @Override
        public int navy() {
            return R.color.navy;
        }

        @Override
        public int oldlace() {
            return R.color.oldlace;
        }

        @Override
        public int olive() {
            return R.color.olive;
        }

        @Override
        public int olivedrab() {
            return R.color.olivedrab;
        }

        @Override
        public int orange() {
            return R.color.orange;
        }

        @Override
        public int orangered() {
            return R.color.orangered;
        }

        @Override
        public int orchid() {
            return R.color.orchid;
        }

        @Override
        public int palegoldenrod() {
            return R.color.palegoldenrod;
        }

        @Override
        public int palegreen() {
            return R.color.palegreen;
        }

        @Override
        public int paleturquoise() {
            return R.color.paleturquoise;
        }

        @Override
        public int palevioletred() {
            return R.color.palevioletred;
        }

        @Override
        public int papayawhip() {
            return R.color.papayawhip;
        }

        @Override
        public int peachpuff() {
            return R.color.peachpuff;
        }

        @Override
        public int peru() {
            return R.color.peru;
        }

        @Override
        public int pink() {
            return R.color.pink;
        }

        @Override
        public int plum() {
            return R.color.plum;
        }

        @Override
        public int powderblue() {
            return R.color.powderblue;
        }

        @Override
        public int purple() {
            return R.color.purple;
        }

        @Override
        public int red() {
            return R.color.red;
        }

        @Override
        public int rosybrown() {
            return R.color.rosybrown;
        }

        @Override
        public int royalblue() {
            return R.color.royalblue;
        }

        @Override
        public int saddlebrown() {
            return R.color.saddlebrown;
        }

        @Override
        public int salmon() {
            return R.color.salmon;
        }

        @Override
        public int sandybrown() {
            return R.color.sandybrown;
        }

        @Override
        public int seagreen() {
            return R.color.seagreen;
        }

        @Override
        public int seashell() {
            return R.color.seashell;
        }

        @Override
        public int sienna() {
            return R.color.sienna;
        }

        @Override
        public int silver() {
            return R.color.silver;
        }

        @Override
        public int skyblue() {
            return R.color.skyblue;
        }

        @Override
        public int slateblue() {
            return R.color.slateblue;
        }

        @Override
        public int slategray() {
            return R.color.slategray;
        }

        @Override
        public int snow() {
            return R.color.snow;
        }

        @Override
        public int springgreen() {
            return R.color.springgreen;
        }

        @Override
        public int steelblue() {
            return R.color.steelblue;
        }

        @Override
        public int tan() {
            return R.color.tan;
        }

        @Override
        public int teal() {
            return R.color.teal;
        }

        @Override
        public int thistle() {
            return R.color.thistle;
        }

        @Override
        public int tomato() {
            return R.color.tomato;
        }

        @Override
        public int turquoise() {
            return R.color.turquoise;
        }

        @Override
        public int violet() {
            return R.color.violet;
        }

        @Override
        public int wheat() {
            return R.color.wheat;
        }

        @Override
        public int white() {
            return R.color.white;
        }

        @Override
        public int whitesmoke() {
            return R.color.whitesmoke;
        }

        @Override
        public int yellow() {
            return R.color.yellow;
        }

        @Override
        public int yellowgreen() {
            return R.color.yellowgreen;
        }
    }

    /**
     * Supplies the table of style ids, despite the getter's name. It returns a new StyleIds per
     * call.
     */
    @Override
    public StyleIds getRegistrationInfo() {
        return new StyleIds();
    }

    /**
     * Holds one style slot, returning an R.style id.
     */
    public class StyleIds extends CellularState.RegistrationInfo {
        /**
         * A style id of the kind setTheme or a theme attribute takes. The field name matches the
         * style name PreferenceThemeAppCompat in the app's resources.
         */
        @Override
        public int preferenceThemeAppCompat() {
            return R.style.PreferenceThemeAppCompat;
        }
    }
}
