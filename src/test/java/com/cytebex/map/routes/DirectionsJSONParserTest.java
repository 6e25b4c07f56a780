/*
 * Checks decodePoly on an encoded polyline that must yield three points, comparing each latitude
 * and longitude to within 1e-9.
 */
package com.cytebex.map.routes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class DirectionsJSONParserTest {

    @Test
    public void encodedPolylineDecodesToItsPoints() {
        List<Point> points = DirectionsJSONParser.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], points.get(i).lat(), 1e-9);
            assertEquals(expected[i][1], points.get(i).lng(), 1e-9);
        }
    }
}
