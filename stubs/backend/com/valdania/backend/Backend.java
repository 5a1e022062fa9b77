// Stand-in for the app's backend (with BackendServer): the state and rules. Venues, spots, menus
// and code books come from the seed file; clients, sessions, orders, messages, actions and error
// reports are made while it runs.
package com.valdania.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.valdania.b2c.api.DateTypeAdapter;
import com.valdania.to.ResultStatusTO;
import com.valdania.to.OrderResultStatusTO;
import com.valdania.to.SignInResultStatusTO;
import com.valdania.to.action.v01.ActionStateTypeTO;
import com.valdania.to.action.v01.ActionTO;
import com.valdania.to.client.v01.ClientSessionHistoryTO;
import com.valdania.to.client.v01.ClientSessionTO;
import com.valdania.to.client.v01.ClientTO;
import com.valdania.to.client.v01.ClientVenueHistoryTO;
import com.valdania.to.client.v01.CodeBookListTO;
import com.valdania.to.menu.v01.MenuItemDetailTO;
import com.valdania.to.menu.v01.MenuTO;
import com.valdania.to.message.v01.MessageStateTypeTO;
import com.valdania.to.message.v01.MessageTO;
import com.valdania.to.message.v01.MessageTypeTO;
import com.valdania.to.operator.v01.CheckInTypeTO;
import com.valdania.to.operator.v01.SpotBaseTO;
import com.valdania.to.operator.v01.SpotGroupBaseTO;
import com.valdania.to.operator.v01.SpotGroupTO;
import com.valdania.to.operator.v01.SpotTO;
import com.valdania.to.operator.v01.VenueAllowedActionTO;
import com.valdania.to.operator.v01.VenueAllowedCheckInTypeTO;
import com.valdania.to.operator.v01.VenueAllowedLanguageTO;
import com.valdania.to.operator.v01.VenueBaseTO;
import com.valdania.to.operator.v01.VenueStateTypeTO;
import com.valdania.to.operator.v01.VenueTO;
import com.valdania.to.order.v01.OrderBaseTO;
import com.valdania.to.order.v01.OrderItemStateTypeTO;
import com.valdania.to.order.v01.OrderItemTO;
import com.valdania.to.order.v01.OrderStateTypeTO;
import com.valdania.to.order.v01.OrderTO;
import com.valdania.to.order.v01.PriceTO;
import com.valdania.to.system.v01.FeApplicationErrorTO;
import com.valdania.to.system.v01.ImageTO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

class Backend {

    /**
     * errorCode values besides ResultStatusTO.OK and INVALID_CREDENTIALS. The app treats every
     * value other than OK as a failure.
     */
    static final Integer ITEMS_NOT_AVAILABLE = 2;
    static final Integer EMPTY_ORDER = 3;
    static final Integer USER_EXISTS = 4;
    static final Integer NOT_ALLOWED = 5;

    /**
     * The callers' Gson set-up: dates as DateTypeAdapter writes them, byte[] as an array of
     * numbers.
     */
    static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();

    /**
     * The format of getVenueHistory's checkInOffsetDate, as OrderMsgHandler writes it.
     */
    private static final String OFFSET_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * An unknown or closed session. Its class name in the 500 body is what Request looks for.
     */
    static class SessionTokenNotValid extends RuntimeException {
        SessionTokenNotValid(String token) {
            super("Session token not valid: " + token);
        }
    }

    /**
     * The seed file, read with GSON. Venues, spot groups and menus are in the app's own TO
     * shapes; menu items may also carry MenuItemDetailTO's fields.
     */
    static class Seed {
        String minimumAppVersion;
        List<JsonObject> clients;
        CodeBookListTO codeBooks;
        // language code -> English text -> text in that language
        Map<String, Map<String, String>> translations;
        List<SeedImage> images;
        List<SeedVenue> venues;
    }

    static class SeedImage {
        Long id;
        String color;
    }

    static class SeedVenue {
        Boolean partner;
        VenueTO venue;
        List<SpotGroupBaseTO> spotGroups;
        JsonObject menu;
    }

    private static class Venue {
        VenueTO to;
        boolean partner;
        List<SpotGroupBaseTO> groups;
        MenuTO menu;
        int orderCount;
    }

    private static class Spot {
        Venue venue;
        SpotGroupBaseTO group;
        SpotBaseTO to;
    }

    private static class Item {
        Venue venue;
        MenuItemDetailTO to;
    }

    private static class Session {
        ClientSessionTO to;
        String imei;
        String language;
        List<OrderTO> orders = new ArrayList<>();
        List<MessageTO> messages = new ArrayList<>();
        List<ActionTO> actions = new ArrayList<>();
    }

