/*
 * Maps URI scheme names to integer ids and back. parseScheme lower-cases the name and chooses a
 * helper by its length of three, four or five letters. Any other length or name throws
 * ConfigurationException, and a null name throws IllegalArgumentException. schemeName reverses the
 * mapping and returns "<unknown>" for ids it does not know. Each secure name's id is its plain
 * name's id plus 4096: sips 4097, msrps 4104, https 4112.
 */
package sip.uri;

import net.dravelix.ConfigurationException;

public class UriScheme
{
    public static int parseScheme(String target) throws ConfigurationException
    {
        if (target == null)
        {
            throw new IllegalArgumentException("parse target is null");
        }
        int length = target.length();
        // Because the name is lower-cased first, "SIP" and "sip" both give 1.
        switch (length)
        {
            case 3 :
                return parseThreeLetterScheme(target.toLowerCase());
            case 4 :
                return parseFourLetterScheme(target.toLowerCase());
            case 5 :
                return parseFiveLetterScheme(target.toLowerCase());
            default :
                throw new ConfigurationException("Unknown scheme: [" + target +
                        "]");
        }
    }

    private static int parseThreeLetterScheme(String target)
            throws ConfigurationException
    {
        int scheme;
        if ("sip".equals(target))
        {
            scheme = 1;
        }
        else if ("tel".equals(target))
        {
            scheme = 2;
        }
        else if ("fax".equals(target))
        {
            scheme = 4;
        }
        else
        {
            throw new ConfigurationException("Unknown scheme: [" + target +
                    "]");
        }
        return scheme;
    }

    private static int parseFourLetterScheme(String target)
            throws ConfigurationException
    {
        int scheme;
        if ("sips".equals(target))
        {
            scheme = 4097;
        }
        else if ("msrp".equals(target))
        {
            scheme = 8;
        }
        else if ("http".equals(target))
        {
            scheme = 16;
        }
        else
        {
            throw new ConfigurationException("Unknown scheme: [" + target +
                    "]");
        }
        return scheme;
    }

    private static int parseFiveLetterScheme(String target)
            throws ConfigurationException
    {
        int scheme;
        if ("msrps".equals(target))
        {
            scheme = 4104;
        }
        else if ("https".equals(target))
        {
            scheme = 4112;
        }
        else
        {
            throw new ConfigurationException("Unknown scheme: [" + target +
                    "]");
        }
        return scheme;
    }

    /**
     * Unlike parseScheme, an unknown id does not throw here.
     */
    public static String schemeName(int scheme)
    {
        String name;
        switch (scheme)
        {
            case 1 :
                name = "sip";
                break;
            case 4097 :
                name = "sips";
                break;
            case 2 :
                name = "tel";
                break;
            case 4 :
                name = "fax";
                break;
            case 8 :
                name = "msrp";
                break;
            case 4104 :
                name = "msrps";
                break;
            case 16 :
                name = "http";
                break;
            case 4112 :
                name = "https";
                break;
            default :
                name = "<unknown>";
        }
        return name;
    }
}
