/*
 * Builds and inspects the header maps used by transport requests. Every add method takes a map or
 * null, creates a HashMap when given null, writes its header and returns the map, so callers can
 * pass the result from one helper to the next and collect all headers in one map. The is and get
 * methods read response header maps by exact key. toStringWithoutPiiHeaders renders a map for
 * logging and leaves out the authorization, device and location headers unless
 * BuildConfigUtils.isCabInternal() is true. The content-type constants also serve as the
 * normalized forms that the content-type checks compare against.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomDateTimeFormatter;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HeaderUtils
{
    public static final String API_MINOR_VERSION = "X-API-Version";

    public static final String ACCEPT          = "Accept";
    public static final String CONNECTION      = "Connection";
    public static final String CONTENT_TYPE    = "Content-Type";
    public static final String AUTHORIZATION   = "Authorization";
    public static final String USER_AGENT      = "User-Agent";
    public static final String DEVICE_ID       = "X-Device-SN";
    public static final String DATE            = "Date";
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String LAST_MODIFIED   = "Last-Modified";
    public static final String JAILBROKEN      = "X-Jailbroken";
    public static final String PASSCODE_DISABLED = "X-Passcode-Disabled";
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String LATITUDE = "X-Latitude";
    public static final String LONGITUDE = "X-Longitude";
    public static final String USER_TIME = "X-Usertime";

    /**
     * Formats to application/json;charset=utf-8, lower case with no space, which is why
     * isJsonContentType strips spaces and lowercases the received value before comparing.
     */
    public static final String JSON_CONTENT_TYPE = String.format(Locale.US, "application/json;charset=%s", "utf-8");
    public static final String TEXT_CONTENT_TYPE = String.format(Locale.US, "text/plain;charset=%s", "utf-8");
    public static final String XML_CONTENT_TYPE  = "application/xml";
    public static final String BINARY_CONTENT_TYPE = "application/octet-stream";
    public static final String URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * The value written to Accept-Encoding and Content-Encoding, and the only Content-Encoding
     * value that isCompressedContentEncoding treats as compressed.
     */
    public static final String COMPRESSION = "gzip";

    public static Map<String, String> addAcceptEncodingHeader(Map<String, String> headers)
    {
        if (headers == null)
        {
            headers = new HashMap<>();
        }

        // put replaces any Accept-Encoding the caller already set; each add helper behaves the
        // same way for its own key.
        headers.put(HeaderUtils.ACCEPT_ENCODING, COMPRESSION);
        return headers;
    }

    public static Map<String, String> addAcceptHeader(String contentType, Map<String, String> headers)
    {
        if (headers == null)
        {
            headers = new HashMap<>();
        }

        headers.put(HeaderUtils.ACCEPT, contentType);
        return headers;
    }

    static Map<String, String> addApiMinorVersionHeader(String apiMinorVersion, Map<String, String> headers)
    {
        if (headers == null)
        {
            headers = new HashMap<>();
        }

        headers.put(API_MINOR_VERSION, apiMinorVersion);
        return headers;
    }

    public static Map<String, String> addAuthHeader(String authToken, Map<String, String> headers)
    {
        if (headers == null)
        {
            headers = new HashMap<>();
        }

        // The token follows the Bearer scheme name, so token abc gives Bearer abc.
        headers.put(HeaderUtils.AUTHORIZATION, String.format(Locale.US, "Bearer %s", authToken));
        return headers;
    }

    public static Map<String, String> addConnectionHeader(Map<String, String> headers)
    {
        if (headers == null)
        {
            headers = new HashMap<>();
        }

        headers.put(HeaderUtils.CONNECTION, "close");
        return headers;
    }

    public static Map<String, String> addContentEncodingHeader(Map<String, String> headers)
    {
        if (headers == null)
        {
            headers = new HashMap<>();
        }

        headers.put(CONTENT_ENCODING, COMPRESSION);
        return headers;
    }

    public static Map<String, String> addDateHeader(CustomDateTime clientTime, Map<String, String> headers)
    {
        if (headers == null)
        {
            headers = new HashMap<>();
        }

        // The time is converted to UTC before formatting, and GMT is a literal in the pattern, so
        // the label is correct only because of that conversion.
        headers.put(HeaderUtils.DATE, CustomDateTimeFormatter.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").print(clientTime.toUtc()));
        return headers;
    }

    public static Map<String, String> addDeviceIdHeader(String serialNumber, Map<String, String> headers)
    {
        if (headers == null)
        {
            headers = new HashMap<>();
        }

        headers.put(HeaderUtils.DEVICE_ID, serialNumber);
        return headers;
    }

    public static Map<String, String> addIfModifiedSinceHeader(String lastModified, Map<String, String> headers)
    {
        if (headers == null)
        {
            headers = new HashMap<>();
        }

        // A null lastModified leaves the map unchanged, apart from creating it when null was
        // passed.
        if (lastModified != null)
        {
            headers.put(HeaderUtils.IF_MODIFIED_SINCE, lastModified);
        }
        return headers;
    }

    public static Map<String, String> addSecurityHeaders(boolean passcodeDisabled, boolean jailbroken, Map<String, String> headers)
    {
        if (headers == null)
        {
            headers = new HashMap<>();
        }

        // Both flags are written every time, as the strings true or false.
        headers.put(HeaderUtils.PASSCODE_DISABLED, passcodeDisabled ? "true" : "false");
        headers.put(HeaderUtils.JAILBROKEN, jailbroken ? "true" : "false");
        return headers;
    }

    public static Map<String, String> addUserAgentHeader(Context context, Map<String, String> headers)
    {
        if (headers == null)
        {
            headers = new HashMap<>();
        }

        // Produces Android/ followed by the OS release, a space, the package name from the
        // application context, a slash and the app version.
        headers.put(HeaderUtils.USER_AGENT, String.format(Locale.US, "Android/%s %s/%s", Build.VERSION.RELEASE, context.getApplicationContext().getPackageName(), Utilities.getAppVersion(context)));
        return headers;
    }

    public static Map<String, String> addUserSessionHeaders(CustomDateTime userTime, Location userLocation, Map<String, String> headers)
    {
        if (headers == null)
        {
            headers = new HashMap<>();
        }

        // Time and location are independent: either may be null, and only the headers for a
        // non-null value are added.
        if (userTime != null)
        {
            headers.put(HeaderUtils.USER_TIME, CustomDateTimeFormatter.getIsoNoMsDateTimeFormatter().print(userTime));
        }

        if (userLocation != null)
        {
            try
            {
                // The US locale keeps a dot as the decimal point whatever the device locale. At
                // most six fraction digits are kept after rounding, so 47.1234567 becomes
                // 47.123457, and trailing zeros are dropped.
                NumberFormat decimalFormat = NumberFormat.getNumberInstance(Locale.US);
                decimalFormat.setMaximumFractionDigits(6);
                headers.put(HeaderUtils.LATITUDE, decimalFormat.format(userLocation.getLatitude()));
                headers.put(HeaderUtils.LONGITUDE, decimalFormat.format(userLocation.getLongitude()));
            }
            catch (IllegalArgumentException e)
            {
                // Both keys are removed together so a request never carries one coordinate without
                // the other; this also drops any coordinates already in the map.
                headers.remove(HeaderUtils.LATITUDE);
                headers.remove(HeaderUtils.LONGITUDE);
            }
        }

        return headers;
    }

    /**
     * Renders the map as {key=value, ...} with a comma and space after every entry, the last one
     * included, for example {Connection=close, }. Entries appear in the map's iteration order.
     * Passing a null map throws NullPointerException, which is why the callers in GsonRequest
     * check for null first.
     */
    public static String toStringWithoutPiiHeaders(Map<String, String> headers)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Map.Entry<String, String> header : headers.entrySet())
        {
            if (header.getKey().equals(HeaderUtils.AUTHORIZATION) ||
                header.getKey().equals(HeaderUtils.DEVICE_ID) ||
                header.getKey().equals(HeaderUtils.LATITUDE) ||
                header.getKey().equals(HeaderUtils.LONGITUDE))
            {
                // In internal builds these headers are printed like any other; otherwise they are
                // skipped with no placeholder.
                if (BuildConfigUtils.isCabInternal())
                {
                    sb.append(header.getKey());
                    sb.append("=");
                    sb.append(header.getValue());
                    sb.append(", ");
                }
            }
            else
            {
                sb.append(header.getKey());
                sb.append("=");
                sb.append(header.getValue());
                sb.append(", ");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    public static String getLastModified(Map<String, String> headers)
    {
        // Returns null when the header is absent, and addIfModifiedSinceHeader accepts that null
        // and adds nothing.
        return headers.get(HeaderUtils.LAST_MODIFIED);
    }

    public static boolean isCompressedContentEncoding(Map<String, String> headers)
    {
        // Compares the value exactly, so only the lowercase string gzip counts; containsKey is
        // checked first because get would return null for a missing key.
        return headers.containsKey(HeaderUtils.CONTENT_ENCODING) && headers.get(HeaderUtils.CONTENT_ENCODING).equals(HeaderUtils.COMPRESSION);
    }

    public static boolean isJsonContentType(Map<String, String> headers)
    {
        // Spaces are removed and the value is lowercased before an exact match. application/json;
        // charset=UTF-8 therefore matches, but application/json alone or any other charset does
        // not.
        return headers.containsKey(HeaderUtils.CONTENT_TYPE) && headers.get(HeaderUtils.CONTENT_TYPE).replace(" ", "").toLowerCase().equals(HeaderUtils.JSON_CONTENT_TYPE);
    }


    public static boolean isTextContentType(Map<String, String> headers)
    {
        // Same normalization as isJsonContentType, compared against text/plain;charset=utf-8.
        return headers.containsKey(HeaderUtils.CONTENT_TYPE) && headers.get(HeaderUtils.CONTENT_TYPE).replace(" ", "").toLowerCase().equals(HeaderUtils.TEXT_CONTENT_TYPE);
    }

    public static boolean isXmlContentType(Map<String, String> headers)
    {
        // Unlike the JSON and text checks, this compares the raw value, so any parameter, space or
        // capital letter makes the result false.
        return headers.containsKey(CONTENT_TYPE) && headers.get(CONTENT_TYPE).equals(XML_CONTENT_TYPE);
    }
}
