package sip;

import app.util2.LoggerFactory;
import java.util.Iterator;
import java.util.StringTokenizer;
import log.Logger;
import net.dravelix.ParameterMap;
import app.sip.util.ParamUtil;

/**
 * This class parses the SIP parameters.
 * The SIP parameters defined here is a set of name-value pairs located after the URI,such as 'user=phone'.
 */
public class SipParameters extends ParameterMap {

    private static final Logger log = LoggerFactory.forClass(SipParameters.class);

    /**
     * Constructor of class SipParameters.
     */
    public SipParameters() {
    }

    /**
     * Split parameters from a specific separator.
     *
     * @param input input parameter,eg. "user=phone tag=11 index=22"
     * @param separator String splittor that separates each parameter,eg. "space"
     */
    public SipParameters(String input, String separator) {
        if (input == null)
            throw new IllegalArgumentException("str is null");

        if (separator == null)
            throw new IllegalArgumentException("separator is null");

        // Collects tokens while a quoted value still spans a separator.
        StringBuffer sb = new StringBuffer();

        // The separator is a set of delimiter characters. Runs of them collapse and empty tokens
        // are skipped.
        StringTokenizer st = new StringTokenizer(input, separator);

        while (st.hasMoreTokens()) {
            sb.append(st.nextToken());

            String value = sb.toString();

            int equalIndex = value.indexOf("=");
            // This requires a name before "=". The increment steps past "=", and at least one
            // character must follow it.
            if (equalIndex > 0 && value.length() > ++equalIndex) {
                String quoted = value.substring(equalIndex).trim();
                int index = quoted.indexOf("\"");
                int lastIndex = quoted.lastIndexOf("\"");
                int lastIndex2 = quoted.lastIndexOf("\\\"");

                // A quoted value whose last quote is escaped goes on after the separator
                if (index == 0 && --lastIndex == lastIndex2) {
                    // The tokenizer dropped the separator, so it is put back. For display="a\" b"
                    // split on a space, the first token ends in an escaped quote, so the value is
                    // rejoined as display="a\" b".
                    sb.append(separator);
                    continue;
                }
            }

            parseParameter(value);

            // If the input ends while a value is still open, the buffered text is never parsed.
            sb = new StringBuffer();
        }
    }

    /**
     * Sets a parameter.
     *
     * @param name a name of a parameter.
     * @param value a value of a parameter.
     */
    @Override
    public void setParameter(String name, String value) {
        // This path never decodes. Only setParameterDecoding with true does.
        setParameterDecoding(name, value, false);
    }

    /**
     * Parses a single property "name=value" which is part of the URI parameter
     * line(e.g."user=phone","transport=udp",...),the result is put into the
     * list of parameters.
     *
     * @param parameter a single property "name=value".
     */
    public void parseParameter(String parameter) {
        // Validate param
        if (parameter == null)
            throw new IllegalArgumentException("param is null");

        // Blank input is ignored with no error.
        String param = parameter.trim();
        int pLen = param.length();
        if (pLen > 0) {
            // Extract name and value
            int eqIdx = param.indexOf("=");
            // "=x" and "a=" are logged and dropped. The text around "=" is not trimmed, so "a = b"
            // stores "a " with value " b".
            if (eqIdx == 0) {
                // had no pname
                log.error("param has no pname");
            } else if (eqIdx == -1) {
                // no pvalue presented
                setParameter(param, "");
            } else {
                // had both pname and pvalue
                if ((pLen - 1) > eqIdx) {
                    String name = param.substring(0, eqIdx);
                    String value = param.substring(eqIdx + 1);

                    setParameter(name, value);
                } else {
                    // had no pvalue after equals
                    log.error("param has no pvalue");
                }
            }
        }
    }

    /**
     * Sets a parameter with the specified name and a decoded value.
     *
     * @param name a name of the parameter.
     * @param value a value of the parameter to be set.
     * @param decode whether to decode the value of parameter.
     */
    public void setParameterDecoding(String name, String value, boolean decode) {
        if (name == null)
            throw new IllegalArgumentException("parameter name must not be null.");

        if (value != null) {
            // A value is decoded only when asked to and when ParamUtil reports it encoded. A null
            // value is stored as is.
            if (decode && ParamUtil.isEncoded(value)) {
                super.setParameter(name, ParamUtil.decode(value));
            } else {
                super.setParameter(name, value);
            }
        } else {
            super.setParameter(name, value);
        }
    }

    /**
     * Format a parameter. An empty or missing value leaves the name alone,
     * any other value is encoded and added after "=".
     *
     * @param pname parameter name.
     * @param pvalue parameter value.
     *
     * @return formatted string containing "pname", and "pvalue".
     */
    protected String formatParameter(String pname, String pvalue) {
        // An empty value gives a bare name, so a parsed "lr" formats back as "lr".
        if (pvalue != null && pvalue.length() != 0)
            return pname + "=" + ParamUtil.encode(pvalue);
        else
            return pname;
    }

    /**
     * Returns the parameters as a string, each one led by ";".
     */
    @Override
    public String toString() {
        Iterator<String> paramIter = parameterIterator();
        if (!paramIter.hasNext())
            return "";
        StringBuffer buff = new StringBuffer();

        while (paramIter.hasNext()) {
            // Each parameter is led by ";", for example ";transport=udp;lr". An empty set gives
            // "".
            buff.append(";");
            String pname = paramIter.next();
            String pvalue = getParameter(pname);
            buff.append(formatParameter(pname, pvalue));
        }

        return buff.toString();
    }

}
