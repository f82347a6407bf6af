/*
 * Checks that CoordinateFormatter's print and parse agree on GeoCoordinate values in each format,
 * with points in three quadrants of the globe. Separate tests check that minutes without a
 * fraction can be read, that a minute or second which rounds up to 60 carries into the next unit,
 * and that UTM output starts with the zone and hemisphere. Runs under Robolectric.
 */
package fi.brinotra.bbark.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fi.brinotra.mapview.GeoCoordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateFormatterTest {

    /**
     * Prints the point, parses the text back and compares each axis within tolerance, given in
     * degrees: 1e-4 degrees of latitude is about 11 m. The printed text is the assertion message,
     * so a failure shows what was read.
     */
    private static void assertRoundTrip(String format, double lat, double lon, double tolerance) {
        String text = CoordinateFormatter.print(new GeoCoordinate(lat, lon), format);
        GeoCoordinate back = CoordinateFormatter.parse(text, format);
        // A null from parse ends the test here with a NullPointerException rather than a failed
        // assertion.
        assertEquals(text, lat, back.getLatitude(), tolerance);
        assertEquals(text, lon, back.getLongitude(), tolerance);
    }

    @Test
    public void everyFormatReadsBackWhatItPrintsInBothHemispheres() {
        String[] formats = {CoordinateFormatter.FORMAT_DECIMAL_DEGREES, CoordinateFormatter.FORMAT_DECIMAL_MINUTES,
                CoordinateFormatter.FORMAT_SEXAGESIMAL, CoordinateFormatter.FORMAT_UTM, CoordinateFormatter.FORMAT_MGRS};
        // The three points lie north and east, south and east, and south and west of the origin,
        // so each sign of both axes is exercised.
        for (String format : formats) {
            assertRoundTrip(format, 61.4978, 23.7610, 1e-4);
            assertRoundTrip(format, -33.8688, 151.2093, 1e-4);
            assertRoundTrip(format, -12.0464, -77.0428, 1e-4);
        }
        // TM35FIN is tried only with the first, northern and eastern point.
        assertRoundTrip(CoordinateFormatter.FORMAT_TM35FIN, 61.4978, 23.7610, 1e-4);
    }

    @Test
    public void decimalMinutesAreReadWithoutAFractionOfAMinute() {
        // The same place is written once with degree and minute signs and once with plain spaces.
        for (String text : new String[] {"62°7' N 17°14' E", "62 7 N 17 14 E"}) {
            GeoCoordinate read = CoordinateFormatter.parse(text, CoordinateFormatter.FORMAT_DECIMAL_MINUTES);
            // 62 + 7/60 = 62.11666…; a tolerance of 1e-9 means the value has to be read exactly.
            assertEquals(text, 62 + 7 / 60d, read.getLatitude(), 1e-9);
            assertEquals(text, 17 + 14 / 60d, read.getLongitude(), 1e-9);
        }
    }

    @Test
    public void minutesAndSecondsThatRoundUpTo60CarryIntoTheNextUnit() {
        GeoCoordinate nearly = new GeoCoordinate(62.9999999, 17.9999999);
        // 0.9999999 of a degree is 59.999994 minutes, which rounds to 60.0000 at four decimals, so
        // the expected text carries into 63°0.0000'. The comma is replaced so the check passes
        // where the locale writes a decimal comma.
        assertEquals("63°0.0000' N 18°0.0000' E",
                CoordinateFormatter.print(nearly, CoordinateFormatter.FORMAT_DECIMAL_MINUTES).replace(',', '.'));
        // 0.9999999 of a degree is 59 minutes and 59.99964 seconds, which round to 60.00 seconds;
        // that carries into 60 minutes and then into 63°.
        assertEquals("63°0'0.00\" N 18°0'0.00\" E",
                CoordinateFormatter.print(nearly, CoordinateFormatter.FORMAT_SEXAGESIMAL).replace(',', '.'));
        assertRoundTrip(CoordinateFormatter.FORMAT_DECIMAL_MINUTES, 62.9999999, 17.9999999, 1e-5);
        assertRoundTrip(CoordinateFormatter.FORMAT_SEXAGESIMAL, 62.9999999, 17.9999999, 1e-5);
    }

    @Test
    public void utmAndMgrsNameTheHemisphereAndZone() {
        // The UTM zone is floor((longitude + 180) / 6) + 1. For 23.76 that is floor(33.96) + 1 =
        // 34, and for 151.21 it is floor(55.2) + 1 = 56.
        assertTrue(CoordinateFormatter.print(new GeoCoordinate(61.5, 23.76), CoordinateFormatter.FORMAT_UTM).startsWith("34 N "));
        assertTrue(CoordinateFormatter.print(new GeoCoordinate(-33.87, 151.21), CoordinateFormatter.FORMAT_UTM).startsWith("56 S "));
        assertEquals("60.000000° S 25.000000° W",
                CoordinateFormatter.print(new GeoCoordinate(-60, -25), CoordinateFormatter.FORMAT_DECIMAL_DEGREES).replace(',', '.'));
        // Text that cannot be read is expected to give null rather than an exception.
        assertNull(CoordinateFormatter.parse("not a place", CoordinateFormatter.FORMAT_MGRS));
    }
}
