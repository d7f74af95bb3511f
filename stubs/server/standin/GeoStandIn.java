// Stand-in for the geocoder (maps.google.com/maps/geo): finds the place named by q among the area data
// (data/areas.tsv) and answers in the JSON form ApiGeoService reads; an unknown name gets code "602".
package standin;

import java.util.Map;

final class GeoStandIn {

  static Object geocode(String path, Map<String, String> q, String body) {
    synchronized (CouponApi.class) {
      for (Map<String, String> area : CouponApi.areas) {
        if (area.get("name").equals(q.get("q"))) {
          return "{\"Status\":{\"code\":\"200\"},\"Placemark\":[{\"Point\":{\"coordinates\":["
              + area.get("lon") + "," + area.get("lat") + ",0]}}]}";
        }
      }
    }
    return "{\"Status\":{\"code\":\"602\"}}";
  }
}
