package com.sollaren.customappbuilder.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sollaren.customappbuilder.transport.HeaderUtils;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The date-time rules the jobs rest on: server JSON dates, request headers, token and URL expiry,
 * the tracking schedule, and the form's stored date-time values. The device is in New York.
 */
public class CustomDateTimeTest {
    private static final long MAY_1_13_45_UTC = Instant.parse("2024-05-01T13:45:00Z").toEpochMilli();

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(CustomDateTime.class, new ISODateTimeTypeAdapter())
            .registerTypeAdapter(CustomLocalTime.class, new ISOLocalTimeTypeAdapter())
            .create();
    private TimeZone savedZone;
    private Locale savedLocale;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    private CustomDateTime read(String iso) {
        return gson.fromJson("\"" + iso + "\"", CustomDateTime.class);
    }

    @Test
    public void serverDatesRoundTripThroughTheJsonAdapter() {
        CustomDateTime utc = read("2024-05-01T13:45:00Z");
        assertEquals(MAY_1_13_45_UTC, utc.getMillis());
        assertEquals("\"2024-05-01T13:45:00Z\"", gson.toJson(utc));

        // Another offset and milliseconds: same instant, written back in the device's zone.
        CustomDateTime offset = read("2024-05-01T15:45:00.123+02:00");
        assertEquals(MAY_1_13_45_UTC + 123, offset.getMillis());
        assertEquals("\"2024-05-01T09:45:00-04:00\"", gson.toJson(offset));
        assertEquals(MAY_1_13_45_UTC + 123, read("2024-05-01T13:45:00.1234567Z").getMillis());

        // No zone: the device's wall-clock time, written back as it came.
        CustomDateTime local = read("2024-05-01T13:45:00");
        assertTrue(local.isLocal());
        assertEquals(MAY_1_13_45_UTC + 4 * 3_600_000L, local.getMillis());
        assertEquals("\"2024-05-01T13:45:00\"", gson.toJson(local));

        try {
            read("2024-13-01T00:00:00Z");
            fail("month 13 must not parse");
        } catch (DateTimeException expected) {
        }

        // The ISO text an intent carries (AttachmentsListActivity) reads back to the same value.
        assertEquals(utc, CustomDateTime.parse(utc.toDateTimeISO()));
    }

    @Test
    public void requestHeadersCarryTheClientTime() {
        CustomDateTime clientTime = new CustomDateTime(MAY_1_13_45_UTC);

        assertEquals("Wed, 01 May 2024 13:45:00 GMT", HeaderUtils.addDateHeader(clientTime, null).get(HeaderUtils.DATE));
        Map<String, String> session = HeaderUtils.addUserSessionHeaders(clientTime, null, null);
        assertEquals("2024-05-01T09:45:00-04:00", session.get(HeaderUtils.USER_TIME));
    }

    @Test
    public void expiriesCompareInstants() {
        CustomDateTime now = CustomDateTime.nowUtc();
        // CabApiClient refreshes the token once now is past the expiry less its margin.
        CustomDateTime expires = now.plusSeconds(90).toUtc();
        assertFalse(now.isAfter(expires.minusSeconds(60)));
        assertTrue(now.isAfter(expires.minusSeconds(120)));
        assertTrue(new CustomDateTime(now.getMillis()).isEqual(now));

        BaseUrlItem url = new BaseUrlItem();
        url.setExpiration(now.plusMillis(15 * 60_000));
        assertFalse(url.checkExpirationDate());
        url.setExpiration(now.plusMillis(5 * 60_000));
        assertTrue(url.checkExpirationDate());
        assertTrue(url.getExpiration().getMillis() - now.getMillis() >= 30 * 60_000);
    }

    @Test
    public void trackingScheduleReadsDeviceDayAndTime() {
        TrackingSchedule overnight = gson.fromJson("{\"ScheduleMode\":\"DaysOfWeek\",\"StartTime\":\"22:00:00\","
                + "\"EndTime\":\"06:00\",\"DaysOfWeek\":[\"Mon\"]}", TrackingSchedule.class);

        // 2024-04-29 is a Monday; the window runs into Tuesday morning.
        assertTrue(overnight.isTrackingScheduleActive(CustomDateTime.with(2024, 4, 29, 22, 0)));
        assertTrue(overnight.isTrackingScheduleActive(CustomDateTime.with(2024, 4, 30, 5, 59)));
        assertFalse(overnight.isTrackingScheduleActive(CustomDateTime.with(2024, 4, 30, 6, 0)));
        assertFalse(overnight.isTrackingScheduleActive(CustomDateTime.with(2024, 4, 29, 21, 59)));
        assertFalse(overnight.isTrackingScheduleActive(CustomDateTime.with(2024, 4, 30, 22, 0)));
        // 02:30 UTC on Tuesday is 22:30 on Monday in New York.
        assertTrue(overnight.isTrackingScheduleActive(new CustomDateTime(Instant.parse("2024-04-30T02:30:00Z").toEpochMilli())));
        assertTrue(gson.toJson(overnight).contains("\"EndTime\":\"06:00:00\""));
    }

    @Test
    public void formDateTimeValuesParseAndPrint() {
        CustomDateTimeFormatter stored = CustomDateTimeFormatter.getIsoNoMsLocalDateTimeFormatter();

        // Time-only and date-only values are brought to the full stored form.
        assertEquals("1970-01-01T13:45:00", stored.print(
                CustomDateTimeFormatter.getIsoNoMsDateOptionalLocalDateTimeFormatter().parseDateTime("13:45:00")));
        assertEquals("2024-05-01T13:45:00", stored.print(
                CustomDateTimeFormatter.getIsoNoMsDateOptionalLocalDateTimeFormatter().parseDateTime("2024-05-01T13:45:00")));
        assertEquals("2024-05-01T00:00:00", stored.print(
                CustomDateTimeFormatter.getIsoNoMsTimeOptionalLocalDateTimeFormatter().parseDateTime("2024-05-01")));

        // A picked date and time reopens the picker at the same fields.
        CustomDateTime picked = CustomDateTime.with(2024, 5, 1, 13, 45);
        CustomDateTime reopened = CustomDateTime.fromLocalMillis(picked.getMillis());
        assertEquals(2024, reopened.getYear());
        assertEquals(5, reopened.getMonthOfYear());
        assertEquals(1, reopened.getDayOfMonth());
        assertEquals(13, reopened.getHourOfDay());
        assertEquals(45, reopened.getMinuteOfHour());
        assertEquals("2024-05-01T13:45:00", stored.print(picked));
        assertEquals("05/01/2024 1:45:00 PM", CustomDateTimeFormatter.forPattern("MM/dd/yyyy h:mm:ss a").print(picked));

        // Dates that do not exist are refused: February 30, and 02:30 when clocks spring forward.
        String[] invalid = {"2024-02-30", "2024-3-01"};
        for (String text : invalid) {
            try {
                CustomDateTimeFormatter.forPattern("yyyy-MM-dd").parseDateTime(text);
                fail("parsed " + text);
            } catch (DateTimeException expected) {
            }
        }
        try {
            CustomDateTime.with(2024, 3, 10, 2, 30);
            fail("02:30 on 2024-03-10 does not exist in New York");
        } catch (DateTimeException expected) {
        }
    }
}