    private final Seed seed;
    private final Map<Long, Venue> venues = new LinkedHashMap<>();
    private final Map<Long, Spot> spots = new HashMap<>();
    // by token in lower case: a QR code carries its spot's token in lower case (the app reads
    // SpotID=[a-z0-9-]+), so tokens match in any letter case
    private final Map<String, Spot> spotsByToken = new HashMap<>();
    private final Map<Long, Item> items = new HashMap<>();
    private final Map<String, Item> itemsByUuid = new HashMap<>();
    private final Map<Long, byte[]> images = new HashMap<>();
    // the clients as signUp posted them (ClientTO's JSON, password included)
    private final List<JsonObject> clients = new ArrayList<>();
    // imei -> GCM registration id
    private final Map<String, String> terminals = new HashMap<>();
    // session token -> session, oldest first
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<FeApplicationErrorTO> errorReports = new ArrayList<>();
    // ids of sessions, orders, order items, messages and actions
    private long lastId;

    static Seed load(Path file) throws IOException {
        return GSON.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Seed.class);
    }

    Backend(Seed seed) throws IOException {
        this.seed = seed;
        clients.addAll(seed.clients);
        for (SeedImage image : seed.images) {
            images.put(image.id, png(Integer.decode(image.color)));
        }
        for (SeedVenue seedVenue : seed.venues) {
            Venue venue = new Venue();
            venue.to = seedVenue.venue;
            venue.partner = Boolean.TRUE.equals(seedVenue.partner);
            venue.groups = seedVenue.spotGroups;
            venues.put(venue.to.getId(), venue);
            for (SpotGroupBaseTO group : venue.groups) {
                for (SpotBaseTO spotTO : group.getSpots()) {
                    Spot spot = new Spot();
                    spot.venue = venue;
                    spot.group = group;
                    spot.to = spotTO;
                    spots.put(spotTO.getId(), spot);
                    spotsByToken.put(spotTO.getToken().toLowerCase(Locale.ROOT), spot);
                }
            }
            addItems(venue, seedVenue.menu.getAsJsonArray("menuCategories"), seedVenue.menu.get("currency").getAsString());
            venue.menu = GSON.fromJson(seedVenue.menu, MenuTO.class);
        }
    }

    /**
     * Indexes the items of the categories and of their sub categories. Items take the menu's
     * currency, and categories get empty lists where the seed leaves them out, since the app
     * walks both lists without a null check.
     */
    private void addItems(Venue venue, JsonArray categories, String currency) {
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject();
            if (!category.has("menuItems")) {
                category.add("menuItems", new JsonArray());
            }
            if (!category.has("subCategories")) {
                category.add("subCategories", new JsonArray());
            }
            for (JsonElement itemElement : category.getAsJsonArray("menuItems")) {
                JsonObject itemJson = itemElement.getAsJsonObject();
                if (!itemJson.has("currency")) {
                    itemJson.addProperty("currency", currency);
                }
                Item item = new Item();
                item.venue = venue;
                item.to = GSON.fromJson(itemJson, MenuItemDetailTO.class);
                items.put(item.to.getId(), item);
                itemsByUuid.put(item.to.getUUID(), item);
            }
            addItems(venue, category.getAsJsonArray("subCategories"), currency);
        }
    }

    /**
     * A 64x64 PNG of one colour, given as 0xRRGGBB.
     */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Answers one call, named by its service and method, e.g. "userService/signIn". Returns a
     * String for the calls the app reads as text, null for an empty body, and otherwise an object
     * or JSON tree to be written with GSON. Throws IllegalArgumentException or
     * IllegalStateException for a refused call, SessionTokenNotValid for a bad session token,
     * SecurityException for a bad sign token and UnsupportedOperationException for an unknown
     * call.
     */
    synchronized Object call(String call, Map<String, String> p, String body) {
        switch (call) {
            case "userService/isApplicationSupported":
                return String.valueOf(isApplicationSupported(p));
            case "userService/registerTerminal":
                terminals.put(p.get("imei"), p.get("gcmRegistrationId"));
                return new ResultStatusTO(ResultStatusTO.OK);
            case "userService/signUp":
                return signUp(GSON.fromJson(body, JsonObject.class));
            case "userService/signIn": {
                JsonObject credentials = GSON.fromJson(body, JsonObject.class);
                return signIn(text(credentials, "email"), text(credentials, "password"));
            }
            case "userService/signInFacebook":
                return signInFacebook(p.get("facebookId"), p.get("email"));
            case "userService/getClient":
                return client(clientBySignToken(p.get("signToken")));
            case "userService/signOut":
                return signOut(p.get("email"), p.get("signToken"));
            case "userService/resetPassword":
                return resetPassword(p.get("email"));
            case "userService/changeLanguage":
                return changeLanguage(session(p), p.get("language"));
            case "userService/getCodeBooks":
                return localized(seed.codeBooks, session(p).language);
            case "userService/getCodeBooksByLanguage":
                return localized(seed.codeBooks, p.get("language") == null ? null : p.get("language").toUpperCase());
            case "userService/checkIn":
                return checkIn(spot(p.get("spotToken")), CheckInTypeTO.QR_CODES, p);
            case "userService/checkInUsingSpotId":
                return checkInUsingSpotId(p);
            case "userService/changeSpot":
                return changeSpot(session(p), spot(p.get("spotToken")));
            case "userService/checkOut":
                return checkOut(session(p));
            case "venueService/getSpotByToken": {
                Spot spot = spot(p.get("spotToken"));
                return localized(spotTO(spot), language(spot.venue, p.get("language")));
            }
            case "venueService/validateSpotToken": {
                Spot spot = spotsByToken.get(String.valueOf(p.get("spotToken")).toLowerCase(Locale.ROOT));
                return String.valueOf(spot != null && Boolean.TRUE.equals(spot.to.getActive()));
            }
            case "venueService/getVenueDetail": {
                Session session = session(p);
                return localized(venues.get(session.to.getVenueId()).to, session.language);
            }
            case "venueService/getVenueDetailById": {
                Venue venue = venue(p.get("venueId"));
                return localized(venue.to, language(venue, p.get("language")));
            }
            case "venueService/areActiveOperationsAllowed": {
                VenueTO venue = venues.get(session(p).to.getVenueId()).to;
                return String.valueOf(Boolean.TRUE.equals(venue.getSupportsActiveOperations())
                        && Boolean.TRUE.equals(venue.getActiveOperationsEnabled()));
            }
            case "venueService/getMenu": {
                Session session = session(p);
                return localized(venues.get(session.to.getVenueId()).menu, session.language);
            }
            case "venueService/getMenuByVenueId": {
                Venue venue = venue(p.get("venueId"));
                return localized(venue.menu, language(venue, p.get("language")));
            }
            case "venueService/getMenuItemDetail": {
                Session session = session(p);
                Item item = item(p.get("menuItemId"));
                if (!item.venue.to.getId().equals(session.to.getVenueId())) {
                    throw new IllegalArgumentException("Menu item " + item.to.getId() + " is not on this venue's menu");
                }
                return itemDetail(item, session.language);
            }
            case "venueService/getMenuItemDetailById": {
                Item item = item(p.get("menuItemId"));
                return itemDetail(item, language(item.venue, p.get("language")));
            }
            case "venueService/getMenuItemDetailByUUID": {
                Item item = itemByUuid(p.get("menuItemUUID"));
                return itemDetail(item, language(item.venue, p.get("language")));
            }
            case "venueService/getVenueByMenuItemUUID": {
                Item item = itemByUuid(p.get("menuItemUUID"));
                return localized(item.venue.to, language(item.venue, p.get("language")));
            }
            case "venueService/searchVenuesEligibleForCheckIn":
                return searchEligibleForCheckIn(Double.parseDouble(p.get("clientPositionLatitude")),
                        Double.parseDouble(p.get("clientPositionLongitude")));
            case "venueService/searchPartnershipVenues":
                return search(p, true);
            case "venueService/searchVenues":
                return search(p, false);
            case "venueService/getSpotGroupsForVenue":
                return spotGroups(venue(p.get("venueId")));
            case "venueService/getRecentlyCheckedInVenues":
                return recentVenues(p.get("imei"));
            case "venueService/getImage":
                return image(Long.valueOf(p.get("imageId")));
            case "orderService/calculatePrice":
                return calculatePrice(session(p), GSON.fromJson(body, OrderBaseTO.class));
            case "orderService/createOrder":
                return createOrder(session(p), GSON.fromJson(body, OrderBaseTO.class));
            case "orderService/createMessage":
                return createMessage(session(p), body);
            case "orderService/createActionRequest":
                return createActionRequest(session(p), p.get("actionTypeCode"));
            case "orderService/getVenueHistory":
                return venueHistory(p);
            case "orderService/getSessionHistory":
                return sessionHistory(Long.valueOf(p.get("sessionId")));
            case "orderService/getOrderSummary":
                return orderSummary(p.get("imei"), Long.valueOf(p.get("venueId")));
            case "staffService/setOrderState":
                return setOrderState(p.get("evidenceNumber"), OrderStateTypeTO.valueOf(p.get("orderState")));
            case "systemService/reportFeApplicationError":
                errorReports.add(GSON.fromJson(body, FeApplicationErrorTO.class));
                return "true";
            default:
                throw new UnsupportedOperationException("No such call: " + call);
        }
    }

    // --------- clients

    /**
     * True when majorVersion.minorVersion is at least the seed's minimum, e.g. 1.9 against 1.5.
     * The system property backend.minimumAppVersion, read on each call, replaces the seed's
     * minimum while it is set: tests use it to have the app told that it is obsolete.
     */
    private boolean isApplicationSupported(Map<String, String> p) {
        String[] minimum = System.getProperty("backend.minimumAppVersion", seed.minimumAppVersion).split("\\.");
        int major = Integer.parseInt(p.get("majorVersion"));
        int minor = Integer.parseInt(p.get("minorVersion"));
        int minimumMajor = Integer.parseInt(minimum[0]);
        return major > minimumMajor || (major == minimumMajor && minor >= Integer.parseInt(minimum[1]));
    }

    /**
     * Refuses a second account on one e-mail or one Facebook id.
     */
    private ResultStatusTO signUp(JsonObject client) {
        String email = text(client, "email");
        String facebookId = text(client, "facebookId");
        for (JsonObject other : clients) {
            if ((!isEmpty(email) && email.equalsIgnoreCase(text(other, "email")))
                    || (!isEmpty(facebookId) && facebookId.equals(text(other, "facebookId")))) {
                return new ResultStatusTO(USER_EXISTS, "A client with this e-mail already exists");
            }
        }
        client.remove("signToken");
        clients.add(client);
        return new ResultStatusTO(ResultStatusTO.OK);
    }

    private SignInResultStatusTO signIn(String email, String password) {
        JsonObject client = clientByEmail(email);
        if (client == null || password == null || !password.equals(text(client, "password"))) {
            return new SignInResultStatusTO(ResultStatusTO.INVALID_CREDENTIALS, "Invalid e-mail or password");
        }
        return signedIn(client);
    }

    /**
     * Finds the client by Facebook id, or by e-mail, in which case the Facebook id is added to that
     * client. An unknown one gets INVALID_CREDENTIALS, after which the app signs it up.
     */
    private SignInResultStatusTO signInFacebook(String facebookId, String email) {
        JsonObject found = null;
        for (JsonObject client : clients) {
            if (!isEmpty(facebookId) && facebookId.equals(text(client, "facebookId"))) {
                found = client;
            }
        }
        if (found == null && !isEmpty(email)) {
            found = clientByEmail(email);
            if (found != null) {
                found.addProperty("facebookId", facebookId);
            }
        }
        if (found == null) {
            return new SignInResultStatusTO(ResultStatusTO.INVALID_CREDENTIALS, "Unknown Facebook account");
        }
        return signedIn(found);
    }

    /**
     * Each sign-in gives a new sign token, which replaces the previous one.
     */
    private SignInResultStatusTO signedIn(JsonObject client) {
        String signToken = UUID.randomUUID().toString();
        client.addProperty("signToken", signToken);
        SignInResultStatusTO status = new SignInResultStatusTO(ResultStatusTO.OK);
        status.setSignToken(signToken);
        return status;
    }

    private ClientTO signOut(String email, String signToken) {
        JsonObject client = clientByEmail(email);
        if (client == null || isEmpty(signToken) || !signToken.equals(text(client, "signToken"))) {
            throw new SecurityException("Unauthorized");
        }
        client.remove("signToken");
        return client(client);
    }

    /**
     * Gives a known client a new password, which the log shows in place of the e-mail a real
     * backend would send.
     */
    private SignInResultStatusTO resetPassword(String email) {
        JsonObject client = clientByEmail(email);
        if (client == null) {
            return new SignInResultStatusTO(ResultStatusTO.INVALID_CREDENTIALS, "Unknown e-mail");
        }
        String password = UUID.randomUUID().toString().substring(0, 8);
        client.addProperty("password", password);
        System.out.println("backend: new password for " + email + ": " + password);
        return new SignInResultStatusTO(ResultStatusTO.OK);
    }

    private JsonObject clientByEmail(String email) {
        for (JsonObject client : clients) {
            if (!isEmpty(email) && email.equalsIgnoreCase(text(client, "email"))) {
                return client;
            }
        }
        return null;
    }

    private JsonObject clientBySignToken(String signToken) {
        for (JsonObject client : clients) {
            if (!isEmpty(signToken) && signToken.equals(text(client, "signToken"))) {
                return client;
            }
        }
        throw new SecurityException("Unauthorized");
    }

    /**
     * The client without its password.
     */
    private ClientTO client(JsonObject client) {
        ClientTO to = GSON.fromJson(client, ClientTO.class);
        to.setPassword(null);
        return to;
    }

    // --------- sessions

    private Session session(Map<String, String> p) {
        String token = p.get("sessionToken");
        Session session = sessions.get(token);
        if (session == null || !Boolean.TRUE.equals(session.to.getActive())) {
            throw new SessionTokenNotValid(token);
        }
        return session;
    }

    /**
     * Opens a session at the spot. The body of the refusal for an inactive venue says "Venue not
     * active", which the app looks for.
     */
    private JsonElement checkIn(Spot spot, CheckInTypeTO type, Map<String, String> p) {
        checkActive(spot.venue);
        if (!Boolean.TRUE.equals(spot.to.getActive())) {
            throw new IllegalArgumentException("Spot " + spot.to.getId() + " is not active");
        }
        if (p.get("gcmRegistrationId") != null) {
            terminals.put(p.get("imei"), p.get("gcmRegistrationId"));
        }
        Session session = new Session();
        session.imei = p.get("imei");
        session.language = language(spot.venue, p.get("language"));
        session.to = new ClientSessionTO();
        session.to.setId(++lastId);
        session.to.setVenueId(spot.venue.to.getId());
        session.to.setSessionToken(UUID.randomUUID().toString());
        session.to.setActive(true);
        session.to.setCheckIn(new Date());
        session.to.setSpot(spotTO(spot));
        session.to.setCheckInTypeTO(type);
        sessions.put(session.to.getSessionToken(), session);
        return localized(session.to, session.language);
    }

    /**
     * The check-in type must be one the venue allows. Without spotCheckInId (an automatic
     * check-in) the session gets the venue's first active spot.
     */
    private JsonElement checkInUsingSpotId(Map<String, String> p) {
        Venue venue = venue(p.get("venueId"));
        checkActive(venue);
        CheckInTypeTO type = CheckInTypeTO.valueOf(p.get("checkInType"));
        boolean allowed = false;
        for (VenueAllowedCheckInTypeTO allowedType : venue.to.getVenueAllowedCheckInTypes()) {
            allowed |= allowedType.getCheckInTypeTO() == type;
        }
        if (!allowed) {
            throw new IllegalArgumentException("Check-in type " + type + " is not allowed in venue " + venue.to.getId());
        }
        Spot spot = null;
        if (p.get("spotCheckInId") != null) {
            spot = spots.get(Long.valueOf(p.get("spotCheckInId")));
            if (spot == null || spot.venue != venue) {
                throw new IllegalArgumentException("Unknown spot " + p.get("spotCheckInId") + " in venue " + venue.to.getId());
            }
        } else {
            for (SpotGroupBaseTO group : venue.groups) {
                for (SpotBaseTO spotTO : group.getSpots()) {
                    if (spot == null && Boolean.TRUE.equals(spotTO.getActive())) {
                        spot = spots.get(spotTO.getId());
                    }
                }
            }
            if (spot == null) {
                throw new IllegalArgumentException("Venue " + venue.to.getId() + " has no active spot");
            }
        }
        return checkIn(spot, type, p);
    }

    private JsonElement changeSpot(Session session, Spot spot) {
        if (!spot.venue.to.getId().equals(session.to.getVenueId())) {
            throw new IllegalArgumentException("Spot " + spot.to.getId() + " is in another venue");
        }
        if (spot.to.getId().equals(session.to.getSpot().getId())) {
            throw new IllegalArgumentException("The session is already at spot " + spot.to.getId());
        }
        if (!Boolean.TRUE.equals(spot.to.getActive())) {
            throw new IllegalArgumentException("Spot " + spot.to.getId() + " is not active");
        }
        session.to.setSpot(spotTO(spot));
        return localized(session.to, session.language);
    }

    private JsonElement checkOut(Session session) {
        session.to.setActive(false);
        session.to.setCheckOut(new Date());
        return localized(session.to, session.language);
    }

    private ResultStatusTO changeLanguage(Session session, String language) {
        for (VenueAllowedLanguageTO allowed : venues.get(session.to.getVenueId()).to.getVenueAllowedLanguages()) {
            if (allowed.getCode().equalsIgnoreCase(language)) {
                session.language = allowed.getCode().toUpperCase();
                return new ResultStatusTO(ResultStatusTO.OK);
            }
        }
        return new ResultStatusTO(NOT_ALLOWED, "Language " + language + " is not allowed in this venue");
    }

    // --------- venues

    private Venue venue(String venueId) {
        return known(venues.get(Long.valueOf(venueId)), "venue " + venueId);
    }

    private Spot spot(String token) {
        return known(spotsByToken.get(String.valueOf(token).toLowerCase(Locale.ROOT)), "spot token " + token);
    }

    private Item item(String menuItemId) {
        return known(items.get(Long.valueOf(menuItemId)), "menu item " + menuItemId);
    }

    private Item itemByUuid(String uuid) {
        return known(itemsByUuid.get(uuid), "menu item UUID " + uuid);
    }

    private static <T> T known(T found, String what) {
        if (found == null) {
            throw new IllegalArgumentException("Unknown " + what);
        }
        return found;
    }

    private static void checkActive(Venue venue) {
        if (venue.to.getVenueStateType() != VenueStateTypeTO.ACTIVE) {
            throw new IllegalStateException("Venue not active: " + venue.to.getId());
        }
    }

    /**
     * MenuItemDetailTO plus the "uuid" that the app's MenuItemDetailExtendedTO reads.
     */
    private JsonObject itemDetail(Item item, String language) {
        JsonObject detail = localized(item.to, language).getAsJsonObject();
        detail.addProperty("uuid", item.to.getUUID());
        return detail;
    }

    private static VenueBaseTO base(Venue venue) {
        return GSON.fromJson(GSON.toJsonTree(venue.to), VenueBaseTO.class);
    }

    private static SpotTO spotTO(Spot spot) {
        SpotGroupTO group = new SpotGroupTO();
        group.setName(spot.group.getName());
        group.setVenueBaseTO(base(spot.venue));
        SpotTO to = new SpotTO();
        to.setId(spot.to.getId());
        to.setName(spot.to.getName());
        to.setActive(spot.to.getActive());
        to.setPinCode(spot.to.getPinCode());
        to.setToken(spot.to.getToken());
        to.setCheckInIds(spot.to.getCheckInIds());
        to.setSpotGroup(group);
        return to;
    }

    /**
     * The venue's spot groups with their active spots.
     */
    private JsonElement spotGroups(Venue venue) {
        List<SpotGroupTO> groups = new ArrayList<>();
        for (SpotGroupBaseTO seedGroup : venue.groups) {
            SpotGroupTO group = new SpotGroupTO();
            group.setName(seedGroup.getName());
            group.setVenueBaseTO(base(venue));
            List<SpotBaseTO> active = new ArrayList<>();
            for (SpotBaseTO spot : seedGroup.getSpots()) {
                if (Boolean.TRUE.equals(spot.getActive())) {
                    active.add(spot);
                }
            }
            group.setSpots(active);
            groups.add(group);
        }
        return localized(groups, language(venue, null));
    }

    /**
     * Active venues whose check-in radius (maxDistanceForCheckIn metres) holds the client,
     * nearest first.
     */
    private JsonArray searchEligibleForCheckIn(double latitude, double longitude) {
        List<Venue> found = new ArrayList<>();
        for (Venue venue : venues.values()) {
            if (venue.to.getVenueStateType() == VenueStateTypeTO.ACTIVE && venue.to.getLatitude() != null
                    && venue.to.getMaxDistanceForCheckIn() != null
                    && distance(venue, latitude, longitude) <= venue.to.getMaxDistanceForCheckIn()) {
                found.add(venue);
            }
        }
        sortByDistance(found, latitude, longitude);
        return baseList(found);
    }

    /**
     * Venues shown in search (only partners when asked) whose name or address contains
     * searchText in any letter case, within mapCenterMaxDistance kilometres of the map centre
     * when both are given, nearest to the client first when its position is given.
     */
    private JsonArray search(Map<String, String> p, boolean partnersOnly) {
        String text = isEmpty(p.get("searchText")) ? null : p.get("searchText").toLowerCase();
        boolean byMap = p.get("mapCenterLatitude") != null && p.get("mapCenterMaxDistance") != null;
        List<Venue> found = new ArrayList<>();
        for (Venue venue : venues.values()) {
            VenueTO to = venue.to;
            if (!Boolean.TRUE.equals(to.getShowInVenueSearch()) || (partnersOnly && !venue.partner)) {
                continue;
            }
            if (text != null && !to.getName().toLowerCase().contains(text)
                    && (to.getAddress() == null || !to.getAddress().toLowerCase().contains(text))) {
                continue;
            }
            if (byMap && (to.getLatitude() == null || distance(venue, Double.parseDouble(p.get("mapCenterLatitude")),
                    Double.parseDouble(p.get("mapCenterLongitude"))) > 1000 * Double.parseDouble(p.get("mapCenterMaxDistance")))) {
                continue;
            }
            found.add(venue);
        }
        if (p.get("clientPositionLatitude") != null) {
            sortByDistance(found, Double.parseDouble(p.get("clientPositionLatitude")),
                    Double.parseDouble(p.get("clientPositionLongitude")));
        }
        return baseList(found);
    }

    /**
     * The venues of this device's sessions, last checked in first.
     */
    private JsonArray recentVenues(String imei) {
        Set<Venue> found = new LinkedHashSet<>();
        List<Session> all = new ArrayList<>(sessions.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).imei != null && all.get(i).imei.equals(imei)) {
                found.add(venues.get(all.get(i).to.getVenueId()));
            }
        }
        return baseList(found);
    }

    private JsonArray baseList(Collection<Venue> found) {
        JsonArray list = new JsonArray();
        for (Venue venue : found) {
            list.add(localized(base(venue), language(venue, null)));
        }
        return list;
    }

    private static void sortByDistance(List<Venue> found, final double latitude, final double longitude) {
        found.sort((a, b) -> Double.compare(a.to.getLatitude() == null ? Double.MAX_VALUE : distance(a, latitude, longitude),
                b.to.getLatitude() == null ? Double.MAX_VALUE : distance(b, latitude, longitude)));
    }

    /**
     * Great-circle distance in metres.
     */
    private static double distance(Venue venue, double latitude, double longitude) {
        double dLat = Math.toRadians(venue.to.getLatitude() - latitude);
        double dLng = Math.toRadians(venue.to.getLongitude() - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(venue.to.getLatitude())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * ImageTO plus the "uuid" that GetImageTask caches the image under.
     */
    private JsonObject image(Long imageId) {
        byte[] content = images.get(imageId);
        if (content == null) {
            throw new IllegalArgumentException("Unknown image " + imageId);
        }
        ImageTO to = new ImageTO();
        to.setContent(content);
        JsonObject image = GSON.toJsonTree(to).getAsJsonObject();
        image.addProperty("uuid", UUID.nameUUIDFromBytes(("image" + imageId).getBytes(StandardCharsets.UTF_8)).toString());
        return image;
    }

    // --------- orders, messages, actions

    /**
     * The posted items priced from the session venue's menu; items not on it are refused.
     */
    private OrderBaseTO calculatePrice(Session session, OrderBaseTO order) {
        order.setPrice(price(venues.get(session.to.getVenueId()), order.getOrderItems()));
        return order;
    }

    private PriceTO price(Venue venue, Collection<OrderItemTO> orderItems) {
        BigDecimal sum = BigDecimal.ZERO;
        Set<Long> unknown = new LinkedHashSet<>();
        if (orderItems != null) {
            for (OrderItemTO orderItem : orderItems) {
                Item item = items.get(orderItem.getIdMenuItem());
                if (item == null || item.venue != venue) {
                    unknown.add(orderItem.getIdMenuItem());
                } else {
                    sum = sum.add(item.to.getPrice());
                }
            }
        }
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("Menu items not on the menu: " + unknown);
        }
        PriceTO price = new PriceTO();
        price.setPrice(sum);
        price.setCurrency(venue.menu.getCurrency());
        return price;
    }

    /**
     * Refuses an empty order (EMPTY_ORDER) and items that are not on the menu or not active
     * (ITEMS_NOT_AVAILABLE, their ids in errorMessage); otherwise keeps a NEW order priced from the
     * menu and answers its evidence number.
     */
    private JsonElement createOrder(Session session, OrderBaseTO posted) {
        Venue venue = venues.get(session.to.getVenueId());
        if (posted == null || posted.getOrderItems() == null || posted.getOrderItems().isEmpty()) {
            return orderStatus(EMPTY_ORDER, "The order has no items", null);
        }
        Set<Long> refused = new LinkedHashSet<>();
        for (OrderItemTO postedItem : posted.getOrderItems()) {
            Item item = items.get(postedItem.getIdMenuItem());
            if (item == null || item.venue != venue || !Boolean.TRUE.equals(item.to.getActive())) {
                refused.add(postedItem.getIdMenuItem());
            }
        }
        if (!refused.isEmpty()) {
            return orderStatus(ITEMS_NOT_AVAILABLE, "Menu items not available: " + refused, null);
        }
        List<OrderItemTO> orderItems = new ArrayList<>();
        for (OrderItemTO postedItem : posted.getOrderItems()) {
            OrderItemTO orderItem = new OrderItemTO();
            orderItem.setId(++lastId);
            orderItem.setIdMenuItem(postedItem.getIdMenuItem());
            orderItem.setOrderItemStateType(OrderItemStateTypeTO.NEW);
            orderItems.add(orderItem);
        }
        OrderTO order = new OrderTO();
        order.setId(++lastId);
        order.setEvidenceNumber(venue.to.getId() + "-" + String.format("%04d", ++venue.orderCount));
        order.setOrderStateType(OrderStateTypeTO.NEW);
        order.setClosed(false);
        order.setCreatedTime(new Date());
        order.setClientSessionId(session.to.getId());
        order.setSpot(session.to.getSpot());
        order.setMessageClient(posted.getMessageClient());
        order.setOrderItems(orderItems);
        order.setOrderPrice(price(venue, orderItems));
        session.orders.add(order);
        return orderStatus(ResultStatusTO.OK, null, order.getEvidenceNumber());
    }

    /**
     * The venue's staff at work (not a call the app makes): the order gets the state and the time
     * of that state, and its items become REJECTED with a rejected order, NEW with a new one,
     * CONFIRMED otherwise.
     */
    private ResultStatusTO setOrderState(String evidenceNumber, OrderStateTypeTO state) {
        for (Session session : sessions.values()) {
            for (OrderTO order : session.orders) {
                if (order.getEvidenceNumber().equals(evidenceNumber)) {
                    order.setOrderStateType(state);
                    Date now = new Date();
                    switch (state) {
                        case PROCESSED: order.setProcessedTime(now); break;
                        case ACCEPTED: order.setAcceptedTime(now); break;
                        case READY: order.setReadyTime(now); break;
                        case EXPIRED: order.setExpiredTime(now); break;
                        case REJECTED: order.setRejectedTime(now); break;
                        case CANCELED: order.setCanceledTime(now); break;
                        default: break;
                    }
                    for (OrderItemTO item : order.getOrderItems()) {
                        item.setOrderItemStateType(state == OrderStateTypeTO.REJECTED ? OrderItemStateTypeTO.REJECTED
                                : state == OrderStateTypeTO.NEW ? OrderItemStateTypeTO.NEW : OrderItemStateTypeTO.CONFIRMED);
                    }
                    return new ResultStatusTO(ResultStatusTO.OK);
                }
            }
        }
        throw new IllegalArgumentException("Unknown order " + evidenceNumber);
    }

    private static JsonElement orderStatus(Integer errorCode, String errorMessage, String evidenceNumber) {
        OrderResultStatusTO status = new OrderResultStatusTO();
        status.setErrorCode(errorCode);
        status.setEvidenceNumber(evidenceNumber);
        JsonObject json = GSON.toJsonTree(status).getAsJsonObject();
        if (errorMessage != null) {
            json.addProperty("errorMessage", errorMessage);
        }
        return json;
    }

    /**
     * The body is the message text itself.
     */
    private ResultStatusTO createMessage(Session session, String text) {
        MessageTO message = new MessageTO();
        message.setId(++lastId);
        message.setText(text);
        message.setMessageState(MessageStateTypeTO.NEW);
        message.setMessageType(MessageTypeTO.CLIENT);
        message.setSpot(session.to.getSpot());
        message.setClientSessionId(session.to.getId());
        message.setCreatedTime(new Date());
        session.messages.add(message);
        return new ResultStatusTO(ResultStatusTO.OK);
    }

    /**
     * Keeps a NEW action when the venue allows its code.
     */
    private ResultStatusTO createActionRequest(Session session, String actionTypeCode) {
        boolean allowed = false;
        for (VenueAllowedActionTO action : venues.get(session.to.getVenueId()).to.getVenueAllowedActions()) {
            allowed |= action.getCode().equals(actionTypeCode);
        }
        if (!allowed) {
            return new ResultStatusTO(NOT_ALLOWED, "Action " + actionTypeCode + " is not allowed in this venue");
        }
        ActionTO action = new ActionTO();
        action.setId(++lastId);
        action.setActionState(ActionStateTypeTO.NEW);
        action.setActionTypeCode(actionTypeCode);
        action.setSpot(session.to.getSpot());
        action.setClientSessionId(session.to.getId());
        action.setCreatedTime(new Date());
        session.actions.add(action);
        return new ResultStatusTO(ResultStatusTO.OK);
    }

    /**
     * This device's sessions at the venue, last checked in first, at most maxSessionsCount of
     * them, and only those checked in before checkInOffsetDate when it is given.
     */
    private JsonElement venueHistory(Map<String, String> p) {
        Venue venue = venue(p.get("venueId"));
        int max = p.get("maxSessionsCount") == null ? Integer.MAX_VALUE : Integer.parseInt(p.get("maxSessionsCount"));
        Date offset = null;
        if (p.get("checkInOffsetDate") != null) {
            try {
                offset = new SimpleDateFormat(OFFSET_DATE_FORMAT).parse(p.get("checkInOffsetDate"));
            } catch (ParseException e) {
                throw new IllegalArgumentException("Bad checkInOffsetDate " + p.get("checkInOffsetDate"));
            }
        }
        List<ClientSessionHistoryTO> found = new ArrayList<>();
        List<Session> all = new ArrayList<>(sessions.values());
        for (int i = all.size() - 1; i >= 0 && found.size() < max; i--) {
            Session session = all.get(i);
            if (session.imei != null && session.imei.equals(p.get("imei")) && session.to.getVenueId().equals(venue.to.getId())
                    && (offset == null || session.to.getCheckIn().before(offset))) {
                found.add(history(session));
            }
        }
        ClientVenueHistoryTO history = new ClientVenueHistoryTO();
        history.setClientSessionHistoryCollection(found);
        return localized(history, language(venue, p.get("language")));
    }

    private JsonElement sessionHistory(Long sessionId) {
        for (Session session : sessions.values()) {
            if (session.to.getId().equals(sessionId)) {
                return localized(history(session), session.language);
            }
        }
        throw new IllegalArgumentException("Unknown session " + sessionId);
    }

    private static ClientSessionHistoryTO history(Session session) {
        ClientSessionHistoryTO history = new ClientSessionHistoryTO();
        history.setClientSession(session.to);
        history.setOrders(session.orders);
        history.setMessages(session.messages);
        history.setActions(session.actions);
        return history;
    }

    /**
     * All items ordered in this device's open session at the venue, with their states, and the
     * total of those orders; null (an empty body) without such a session or without orders.
     */
    private OrderBaseTO orderSummary(String imei, Long venueId) {
        Session found = null;
        for (Session session : sessions.values()) {
            if (session.imei != null && session.imei.equals(imei) && session.to.getVenueId().equals(venueId)
                    && Boolean.TRUE.equals(session.to.getActive())) {
                found = session;
            }
        }
        if (found == null || found.orders.isEmpty()) {
            return null;
        }
        List<OrderItemTO> orderItems = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (OrderTO order : found.orders) {
            orderItems.addAll(order.getOrderItems());
            total = total.add(order.getOrderPrice().getPrice());
        }
        PriceTO price = new PriceTO();
        price.setPrice(total);
        price.setCurrency(venues.get(venueId).menu.getCurrency());
        OrderBaseTO summary = new OrderBaseTO();
        summary.setOrderItems(orderItems);
        summary.setPrice(price);
        return summary;
    }

    // --------- languages

    /**
     * The requested language when the venue allows it, otherwise the venue's default one.
     */
    private static String language(Venue venue, String requested) {
        String language = "EN";
        for (VenueAllowedLanguageTO allowed : venue.to.getVenueAllowedLanguages()) {
            if (allowed.getCode().equalsIgnoreCase(requested)) {
                return allowed.getCode().toUpperCase();
            }
            if (Boolean.TRUE.equals(allowed.getDefaultLanguage())) {
                language = allowed.getCode().toUpperCase();
            }
        }
        return language;
    }

    /**
     * The object as JSON with every text that the seed translates into the language replaced.
     * The seed's own texts are English.
     */
    private JsonElement localized(Object to, String language) {
        JsonElement json = GSON.toJsonTree(to);
        Map<String, String> texts = language == null ? null : seed.translations.get(language);
        return texts == null ? json : translate(json, texts);
    }

    private static JsonElement translate(JsonElement json, Map<String, String> texts) {
        if (json.isJsonObject()) {
            JsonObject translated = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                translated.add(entry.getKey(), translate(entry.getValue(), texts));
            }
            return translated;
        }
        if (json.isJsonArray()) {
            JsonArray translated = new JsonArray();
            for (JsonElement element : json.getAsJsonArray()) {
                translated.add(translate(element, texts));
            }
            return translated;
        }
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString() && texts.containsKey(json.getAsString())) {
            return new JsonPrimitive(texts.get(json.getAsString()));
        }
        return json;
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
