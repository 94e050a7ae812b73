// Part of the AMap SDK stand-in: it stands in for the place data behind AMap's search, geocode
// and map-label servers. Places are read from a small tab-separated file, by default
// stubs/amap-places.tsv under the working directory (system property "amap.places" names another
// one). Columns: id, name, English name, type code, type description, latitude, longitude,
// address, phone, province, city, city code, district, ad code, road.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaceStore {

    public static final class Place {
        public final String id;
        public final String name;
        public final String nameEn;
        public final String typeCode;
        public final String typeDes;
        public final double latitude;
        public final double longitude;
        public final String address;
        public final String tel;
        public final String province;
        public final String city;
        public final String cityCode;
        public final String district;
        public final String adCode;
        public final String road;

        Place(String[] f) {
            id = f[0];
            name = f[1];
            nameEn = f[2];
            typeCode = f[3];
            typeDes = f[4];
            latitude = Double.parseDouble(f[5]);
            longitude = Double.parseDouble(f[6]);
            address = f[7];
            tel = f[8];
            province = f[9];
            city = f[10];
            cityCode = f[11];
            district = f[12];
            adCode = f[13];
            road = f[14];
        }

        /**
         * The name in the language the search settings ask for.
         */
        public String title() {
            if ("en".equals(ServiceSettings.getInstance().getLanguage()) && nameEn.length() > 0) {
                return nameEn;
            }
            return name;
        }

        public PoiItem toPoiItem(int distance) {
            return new PoiItem(this, title(), distance);
        }
    }

    private static List<Place> places;

    private PlaceStore() {
    }

    public static synchronized List<Place> places() {
        if (places == null) {
            places = load(System.getProperty("amap.places", "stubs/amap-places.tsv"));
        }
        return places;
    }

    private static List<Place> load(String path) {
        List<Place> list = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\t", -1);
                if (fields.length >= 15) {
                    list.add(new Place(fields));
                }
            }
        } catch (IOException e) {
            System.err.println("AMap stand-in: no places file " + path + ": " + e.getMessage());
        }
        return Collections.unmodifiableList(list);
    }

    public static Place byId(String id) {
        for (Place place : places()) {
            if (place.id.equals(id)) {
                return place;
            }
        }
        return null;
    }

    /**
     * The nearest place within maxMetres of the point, or null.
     */
    public static Place nearest(double latitude, double longitude, double maxMetres) {
        Place best = null;
        double bestDistance = maxMetres;
        for (Place place : places()) {
            double d = distance(latitude, longitude, place.latitude, place.longitude);
            if (d <= bestDistance) {
                best = place;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * Great-circle distance in metres.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
