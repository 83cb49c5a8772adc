/*
 * Plain field holder that Simple XML fills from a version element; strict=false lets the reader
 * skip any element this class does not declare.
 */
package app.version;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The version descriptor read by VersionChecker from the version-check URL (Simple-XML):
 * the latest version code, the setting value stored with it, and the update title and
 * download URL in Japanese and in the default language.
 */
@Root(name = "version", strict = false)
public class VersionInfo {
    /**
     * Every element is optional: a missing latestVersion stays 0 and a missing string stays null,
     * so readers have to check before use.
     */
    @Element(name = "latestVersion", required = false)
    public int latestVersion;

    @Element(name = "settingValue", required = false)
    public String settingValue;

    @Element(name = "titleJa", required = false)
    public String titleJa;

    @Element(name = "downloadUrlJa", required = false)
    public String downloadUrlJa;

    @Element(name = "titleDefault", required = false)
    public String titleDefault;

    @Element(name = "downloadUrlDefault", required = false)
    public String downloadUrlDefault;

    /**
     * Lists all six fields for logging, printing nulls as null.
     */
    @Override
    public String toString() {
        return "VersionInfo[latestVersion=" + latestVersion + ", settingValue=" + settingValue
                + ", titleJa=" + titleJa + ", downloadUrlJa=" + downloadUrlJa
                + ", titleDefault=" + titleDefault + ", downloadUrlDefault=" + downloadUrlDefault + "]";
    }
}
