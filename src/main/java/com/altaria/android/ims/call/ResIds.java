/*
 * Groups resource ids for the add-group and user-plane screens into nested classes by resource
 * kind. Every getter forwards to a provider group in ImsTypeHolder on each call, so the ids follow
 * whatever provider was stored last.
 */
package com.altaria.android.ims.call;

/**
 * Ids of the add-group and user-plane screens under the names those screens use, read from the
 * provider groups in ImsTypeHolder.
 */
public final class ResIds {

    public static final class drawable {
        /**
         * Comes from the callCounters group, the only getter here that uses it.
         */
        public static int defaultContactPhoto() { return ImsTypeHolder.callCounters.userImage(); }
    }

    public static final class id {
        /**
         * The three add-group controls map to the new-group button and edit-field ids.
         */
        public static int addGroupCancel() { return ImsTypeHolder.errorCodes.newgroupButtonCancel(); }
        public static int addGroupName() { return ImsTypeHolder.errorCodes.newgroupEditName(); }
        public static int addGroupOk() { return ImsTypeHolder.errorCodes.newgroupButtonCreate(); }
        public static int contactCheck() { return ImsTypeHolder.errorCodes.groupcheckCheckbox(); }
        /**
         * The divider takes the group-check row's title-name text id.
         */
        public static int contactDivider() { return ImsTypeHolder.errorCodes.groupcheckTextvTitlename(); }
        public static int contactLayout() { return ImsTypeHolder.errorCodes.groupcheckLinearLayout(); }
        public static int contactName() { return ImsTypeHolder.errorCodes.groupcheckTextvContactname(); }
        /**
         * The number text takes the row's type-string id.
         */
        public static int contactNumber() { return ImsTypeHolder.errorCodes.groupcheckTextvTypestring(); }
        public static int contactPhoto() { return ImsTypeHolder.errorCodes.groupcheckPhotoImage(); }
        /**
         * The member list uses a container id from a different screen prefix than the row ids.
         */
        public static int groupMemberList() { return ImsTypeHolder.errorCodes.com0418ListContainer(); }
    }

    public static final class layout {
        /**
         * Layout ids come from the qualityCounters group, not from errorCodes like the view ids.
         */
        public static int addGroup() { return ImsTypeHolder.qualityCounters.com0418(); }
        public static int contactItem() { return ImsTypeHolder.qualityCounters.subCom0407Item(); }
    }

    /** Text size of the empty-list message. */
    public static final class prefs {
        /**
         * Same id as ListOptions.getDefault.
         */
        public static int addGroup() { return ImsTypeHolder.deviceInfo.commonListEmptyTextSize(); }
    }

    public static final class string {
        /**
         * Returns a string id whose text names the account type; it is not the type itself.
         */
        public static int accountType() { return ImsTypeHolder.mediaStats.com0402AccountGoogle(); }
        public static int addGroupTitle() { return ImsTypeHolder.mediaStats.com0402GroupaddTitle(); }
        /**
         * The duplicate-name and empty-name messages use the two alert titles from the same screen
         * prefix.
         */
        public static int groupAlreadyExists() { return ImsTypeHolder.mediaStats.com0407Alreadytitle(); }
        public static int groupNameEmpty() { return ImsTypeHolder.mediaStats.com0407Notitle(); }
        public static int labelNumber() { return ImsTypeHolder.mediaStats.sp11TitleNumber(); }
        public static int labelOther() { return ImsTypeHolder.mediaStats.sp11TitleOther(); }
        public static int labelUnknown() { return ImsTypeHolder.mediaStats.sp11UnknownName(); }
    }

    public static final class xml {
        /**
         * The preference XML id comes from the networkStats group.
         */
        public static int userPlanePref() { return ImsTypeHolder.networkStats.prefUserPlane(); }
    }
}
