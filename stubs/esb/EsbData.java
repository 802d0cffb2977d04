// Stand-in for the company's ESB server: the records it serves, read from its plain data file.
package esb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Users, sites, authorisers, missions, cases, PTWs, work types and hazard types, read from a text
 * file of pipe-separated lines that start with their record type; blank lines and lines starting
 * with # are skipped. Sites come before the lines that name them, missions before their PTWs.
 */
final class EsbData {

    /**
     * Keys of a site line's fields after its type word; "wind" is the site's wind status and is not
     * sent as a site field.
     */
    private static final String[] SITE_KEYS = {"id", "site_number", "county", "site_name", "latitude",
            "longitude", "wind", "site_address", "local_address", "site_location", "structure_type",
            "structure_height", "cabin_access", "mewp_access", "fall_arrest_type", "safe_to_climb_exp",
            "site_safety", "general_comments"};

    static final class User {
        final String esbCode;
        final int profile;

        User(String esbCode, int profile) {
            this.esbCode = esbCode;
            this.profile = profile;
        }
    }

    static final class Site {
        /** The site's JSON fields, keyed as the app reads them. */
        final Map<String, Object> fields = new LinkedHashMap<>();
        final String name, county, wind;
        final double lat, lon;

        Site(String[] f) {
            for (int i = 0; i < SITE_KEYS.length; i++) {
                fields.put(SITE_KEYS[i], f[i + 1]);
            }
            fields.put("id", Integer.parseInt(f[1]));
            lat = Double.parseDouble(f[5]);
            lon = Double.parseDouble(f[6]);
            fields.put("latitude", lat);
            fields.put("longitude", lon);
            wind = (String) fields.remove("wind");
            name = f[4];
            county = f[3];
        }

        /**
         * True when the text names this site by id, site number or name, ignoring case.
         */
        boolean matches(String text) {
            String t = text.trim();
            return t.equalsIgnoreCase(String.valueOf(fields.get("id")))
                    || t.equalsIgnoreCase((String) fields.get("site_number")) || t.equalsIgnoreCase(name);
        }
    }

    static final class Authoriser {
        final String name;
        final Site site;
        final double lat, lon;

        Authoriser(String name, Site site, double lat, double lon) {
            this.name = name;
            this.site = site;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /**
     * A mission or a case: its site, its state word and the safety instruction (SI), "" if none.
     */
    static final class Job {
        final String label, id, state, si;
        final Site site;

        Job(String label, String[] f, Site site) {
            this.label = label;
            this.id = f[1];
            this.site = site;
            this.state = f[3];
            this.si = f.length > 4 ? f[4] : "";
        }

        @Override
        public String toString() {
            return label + " " + id + " (" + site.name + ")";
        }
    }

    /**
     * A permit to work; its state changes to "closed" when a work on it is logged out as ended.
     */
    static final class Ptw {
        final String id;
        final Job mission;
        final int type;
        String state;

        Ptw(String id, Job mission, int type, String state) {
            this.id = id;
            this.mission = mission;
            this.type = type;
            this.state = state;
        }

        @Override
        public String toString() {
            return "PTW " + id + " (mission " + mission.id + ", " + mission.site.name + ")";
        }
    }

    final Map<String, User> users = new HashMap<>();
    final List<Site> sites = new ArrayList<>();
    final List<Authoriser> authorisers = new ArrayList<>();
    final Map<String, Job> missions = new HashMap<>();
    final Map<String, Job> cases = new HashMap<>();
    final Map<String, Ptw> ptws = new HashMap<>();
    /** Work type id to {kind (development, rigging or other), description}. */
    final Map<Integer, String[]> workTypes = new LinkedHashMap<>();
    final Map<Integer, String> hazardTypes = new LinkedHashMap<>();

    static EsbData load(Path file) throws IOException {
        EsbData d = new EsbData();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user":
                    d.users.put(f[1], new User(f[2], Integer.parseInt(f[3])));
                    break;
                case "site":
                    d.sites.add(new Site(f));
                    break;
                case "authoriser":
                    d.authorisers.add(new Authoriser(f[1], d.site(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4])));
                    break;
                case "mission":
                    d.missions.put(f[1], new Job("Mission", f, d.site(f[2])));
                    break;
                case "case":
                    d.cases.put(f[1], new Job("Case", f, d.site(f[2])));
                    break;
                case "ptw":
                    d.ptws.put(f[1], new Ptw(f[1], d.missions.get(f[2]), Integer.parseInt(f[3]), f[4]));
                    break;
                case "worktype":
                    d.workTypes.put(Integer.parseInt(f[1]), new String[]{f[2], f[3]});
                    break;
                case "hazard":
                    d.hazardTypes.put(Integer.parseInt(f[1]), f[2]);
                    break;
                default:
                    throw new IOException("Unknown record in " + file + ": " + line);
            }
        }
        return d;
    }

    Site site(String id) {
        for (Site s : sites) {
            if (String.valueOf(s.fields.get("id")).equals(id)) {
                return s;
            }
        }
        throw new IllegalArgumentException("No site " + id);
    }

    /**
     * The mission with this id, else the case with it (an internal id stands for both), else null.
     */
    Job job(String id) {
        Job job = missions.get(id);
        return job != null ? job : cases.get(id);
    }

    /**
     * True when the work type id has this kind in the data.
     */
    boolean isKind(int type, String kind) {
        String[] t = workTypes.get(type);
        return t != null && t[0].equals(kind);
    }
}
