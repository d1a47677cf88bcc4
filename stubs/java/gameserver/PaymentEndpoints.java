/*
 * Stand-in for the game's server (not rebuilt here): the endpoints of one area of the game
 * server stand-in, GameServer. Each answers from the request and the stand-in's own state.
 * Payment: the product catalogue, store and Ralnevan transactions (a store receipt must carry the
 * store's signature under the app's public key, which the session's setting hands the client),
 * virtual currency balances and purchases, bought quantities and lot boxes.
 */
package gameserver;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class PaymentEndpoints {

    /** The session's setting entry with the app's public key for store receipts. */
    private static final String PUBLIC_KEY = "android_game_base64_encoded_public_key";

    /** id, currency_id (1 Ralnevan, 3 the store, 100 and up virtual), type (0 normal, 1 lot), price, group, store SKU. */
    private static final Object[][] PRODUCTS = {
            {1, 3, 0, 120, 10, "coin_100"},
            {2, 3, 0, 600, 10, "coin_500"},
            {11, 1, 0, 100, 20, null},
            {101, 100, 0, 50, 30, null},
            {102, 101, 0, 30, 30, null},
            {201, 100, 1, 100, 40, null},
    };

    private PaymentEndpoints() {}

    static void register(final GameServer server) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The app's key pair lives with the store; the server only knows the public half.
        server.setting().put(PUBLIC_KEY, Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        final Map<String, JSONObject> transactions = server.map("payment.transactions");
        final Map<String, Integer> bought = server.map("payment.bought");
        final Map<String, Integer> balances = server.map("payment.balances");
        balances.put("100", 1000);
        balances.put("101", 500);
        final Map<String, Integer> rounds = server.map("payment.lotRounds");
        final Map<String, Object> savedData = server.map("payment.savedData");

        server.route("GET", "/v[12]/payment/products", new GameServer.Handler() {
            @Override
            public GameServer.Response handle(GameServer.Request request) throws Exception {
                boolean v1 = request.path.startsWith("/v1");
                int currency = v1 ? 1 : Integer.parseInt(request.queryParam("currency_id"));
                int type = v1 ? ("true".equals(request.queryParam("lot")) ? 1 : 0) : Integer.parseInt(request.queryParam("type"));
                int page = Integer.parseInt(request.queryParam("page"));
                int ipp = Integer.parseInt(request.queryParam("ipp"));
                JSONArray list = new JSONArray();
                for (Object[] product : PRODUCTS) {
                    if ((Integer) product[1] == currency && (Integer) product[2] == type) {
                        list.put(product(product));
                    }
                }
                JSONArray pageList = new JSONArray();
                for (int i = (page - 1) * ipp; i < Math.min(list.length(), page * ipp); ++i) {
                    pageList.put(list.get(i));
                }
                return GameServer.Response.ok(new JSONObject().put("products", pageList).put("total", list.length()).put("page", page));
            }
        });
        server.route("GET", "/v2/payment/product/(\\d+)", new GameServer.Handler() {
            @Override
            public GameServer.Response handle(GameServer.Request request) throws Exception {
                Object[] product = find(Integer.parseInt(group(request, "/v2/payment/product/(\\d+)", 1)));
                if (product == null || !String.valueOf(product[1]).equals(request.queryParam("currency_id"))) {
                    return GameServer.Response.error(404, "PRODUCT_NOT_FOUND", "no such product for this currency");
                }
                return GameServer.Response.ok(new JSONObject().put("product", product(product)));
            }
        });

        // Transactions: created, then completed with a receipt or ended by an action.
        GameServer.Handler create = new GameServer.Handler() {
            @Override
            public GameServer.Response handle(GameServer.Request request) throws Exception {
                JSONObject body = request.json();
                Object[] product = find(body.optInt("product_id"));
                if (product == null) {
                    return GameServer.Response.error(404, "PRODUCT_NOT_FOUND", "no such product");
                }
                String id = "t" + (transactions.size() + 1);
                transactions.put(id, new JSONObject(body.toString()).put("transaction_id", id).put("status", "created"));
                GameServer.Response response = GameServer.Response.ok(new JSONObject().put("transaction_id", id));
                // The Ralnevan route reads its answers as they come.
                response.cooked = !request.path.startsWith("/v1");
                return response;
            }
        };
        server.route("POST", "/v[12]/payment/transaction", create);
        server.route(null, "/v[12]/payment/transaction/([^/]+)", new GameServer.Handler() {
            @Override
            public GameServer.Response handle(GameServer.Request request) throws Exception {
                JSONObject transaction = transactions.get(group(request, "/v[12]/payment/transaction/([^/]+)", 1));
                if (transaction == null) {
                    return GameServer.Response.error(404, "TRANSACTION_NOT_FOUND", "no such transaction");
                }
                if (!"created".equals(transaction.getString("status"))) {
                    return GameServer.Response.error(409, "TRANSACTION_INVALID", "the transaction is " + transaction.getString("status"));
                }
                JSONObject body = request.json();
                if (body.has("action")) {
                    transaction.put("status", body.getInt("action") == 0 ? "cancelled" : "aborted");
                    return GameServer.Response.ok(transaction);
                }
                JSONObject iab = body.optJSONObject("iab");
                if (iab != null && !validReceipt(transaction, iab)) {
                    return GameServer.Response.error(400, "PLATFORM_RECEIPT_INVALID", "the receipt does not verify");
                }
                transaction.put("status", "completed").put("recovery", body.optBoolean("recovery"));
                bought.merge(String.valueOf(transaction.getInt("product_id")), transaction.optInt("quantity", 1), Integer::sum);
                return GameServer.Response.ok(transaction);
            }

            private boolean validReceipt(JSONObject transaction, JSONObject iab) throws Exception {
                JSONObject receipt = new JSONObject(iab.getString("receipt"));
                Object[] product = find(transaction.getInt("product_id"));
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(server.setting().getString(PUBLIC_KEY))));
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initVerify(key);
                signature.update(iab.getString("receipt").getBytes("UTF-8"));
                return signature.verify(Base64.getDecoder().decode(iab.getString("signature")))
                        && receipt.getString("productId").equals(product[5])
                        && receipt.getString("developerPayload").startsWith(product[0] + ":" + transaction.getString("transaction_id") + ":");
            }
        });
        server.route("DELETE", "/v2/payment/product_transaction/(\\d+)", new GameServer.Handler() {
            @Override
            public GameServer.Response handle(GameServer.Request request) throws Exception {
                int productId = Integer.parseInt(group(request, "/v2/payment/product_transaction/(\\d+)", 1));
                int closed = 0;
                for (JSONObject transaction : transactions.values()) {
                    if (transaction.getInt("product_id") == productId && "created".equals(transaction.getString("status"))) {
                        transaction.put("status", "aborted");
                        ++closed;
                    }
                }
                return GameServer.Response.ok(new JSONObject().put("product_id", productId).put("closed", closed));
            }
        });

        // Virtual currency.
        server.route("GET", "/v2/virtual_currency/balances/([\\d,]+)", new GameServer.Handler() {
            @Override
            public GameServer.Response handle(GameServer.Request request) throws Exception {
                JSONArray list = new JSONArray();
                for (String id : group(request, "/v2/virtual_currency/balances/([\\d,]+)", 1).split(",")) {
                    if (!balances.containsKey(id)) {
                        return GameServer.Response.error(404, "CURRENCY_ID_NOT_FOUND", "no currency " + id);
                    }
                    list.put(new JSONObject().put("currency_id", Integer.parseInt(id)).put("remaining", balances.get(id)));
                }
                return GameServer.Response.ok(new JSONObject().put("balances", list));
            }
        });
        server.route(null, "/v2/virtual_currency(/[^/]+)?", new GameServer.Handler() {
            @Override
            public GameServer.Response handle(GameServer.Request request) throws Exception {
                JSONObject body = request.json();
                String currency = String.valueOf(body.getInt("client_virtual_currency_id"));
                Object[] product = find(body.getInt("product_id"));
                if (product == null || !String.valueOf(product[1]).equals(currency)) {
                    return GameServer.Response.error(404, "PRODUCT_NOT_FOUND", "no such product for this currency");
                }
                int cost = (Integer) product[3] * body.getInt("quantity");
                if (!balances.containsKey(currency) || balances.get(currency) < cost) {
                    return GameServer.Response.error(409, "INSUFFICIENT_LOTS", "the balance is too low");
                }
                balances.put(currency, balances.get(currency) - cost);
                bought.merge(String.valueOf(product[0]), body.getInt("quantity"), Integer::sum);
                JSONObject answer = new JSONObject().put("product_id", product[0]).put("quantity", body.getInt("quantity"))
                        .put("currency_id", Integer.parseInt(currency)).put("remaining", balances.get(currency));
                if (body.has("player_saved_data")) {
                    // The named entries: POST replaces them all, PATCH sets those the data holds.
                    JSONObject data = body.getJSONObject("player_saved_data");
                    JSONObject saved = new JSONObject();
                    for (String name : request.path.substring("/v2/virtual_currency/".length()).split(",")) {
                        if (data.has(name)) {
                            savedData.put(name, data.get(name));
                        } else if ("POST".equals(request.method)) {
                            savedData.remove(name);
                        }
                        saved.put(name, savedData.containsKey(name) ? savedData.get(name) : JSONObject.NULL);
                    }
                    answer.put("player_saved_data", saved);
                }
                return GameServer.Response.ok(answer);
            }
        });
        server.route("GET", "/v2/payment/products_bought_quantity_by_group/([\\d,]+)", new GameServer.Handler() {
            @Override
            public GameServer.Response handle(GameServer.Request request) throws Exception {
                JSONArray list = new JSONArray();
                for (String group : group(request, "/v2/payment/products_bought_quantity_by_group/([\\d,]+)", 1).split(",")) {
                    int quantity = 0;
                    for (Object[] product : PRODUCTS) {
                        Integer count = bought.get(String.valueOf(product[0]));
                        if (String.valueOf(product[4]).equals(group) && count != null) {
                            quantity += count;
                        }
                    }
                    list.put(new JSONObject().put("group_key", Integer.parseInt(group)).put("bought_quantity", quantity));
                }
                return GameServer.Response.ok(new JSONObject().put("bought_quantities", list));
            }
        });

        // Lot boxes: round r of a box holds r of each of its three items; the player's box starts at round 1.
        server.route(null, "/v1/payment/lot_products/(\\d+)/(box_master|player_box|player_box/upgrade)", new GameServer.Handler() {
            @Override
            public GameServer.Response handle(GameServer.Request request) throws Exception {
                String id = group(request, "/v1/payment/lot_products/(\\d+)/.*", 1);
                Object[] product = find(Integer.parseInt(id));
                if (product == null || (Integer) product[2] != 1) {
                    return GameServer.Response.error(404, "PRODUCT_NOT_FOUND", "no lot product " + id);
                }
                if (request.path.endsWith("/box_master")) {
                    return GameServer.Response.ok(box(id, Integer.parseInt(request.queryParam("round"))));
                }
                Integer round = rounds.get(id);
                if (round == null) {
                    round = 1;
                }
                if (request.path.endsWith("/upgrade")) {
                    round += 1;
                }
                rounds.put(id, round);
                return GameServer.Response.ok(box(id, round));
            }
        });
    }

    private static String group(GameServer.Request request, String regex, int group) {
        Matcher matcher = Pattern.compile(regex).matcher(request.path);
        matcher.matches();
        return matcher.group(group);
    }

    private static Object[] find(int id) {
        for (Object[] product : PRODUCTS) {
            if ((Integer) product[0] == id) {
                return product;
            }
        }
        return null;
    }

    private static JSONObject product(Object[] product) throws Exception {
        return new JSONObject().put("id", product[0]).put("currency_id", product[1]).put("type", product[2])
                .put("price", product[3]).put("group_key", product[4]).put("platform_product_id", product[5] == null ? "" : product[5]);
    }

    private static JSONObject box(String id, int round) throws Exception {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int item = 1; item <= 3; ++item) {
            items.add(new JSONObject().put("item_id", Integer.parseInt(id) * 10 + item).put("quantity", round));
        }
        return new JSONObject().put("lot_product_id", Integer.parseInt(id)).put("round", round).put("items", new JSONArray(items));
    }
}
