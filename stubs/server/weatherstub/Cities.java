/*
 * Stand-in data for the geocoding service behind the app's proxy (Google geocode, request type 4)
 * and for the IP lookup (ipfind): a small list of cities, looked up by name or by nearest point.
 */
package weatherstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Matching draws only on the thirty cities in ALL, so an address outside the list finds nothing,
 * unlike Google's geocoder, which resolves addresses anywhere.
 */
final class Cities {
    static final class City {
        final String name;
        final String region;
        final String country;
        final String countryCode;
        final double lat;
        final double lng;

        City(String name, String region, String country, String countryCode, double lat, double lng) {
            this.name = name;
            this.region = region;
            this.country = country;
            this.countryCode = countryCode;
            this.lat = lat;
            this.lng = lng;
        }

        String formattedAddress() {
            return name + ", " + country;
        }
    }

    static final List<City> ALL = List.of(
            new City("Paris", "Île-de-France", "France", "FR", 48.8566, 2.3522),
            new City("London", "England", "United Kingdom", "GB", 51.5074, -0.1278),
            new City("Berlin", "Berlin", "Germany", "DE", 52.52, 13.405),
            new City("Madrid", "Community of Madrid", "Spain", "ES", 40.4168, -3.7038),
            new City("Rome", "Lazio", "Italy", "IT", 41.9028, 12.4964),
            new City("Amsterdam", "North Holland", "Netherlands", "NL", 52.3676, 4.9041),
            new City("Stockholm", "Stockholm County", "Sweden", "SE", 59.3293, 18.0686),
            new City("Moscow", "Moscow", "Russia", "RU", 55.7558, 37.6173),
            new City("Cairo", "Cairo Governorate", "Egypt", "EG", 30.0444, 31.2357),
            new City("Nairobi", "Nairobi County", "Kenya", "KE", -1.2921, 36.8219),
            new City("Cape Town", "Western Cape", "South Africa", "ZA", -33.9249, 18.4241),
            new City("Dubai", "Dubai", "United Arab Emirates", "AE", 25.2048, 55.2708),
            new City("Mumbai", "Maharashtra", "India", "IN", 19.076, 72.8777),
            new City("Delhi", "Delhi", "India", "IN", 28.7041, 77.1025),
            new City("Bangkok", "Bangkok", "Thailand", "TH", 13.7563, 100.5018),
            new City("Singapore", "Singapore", "Singapore", "SG", 1.3521, 103.8198),
            new City("Hanoi", "Hanoi", "Vietnam", "VN", 21.0278, 105.8342),
            new City("Beijing", "Beijing", "China", "CN", 39.9042, 116.4074),
            new City("Tokyo", "Tokyo", "Japan", "JP", 35.6762, 139.6503),
            new City("Seoul", "Seoul", "South Korea", "KR", 37.5665, 126.978),
            new City("Sydney", "New South Wales", "Australia", "AU", -33.8688, 151.2093),
            new City("Auckland", "Auckland", "New Zealand", "NZ", -36.8485, 174.7633),
            new City("New York", "New York", "United States", "US", 40.7128, -74.006),
            new City("Chicago", "Illinois", "United States", "US", 41.8781, -87.6298),
            new City("Los Angeles", "California", "United States", "US", 34.0522, -118.2437),
            new City("Toronto", "Ontario", "Canada", "CA", 43.6532, -79.3832),
            new City("Mexico City", "Mexico City", "Mexico", "MX", 19.4326, -99.1332),
            new City("Sao Paulo", "Sao Paulo", "Brazil", "BR", -23.5505, -46.6333),
            new City("Buenos Aires", "Buenos Aires", "Argentina", "AR", -34.6037, -58.3816),
            new City("Reykjavik", "Capital Region", "Iceland", "IS", 64.1466, -21.9426));

    private Cities() {
    }

    /** Cities whose name, or "name, country", the query names (case and spacing ignored). */
    static List<City> byName(String query) {
        String q = normalize(query);
        List<City> found = new ArrayList<>();
        if (q.isEmpty()) {
            return found;
        }
        for (City city : ALL) {
            String name = normalize(city.name);
            if (name.contains(q) || q.startsWith(name) || normalize(city.formattedAddress()).equals(q)) {
                found.add(city);
            }
        }
        return found;
    }

    /** The listed city nearest to the point (great-circle distance). */
    static City nearest(double lat, double lng) {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City city : ALL) {
            double d = distanceKm(lat, lng, city.lat, city.lng);
            if (d < bestDistance) {
                bestDistance = d;
                best = city;
            }
        }
        return best;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String normalize(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
