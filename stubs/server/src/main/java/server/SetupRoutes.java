/*
 * Stand-in for the app's backend: setup, modules and their definitions (forms, timekeeping,
 * language packs), GPS settings, carrier info, custom lists, and the logo and icon files.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class SetupRoutes {

    private SetupRoutes() {
    }

    static void register(StubServer server, ServerState state) {
        server.route("GET", "/api/v1/setup", true, call -> {
            ServerState.User u = call.user;
            // Every setup hands out a fresh block of entity ids: the app restarts its counter at
            // CounterBase each time it saves a setup.
            long base = u.nextCounterBase;
            u.nextCounterBase += u.counterBlock;
            JsonObject o = new JsonObject();
            o.addProperty("UserId", String.valueOf(u.id));
            o.addProperty("CompanyName", Json.str(state.company, "CompanyName"));
            o.add("Theme", Json.obj(state.company, "Theme").deepCopy());
            o.addProperty("Layout", Json.str(state.company, "Layout"));
            o.addProperty("SmallLogoUrl", state.baseUrl() + "/files/logo-small.png");
            o.addProperty("MediumLogoUrl", state.baseUrl() + "/files/logo-medium.png");
            o.addProperty("LargeLogoUrl", state.baseUrl() + "/files/logo-large.png");
            o.addProperty("CounterBase", base);
            o.addProperty("CounterMax", base + u.counterBlock - 1);
            o.addProperty("HandsetSecurityLevel", Json.str(state.company, "HandsetSecurityLevel"));
            call.ok(o);
        });
        server.route("GET", "/files/((logo|icon)-[0-9a-z-]+\\.png)", false, call -> {
            String name = call.group(1);
            if (name.startsWith("icon-") && !state.modules.containsKey(Long.valueOf(name.split("-")[1]))) {
                call.error(404, "404", "No such file");
                return;
            }
            call.send(200, "image/png", state.image(name));
        });

        server.route("GET", "/api/v1/modules", true, call -> {
            JsonArray list = new JsonArray();
            for (JsonObject m : state.modulesOf(call.user)) {
                list.add(state.moduleSummary(m));
            }
            JsonObject o = new JsonObject();
            o.add("Modules", list);
            o.add("DeletedModuleIds", new JsonArray());
            call.ok(o);
        });
        server.route("GET", "/api/v1/module/(\\d+)", true, call -> {
            JsonObject m = state.modules.get(call.longGroup(1));
            if (m == null || !state.moduleVisible(m, call.user)) {
                call.error(403, "50", "Module is not available for the user");
                return;
            }
            call.ok(state.moduleSummary(m));
        });
        server.route("GET", "/api/v1/form/active/id/(\\d+)", true, call -> {
            JsonObject m = visibleModule(call, state);
            if (m == null) {
                return;
            }
            if (!"Form".equals(Json.str(m, "Type"))) {
                call.error(400, "12", "Requested module is not a form module");
                return;
            }
            call.ok(state.moduleFull(m));
        });
        server.route("GET", "/api/v1/timekeeping/id/(\\d+)", true, call -> {
            JsonObject m = visibleModule(call, state);
            if (m == null) {
                return;
            }
            if (!"TimeKeeping".equals(Json.str(m, "Type"))) {
                call.error(404, "11", "Requested module is not a timekeeping module");
                return;
            }
            call.ok(state.moduleFull(m));
        });
        server.route("GET", "/api/v1/forms/langpack/(\\d+)/([^/]+)", true, call -> {
            JsonObject m = visibleModule(call, state);
            if (m == null) {
                return;
            }
            JsonObject pack = languagePack(state, m, call.group(2));
            if (pack == null) {
                call.error(404, "37", "Language pack not found");
                return;
            }
            JsonObject o = new JsonObject();
            o.add("LanguagePack", pack);
            call.ok(o);
        });
        server.route("GET", "/api/v1/gps/settings", true, call -> call.ok(state.gpsSettings.deepCopy()));
        server.route("POST", "/api/v1/carrierinfo", true, call -> {
            JsonObject body = call.jsonObject();
            body.addProperty("ReceivedFrom", call.user.userName);
            state.carrierInfos.add(body);
            call.noContent();
        });

        server.route("GET", "/api/v1/custom-lists/definitions/(\\d+)", true, call -> {
            JsonObject list = state.customLists.get(call.longGroup(1));
            if (list == null) {
                call.error(404, "56", "Custom list definition does not exist");
                return;
            }
            call.ok(list.deepCopy());
        });
        server.route("POST", "/api/v1/custom-lists/getdata/(\\d+)", true, call -> customListData(call, state, false));
        server.route("POST", "/api/v1/custom-lists/get-unique-data/(\\d+)", true, call -> customListData(call, state, true));
    }

    private static JsonObject visibleModule(StubServer.Call call, ServerState state) throws IOException {
        JsonObject m = state.modules.get(call.longGroup(1));
        if (m == null) {
            call.error(404, "11", "Requested module not found");
            return null;
        }
        if (!state.moduleVisible(m, call.user)) {
            call.error(403, "50", "Module is not available for the user");
            return null;
        }
        return m;
    }

    /**
     * The module's default pack is its own form's text; other cultures come from seed.json.
     * Keys: "P:n" for pages, "P:n;F:m" for fields, "P:n;F:m;SF:k" for section fields.
     */
    private static JsonObject languagePack(ServerState state, JsonObject module, String culture) {
        long id = module.get("CompanyModuleId").getAsLong();
        JsonObject pack = null;
        if (culture.equals(Json.str(module, "DefaultLangPack"))) {
            pack = new JsonObject();
            pack.addProperty("Caption", Json.str(module, "Name"));
            pack.addProperty("Description", Json.str(module, "Description"));
            JsonObject translations = new JsonObject();
            JsonObject form = Json.obj(Json.obj(module, "Settings"), "Form");
            for (JsonElement p : Json.arr(form, "Pages")) {
                JsonObject page = p.getAsJsonObject();
                String pagePath = "P:" + Json.lng(page, "Index", -1);
                translations.add(pagePath, item(page));
                for (JsonElement f : Json.arr(page, "Fields")) {
                    JsonObject field = f.getAsJsonObject();
                    String fieldPath = pagePath + ";F:" + Json.lng(field, "Index", -1);
                    translations.add(fieldPath, item(field));
                    for (JsonElement sf : Json.arr(Json.obj(field, "Section"), "Fields")) {
                        JsonObject sectionField = sf.getAsJsonObject();
                        translations.add(fieldPath + ";SF:" + Json.lng(sectionField, "Index", -1), item(sectionField));
                    }
                }
            }
            pack.add("Translations", translations);
        } else {
            for (JsonObject p : state.languagePacks) {
                if (Json.lng(p, "CompanyModuleId", -1) == id && culture.equals(Json.str(p, "Culture"))) {
                    pack = p.deepCopy();
                }
            }
            if (pack == null) {
                return null;
            }
        }
        pack.addProperty("CompanyModuleId", id);
        pack.addProperty("Culture", culture);
        pack.addProperty("Version", Json.str(module, "Version"));
        String modified = Json.str(module, "ModifiedDate");
        pack.addProperty("ModifiedTimestamp", modified == null ? 0 : Instant.parse(modified).toEpochMilli());
        return pack;
    }

    private static JsonObject item(JsonObject container) {
        JsonObject o = new JsonObject();
        o.addProperty("Caption", Json.str(container, "Caption"));
        JsonObject lookup = Json.obj(container, "LookupValues");
        if (lookup != null) {
            o.add("LookupValues", lookup.deepCopy());
        }
        return o;
    }

    /** One page of rows (or of distinct values of one column) matching the filters and search. */
    private static void customListData(StubServer.Call call, ServerState state, boolean unique) throws IOException {
        long id = call.longGroup(1);
        JsonObject list = state.customLists.get(id);
        if (list == null) {
            call.error(404, "56", "Custom list definition does not exist");
            return;
        }
        if (call.text().trim().isEmpty()) {
            call.error(400, "64", "Custom list request body does not exist");
            return;
        }
        JsonObject request = call.jsonObject();
        int pageIndex = (int) Json.lng(request, "PageIndex", 0);
        int pageSize = (int) Json.lng(request, "PageSize", 0);
        if (pageIndex < 0) {
            call.error(400, "58", "Invalid page index");
            return;
        }
        if (pageSize <= 0 || pageSize > 1000) {
            call.error(400, "59", "Invalid page size");
            return;
        }
        Map<Integer, String> types = new LinkedHashMap<>();
        JsonObject definition = Json.obj(list, "Definition");
        for (JsonElement c : Json.arr(definition, "Columns")) {
            JsonObject column = c.getAsJsonObject();
            types.put((int) Json.lng(column, "Index", -1), Json.str(column, "DataType"));
        }
        List<List<String>> rows = new ArrayList<>(state.customListRows.get(id));
        for (JsonElement f : Json.arr(request, "Filters")) {
            JsonObject filter = f.getAsJsonObject();
            int column = (int) Json.lng(filter, "ColumnIndex", -1);
            if (!types.containsKey(column)) {
                call.error(400, "65", "Invalid filter condition");
                return;
            }
            if (types.get(column) != null && !"Text".equals(types.get(column))) {
                call.error(400, "57", "Filter column is not text");
                return;
            }
            String value = Json.str(filter, "Value");
            rows.removeIf(row -> value == null || !value.equalsIgnoreCase(cell(row, column)));
        }
        JsonObject search = Json.obj(request, "Search");
        if (search != null) {
            int column = (int) Json.lng(search, "ColumnIndex", -1);
            String value = Json.str(search, "Value").toLowerCase();
            rows.removeIf(row -> cell(row, column) == null || !cell(row, column).toLowerCase().contains(value));
        }
        List<JsonObject> data = new ArrayList<>();
        if (unique) {
            long column = request.has("UniqueColumnIndex") && !request.get("UniqueColumnIndex").isJsonNull()
                    ? Json.lng(request, "UniqueColumnIndex", -1) : Json.lng(definition, "UniqueColumnIndex", -1);
            TreeSet<String> distinct = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (List<String> row : rows) {
                if (cell(row, (int) column) != null) {
                    distinct.add(cell(row, (int) column));
                }
            }
            for (String value : distinct) {
                JsonArray values = new JsonArray();
                values.add(value((int) column, value));
                JsonObject row = new JsonObject();
                row.add("ColumnValues", values);
                data.add(row);
            }
        } else {
            if (request.has("SortColumnIndex") && !request.get("SortColumnIndex").isJsonNull()) {
                int column = (int) Json.lng(request, "SortColumnIndex", 0);
                rows.sort(Comparator.comparing(row -> cell(row, column) == null ? "" : cell(row, column), String.CASE_INSENSITIVE_ORDER));
            }
            for (List<String> row : rows) {
                JsonArray values = new JsonArray();
                for (int i = 0; i < row.size(); i++) {
                    if (row.get(i) != null) {
                        values.add(value(i, row.get(i)));
                    }
                }
                JsonObject o = new JsonObject();
                o.add("ColumnValues", values);
                data.add(o);
            }
        }
        int from = Math.min(data.size(), pageIndex * pageSize);
        int to = Math.min(data.size(), from + pageSize);
        JsonObject o = new JsonObject();
        o.addProperty("Version", Json.str(list, "Version"));
        o.add("Data", Json.array(data.subList(from, to)));
        call.ok(o);
    }

    private static String cell(List<String> row, int column) {
        return column >= 0 && column < row.size() ? row.get(column) : null;
    }

    private static JsonObject value(int column, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("ColumnIndex", column);
        o.addProperty("Value", value);
        return o;
    }
}
