/*
 * Holds a booking's chosen services as Items, each with add-ons and per-finger designs, plus one
 * hands choice (both or one, left or right) shared by every item. Static classifiers read
 * pricing_unit, flags and keyword matches on category and name to put a service in the extension
 * family, the nail art family, or neither. Price, duration and label methods branch on that
 * family. Prices arrive as possibly formatted strings and are parsed leniently, with anything
 * unreadable counting as zero. Totals and labels read hands at call time, so changing it changes
 * every later result.
 */
package tech.bellevo.nailsera.client;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared booking cart: a list of chosen services with their add-ons and
 * per-finger designs, plus the hands choice that applies to the whole booking.
 *
 * Service families (see {@link #isExtension} / {@link #isNailArt}):
 * EXTENSION = price quotes one hand unless marked for both (sometimes with a
 * custom "both hands" price); needs hands. NAIL ART = priced per nail, and
 * which fingers carry a design is a choice we ask.
 */
public final class BookingCart {

    /**
     * Five codes per hand, in the same order as the five FINGER_NAMES.
     */
    public static final String[] LEFT = { "L1", "L2", "L3", "L4", "L5" };
    public static final String[] RIGHT = { "R1", "R2", "R3", "R4", "R5" };
    public static final String[] FINGER_NAMES = { "Thumb", "Index", "Middle", "Ring", "Pinky" };

    /**
     * Checked before EXTENSION and wins over it, so "acrylic removal" is not an extension.
     * Patterns run on lower-cased text with find(), so any substring hit counts; only "tips" needs
     * word boundaries.
     */
    private static final Pattern NOT_EXTENSION = Pattern.compile(
            "nail art|removal|manicure|pedicure|cuticle|paraffin|polish on natural|natural nails|gel polish|"
                    + "shellac|facial|wax|threading|massage|hair|spa");
    private static final Pattern EXTENSION = Pattern.compile(
            "extension|acrylic|sculpt|overlay|infill|refill|fill[- ]?in|\\btips\\b|press[- ]?on");
    /**
     * Consulted only after "nail art" is found, to drop combined services such as "nail art with
     * manicure".
     */
    private static final Pattern NOT_ART = Pattern.compile(
            "manicure|pedicure|removal|extension|gel polish|natural nails|facial|wax|threading|massage|"
                    + "hair|spa|press[- ]?on|refill");

    /**
     * One chosen service: nails is an explicit count where 0 means use the hands default, fingers
     * maps a finger code to its chosen design in pick order, and design is free text read by
     * designsLine.
     */
    public static final class Item {
        public final JSONObject service;
        public int nails;
        public final List<JSONObject> addons = new ArrayList<>();
        public final Map<String, JSONObject> fingers = new LinkedHashMap<>();
        public String design = "";

        public Item(JSONObject service) {
            this.service = service;
        }
    }

    public final List<Item> items = new ArrayList<>();
    /**
     * Only "one" means a single hand in nail counts and labels, while extension doubling requires
     * exactly "both".
     */
    public String hands = "both"; // "both" | "one"
    /**
     * handsLabel reads this only when hands is "one"; "right" gives Right and any other value
     * gives Left.
     */
    public String handSide = "left";

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Also resets the hands choice, so a fresh booking starts at both hands, left side.
     */
    public void clear() {
        items.clear();
        hands = "both";
        handSide = "left";
    }

    /**
     * Appends without checking contains, so the same service can appear twice.
     */
    public Item add(JSONObject service) {
        Item it = new Item(service);
        items.add(it);
        return it;
    }

    public boolean contains(JSONObject service) {
        for (Item it : items)
            if (sameService(it.service, service))
                return true;
        return false;
    }

    public void remove(Item item) {
        items.remove(item);
    }

    // ── classification ──

    private static String unit(JSONObject s) {
        // Anything other than hand, nail or service becomes "", which tells the classifiers to
        // infer the family from text.
        String u = s.optString("pricing_unit", "").trim().toLowerCase(Locale.ROOT);
        return u.equals("hand") || u.equals("nail") || u.equals("service") ? u : "";
    }

    private static String hay(JSONObject s) {
        // Category "Nails" and name "Gel Extension" give "nails gel extension".
        return (s.optString("category_name", "") + " " + s.optString("name", "")).toLowerCase(Locale.ROOT);
    }

    public static boolean isNailsCategory(JSONObject s) {
        return hay(s).contains("nail");
    }

    /** Extension is priced per hand, sometimes with a custom combined price for both. */
    public static boolean isExtension(JSONObject s) {
        // The order is: an explicit unit decides, then a nails category is required, then the
        // custom flag, then the veto, then the positive keywords. "Nails Acrylic Refill" passes on
        // "acrylic"; "Nails Gel Polish" is vetoed.
        String u = unit(s);
        if (u.equals("hand"))
            return true;
        if (!u.isEmpty())
            return false;
        if (!isNailsCategory(s))
            return false;
        if (s.optInt("is_custom_extension", 0) == 1)
            return true;
        String h = hay(s);
        if (NOT_EXTENSION.matcher(h).find())
            return false;
        return EXTENSION.matcher(h).find();
    }

    /** Nail art pricing is per nail; which fingers carry a design is a choice we ask. */
    public static boolean isNailArt(JSONObject s) {
        // Unit "hand" fails here, and an inferred extension is ruled out before the flag, so no
        // service is ever both extension and nail art.
        String u = unit(s);
        if (u.equals("nail"))
            return true;
        if (!u.isEmpty())
            return false;
        if (isExtension(s))
            return false;
        if (s.optInt("is_nail_art", 0) == 1)
            return true;
        String h = hay(s);
        return h.contains("nail art") && !NOT_ART.matcher(h).find();
    }

    public static boolean isArtAddon(JSONObject addon) {
        return addon.optInt("is_nail_art", 0) == 1;
    }

    /** Nail-art add-ons of a service; a nail-art service without any offers itself. */
    public static List<JSONObject> fingerDesigns(JSONObject s) {
        // When a nail-art service has no art add-ons, the service itself becomes the one design
        // choice; itemDuration skips it by reference so its time is not counted twice.
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = s.optJSONArray("addons");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject ad = a.optJSONObject(i);
                if (ad != null && isArtAddon(ad))
                    out.add(ad);
            }
        }
        if (out.isEmpty() && isNailArt(s))
            out.add(s);
        return out;
    }

    /**
     * Same filter as fingerDesigns but inverted, and without the fallback to the service.
     */
    public static List<JSONObject> plainAddons(JSONObject s) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = s.optJSONArray("addons");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject ad = a.optJSONObject(i);
                if (ad != null && !isArtAddon(ad))
                    out.add(ad);
            }
        }
        return out;
    }

    /**
     * Any add-on at all triggers customizing, even for a service in neither family.
     */
    public static boolean needsCustomizing(JSONObject s) {
        JSONArray a = s.optJSONArray("addons");
        return isExtension(s) || isNailArt(s) || (a != null && a.length() > 0);
    }

    /**
     * Finger designs alone also require a hands choice, even on a service in neither family.
     */
    public boolean needsHands() {
        for (Item it : items)
            if (isExtension(it.service) || isNailArt(it.service) || !it.fingers.isEmpty())
                return true;
        return false;
    }

    // ── math (prices may be formatted strings) ──

    public static double parsePrice(String raw) {
        // Null input, input with no digits, and leftovers that still fail to parse, such as
        // "1.2.3", all give 0.
        if (raw == null)
            return 0;
        // A dot counts only after a digit, so "Rs.1,500" reads 1500.
        String s = raw.replaceAll("[^0-9.]|(?<![0-9])\\.", "");
        if (s.isEmpty())
            return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Picked fingers win, then an explicit count, then 5 for one hand and 10 otherwise.
     */
    public int nailsFor(Item it) {
        if (!it.fingers.isEmpty())
            return it.fingers.size();
        if (it.nails > 0)
            return it.nails;
        return "one".equals(hands) ? 5 : 10;
    }

    /**
     * price_for_hands defaults to "one", so the price doubles unless the service says its price
     * already covers both hands.
     */
    private boolean extensionDoubles(JSONObject s) {
        return isExtension(s) && "both".equals(hands) && !"both".equalsIgnoreCase(s.optString("price_for_hands", "one"));
    }

    /**
     * An extension priced "800" on both hands gives 1600, or 1400 when both_hands_price is
     * "1,400". Nail art at "150" with one hand and no fingers picked gives 750. Designs and
     * add-ons are then added on top.
     */
    public double itemPrice(Item it) {
        JSONObject s = it.service;
        double unitPrice = parsePrice(s.optString("price", ""));
        double p;
        if (isNailArt(s)) {
            // Designed finger-by-finger → the picked designs carry the price.
            p = it.fingers.isEmpty() ? unitPrice * nailsFor(it) : 0;
        } else if (extensionDoubles(s)) {
            double custom = parsePrice(s.optString("both_hands_price", ""));
            p = custom > 0 ? custom : unitPrice * 2;
        } else {
            p = unitPrice;
        }
        // Designs add to the base for non-art services too, while for nail art they replace it.
        for (JSONObject d : it.fingers.values())
            p += parsePrice(d.optString("price", ""));
        for (JSONObject a : it.addons)
            p += parsePrice(a.optString("price", ""));
        return p;
    }

    /**
     * Reads duration_minutes, falling back to duration, then 0.
     */
    public int itemDuration(Item it) {
        JSONObject s = it.service;
        int d = s.optInt("duration_minutes", s.optInt("duration", 0));
        // Nail art at 10 minutes with one hand gives 50 minutes; at 20 minutes it stays 20.
        if (extensionDoubles(s)) {
            d *= 2;
        } else if (isNailArt(s) && d > 0 && d <= 15) {
            d *= nailsFor(it); // short durations are treated as per-nail
        }
        for (JSONObject design : it.fingers.values())
            if (design != s)
                d += Math.min(15, design.optInt("duration_minutes", 0));
        for (JSONObject a : it.addons)
            d += a.optInt("duration_minutes", 0);
        return d;
    }

    public double total() {
        double t = 0;
        for (Item it : items)
            t += itemPrice(it);
        return t;
    }

    public int totalDuration() {
        int t = 0;
        for (Item it : items)
            t += itemDuration(it);
        // Never reports less than 30 minutes, even for an empty cart.
        return Math.max(30, t);
    }

    // ── labels ──

    public String handsLabel() {
        return "one".equals(hands) ? ("right".equals(handSide) ? "Right" : "Left") + " hand" : "Both hands";
    }

    /**
     * An extension with three fingers picked reads "Both hands · 3 nails"; a single finger uses
     * "nail".
     */
    public String itemScope(Item it) {
        JSONObject s = it.service;
        if (!it.fingers.isEmpty())
            return (isExtension(s) ? handsLabel() + " · " : "") + it.fingers.size()
                    + (it.fingers.size() == 1 ? " nail" : " nails");
        if (isExtension(s))
            return handsLabel();
        if (isNailArt(s))
            return nailsFor(it) + " nails";
        return "";
    }

    /** "Name ×n" groups for the per-finger designs on an item. */
    public static String designSummary(Item it) {
        // Counts by name in first-seen order: Chrome, Chrome, Dots gives "Chrome ×2, Dots ×1".
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject d : it.fingers.values()) {
            String n = d.optString("name", "Design");
            Integer c = counts.get(n);
            counts.put(n, (c == null ? 0 : c) + 1);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(e.getKey()).append(" ×").append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Add-on names come first, then the grouped design summary.
     */
    public String addonNames(Item it) {
        StringBuilder b = new StringBuilder();
        for (JSONObject a : it.addons) {
            if (b.length() > 0)
                b.append(", ");
            b.append(a.optString("name", "Add-on"));
        }
        String d = designSummary(it);
        if (!d.isEmpty()) {
            if (b.length() > 0)
                b.append(", ");
            b.append(d);
        }
        return b.toString();
    }

    /**
     * Yields text like "Gel Extension (Both hands), Polish", with the brackets left out when the
     * scope is empty.
     */
    public String servicesLine() {
        StringBuilder b = new StringBuilder();
        for (Item it : items) {
            if (b.length() > 0)
                b.append(", ");
            b.append(it.service.optString("name", "Service"));
            String scope = itemScope(it);
            if (!scope.isEmpty())
                b.append(" (").append(scope).append(")");
        }
        return b.toString();
    }

    /** "Service: design" for items with a chosen design. */
    public String designsLine() {
        StringBuilder b = new StringBuilder();
        for (Item it : items) {
            if (it.design.isEmpty())
                continue;
            if (b.length() > 0)
                b.append(", ");
            b.append(it.service.optString("name", "Service")).append(": ").append(it.design);
        }
        return b.toString();
    }

    /** "Add-ons: <service>: <names>" for items with chosen add-ons. */
    public String addonDetails() {
        // Items without add-ons are skipped, and the prefix appears only when at least one group
        // exists.
        StringBuilder groups = new StringBuilder();
        for (Item it : items) {
            StringBuilder names = new StringBuilder();
            for (JSONObject a : it.addons) {
                if (names.length() > 0)
                    names.append(", ");
                names.append(a.optString("name", "Add-on"));
            }
            if (names.length() == 0)
                continue;
            if (groups.length() > 0)
                groups.append(" · ");
            groups.append(it.service.optString("name", "Service")).append(": ").append(names);
        }
        return groups.length() == 0 ? "" : "Add-ons: " + groups;
    }

    /** Hands and per-finger design payload as JSON, or "" when no item needs hands. */
    public String fingerJson() {
        // service_mode is always "same". The mode, designs, lineCount and total keys appear only
        // when some item has finger designs, with total rounded to a whole number. Any failure
        // while building returns "".
        if (!needsHands())
            return "";
        try {
            JSONObject o = new JSONObject();
            o.put("hands", hands);
            o.put("hand_side", handSide);
            o.put("service_mode", "same");
            JSONObject designs = new JSONObject();
            StringBuilder art = new StringBuilder();
            double fingerTotal = 0;
            int lines = 0;
            for (Item it : items) {
                for (Map.Entry<String, JSONObject> e : it.fingers.entrySet()) {
                    JSONObject d = new JSONObject();
                    d.put("name", e.getValue().optString("name", "Design"));
                    d.put("price", e.getValue().optString("price", ""));
                    designs.put(e.getKey(), d);
                    fingerTotal += parsePrice(e.getValue().optString("price", ""));
                    lines++;
                }
                String d = designSummary(it);
                if (!d.isEmpty())
                    art.append(art.length() > 0 ? ", " : "").append(d);
            }
            if (designs.length() > 0) {
                o.put("mode", "per_finger");
                o.put("designs", designs);
                o.put("lineCount", lines);
                o.put("total", Math.round(fingerTotal));
            }
            o.put("summary", handsLabel() + (art.length() == 0 ? "" : " · " + art));
            return o.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Zero and negative values give "", so free lines show no price. Otherwise the value is
     * rounded to a whole number: 1499.6 becomes "₹1,500".
     */
    public static String money(double v) {
        if (v <= 0)
            return "";
        return "₹" + java.text.NumberFormat.getIntegerInstance(new Locale("en", "IN")).format(Math.round(v));
    }

    /**
     * Ids decide when both are non-empty; otherwise names are compared ignoring case.
     */
    private static boolean sameService(JSONObject a, JSONObject b) {
        String ia = a.optString("id", "");
        String ib = b.optString("id", "");
        if (!ia.isEmpty() && !ib.isEmpty())
            return ia.equals(ib);
        return a.optString("name", "").equalsIgnoreCase(b.optString("name", ""));
    }
}
