/*
 * Checks the Utils helpers that turn server timestamps into readable dates or Calendars and turn
 * millisecond durations into clock text.
 */
package uk.co.veltebex.boogiebounce;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import uk.co.veltebex.boogiebounce.utils.Utils;

import static org.junit.Assert.assertEquals;

/** The date and time formats the subscription, history and routine rows rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void serverDatesReadAsPeopleReadThem() {
        assertEquals("5 March 2021", Utils.getUserFriendlyDate("2021-03-05 14:30:00"));
        // The literal "null" and the empty string pass through unchanged.
        assertEquals("null", Utils.getUserFriendlyDate("null"));
        assertEquals("", Utils.getUserFriendlyDate(""));
        Calendar withTime = Utils.getDateFromString("2021-12-31 23:59:59");
        assertEquals(2021, withTime.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, withTime.get(Calendar.MONTH));
        assertEquals(31, withTime.get(Calendar.DAY_OF_MONTH));
        // A date without a time part is parsed as well.
        assertEquals(Calendar.FEBRUARY, Utils.getDateFromString("1990-02-03").get(Calendar.MONTH));
    }

    @Test
    public void durationsShowAsMinutesOrHours() {
        assertEquals("0:00", Utils.formatMillis(0));
        assertEquals("1:05", Utils.formatMillis(65_000));
        // Below one hour only minutes and seconds show: 3,599,000 ms is 3599 s, so 59:59.
        assertEquals("59:59", Utils.formatMillis(3_599_000));
        // From one hour up, hours are added: 3,723,000 ms is 3723 s, or 1 h 2 min 3 s, so 1:02:03.
        assertEquals("1:02:03", Utils.formatMillis(3_723_000));
    }
}
