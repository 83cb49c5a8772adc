/*
 * Chooses which AlarmManagerWrapper implementation sets alarms, based on a static alarm type and
 * on checks of which alarm calls the platform supports. The static initializer picks the strongest
 * supported type, and setupAlarmType may replace it with a type decoded from an int code.
 * createAlarmWrapper then maps the type to a wrapper, falling back to a weaker one where a level
 * is unsupported. Wrappers that already exist keep their class, so setupAlarmType has to run
 * before a consumer builds its wrapper.
 */
package util;

import android.app.AlarmManager;
import android.util.Log;

public class AlarmUtils {

    /**
     * Each support branch caps the type at what that level allows. With only setExact available,
     * SET_ALARM_CLOCK and SET_EXACT_AND_ALLOW_WHILE_IDLE both become ExactAlarmSetter; with no
     * support at all, every type gets the plain set wrapper.
     */
    public static AlarmManagerWrapper createAlarmWrapper(AlarmManager alarmManager) {
        if (supportsIdleAlarm()) {
            switch (alarmType) {
                case SET:
                    return new AlarmManagerWrapper(alarmManager);
                case SET_EXACT:
                    return new ExactAlarmSetter(alarmManager);
                case SET_ALARM_CLOCK:
                    return new AlarmClockSetter(alarmManager);
                case SET_EXACT_AND_ALLOW_WHILE_IDLE:
                default:
                    return new DozeAlarmSetter(alarmManager);
            }
        } else if (supportsAlarmClock()) {
            switch (alarmType) {
                case SET:
                    return new AlarmManagerWrapper(alarmManager);
                case SET_ALARM_CLOCK:
                    return new AlarmClockSetter(alarmManager);
                case SET_EXACT:
                case SET_EXACT_AND_ALLOW_WHILE_IDLE:
                default:
                    return new ExactAlarmSetter(alarmManager);
            }
        } else if (supportsExactAlarm()) {
            switch (alarmType) {
                case SET:
                    return new AlarmManagerWrapper(alarmManager);
                case SET_EXACT:
                case SET_ALARM_CLOCK:
                case SET_EXACT_AND_ALLOW_WHILE_IDLE:
                default:
                    return new ExactAlarmSetter(alarmManager);
            }
        } else {
            switch (alarmType) {
                case SET:
                case SET_EXACT:
                case SET_ALARM_CLOCK:
                case SET_EXACT_AND_ALLOW_WHILE_IDLE:
                default:
                    return new AlarmManagerWrapper(alarmManager);
            }
        }
    }

    /**
     * 判断当前API是否支持Android 5.0的setAlarmClock
     */
    private static boolean supportsAlarmClock() {
        return true;
    }

    /**
     * 判断当前API是否支持Android 4.4的setExact
     */
    private static boolean supportsExactAlarm() {
        return true;
    }

    /**
     * 判断当前API是否支持Android 6.0的setExactAndAllowWhileIdle
     */
    private static boolean supportsIdleAlarm() {
        // Because this returns true, createAlarmWrapper, fromCode and the static default all take
        // their first branch.
        return true;
    }

    /**
     * alarm type supported from low to high:
     * SET
     * SET_EXACT
     * SET_ALARM_CLOCK
     * SET_EXACT_AND_ALLOW_WHILE_IDLE
     */
    public enum AlarmType {
        /**
         * The code values 0 to 3 are the ints that the fromCode tables read.
         */
        SET(0),
        SET_EXACT(1),
        SET_ALARM_CLOCK(2),
        SET_EXACT_AND_ALLOW_WHILE_IDLE(3);

        private int code;

        AlarmType(int code) {
            this.code = code;
        }

        /**
         * Decodes with the table for the strongest supported level, so an unsupported code is
         * lowered instead of rejected; with the weak table, 3 becomes SET_EXACT.
         */
        public static AlarmType fromCode(int code) {
            if (supportsIdleAlarm()) {
                return fromCodeBestEffort(code);
            } else if (supportsAlarmClock()) {
                return fromCodeWeak(code);
            } else if (supportsExactAlarm()) {
                return fromCodeWeakWeak(code);
            } else {
                return fromCodeWeakWeakWeak(code);
            }
        }

        /**
         * alarm type approximation
         */
        private static AlarmType fromCodeBestEffort(int alarmType) {
            // Unknown codes such as -1 or 7 map to the strongest type.
            switch (alarmType) {
                case 3:
                    return SET_EXACT_AND_ALLOW_WHILE_IDLE;
                case 2:
                    return SET_ALARM_CLOCK;
                case 1:
                    return SET_EXACT;
                case 0:
                    return SET;
                default:
                    return SET_EXACT_AND_ALLOW_WHILE_IDLE;
            }
        }

        /**
         * alarm type approximation. support at most SET_ALARM_CLOCK
         */
        private static AlarmType fromCodeWeak(int alarmType) {
            // Codes 1 and 3, and any unknown code, map to SET_EXACT.
            switch (alarmType) {
                case 2:
                    return SET_ALARM_CLOCK;
                case 0:
                    return SET;
                default:
                    return SET_EXACT;
            }
        }

        /**
         * alarm type approximation. support at most SET_EXACT
         */
        private static AlarmType fromCodeWeakWeak(int alarmType) {
            switch (alarmType) {
                case 0:
                    return SET;
                default:
                    return SET_EXACT;
            }
        }

        /**
         * alarm type approximation. support at most SET
         */
        private static AlarmType fromCodeWeakWeakWeak(int alarmType) {
            return SET;
        }
    }

    /**
     * Written by the static initializer and by setupAlarmType, and read by createAlarmWrapper.
     */
    private static AlarmType alarmType;
    static {
        // 根据当前安卓版本，获取alarmType
        if (supportsIdleAlarm()) {
            alarmType = AlarmType.SET_EXACT_AND_ALLOW_WHILE_IDLE;
        } else if (supportsExactAlarm()) {
            alarmType = AlarmType.SET_EXACT;
        } else {
            alarmType = AlarmType.SET;
        }
    }

    /**
     * Accepts any int; an unknown code falls back as fromCode decides instead of failing.
     */
    public static void setupAlarmType(int defval_alarm_type) {
        alarmType = AlarmType.fromCode(defval_alarm_type);
        Log.i("AlarmUtils", "setupAlarmType: " + alarmType + " from defval_alarm_type: " + defval_alarm_type);
    }
}
