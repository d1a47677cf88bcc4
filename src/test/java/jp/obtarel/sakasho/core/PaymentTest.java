package jp.obtarel.sakasho.core;

import static jp.obtarel.sakasho.core.UnityHostExample.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import gameserver.GameServer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Payment jobs through PlatformBridge, against the store stand-in (unpaid) and the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Product 1 in currency 2, the currency whose products are store products; refusals shows that
     * a quantity of 2 is refused for it.
     */
    private static final String STORE_PURCHASE = "{\"productId\":1,\"currencyId\":2,\"quantity\":1}";

    @Before
    public void start() {
        UnityHostExample.start();
    }

    /**
     * Every call uses id 7 and waits for its own answer, so calls run one after another; refusals
     * uses id 8 to keep a second purchase open alongside.
     */
    private static String call(String method, String json) {
        UnityHostExample.call("jp.obtarel.sakasho.core.PlatformBridge", method, 7, json);
        return UnityHostExample.await(7);
    }

    /** A session, whose setting gives the client the app's public key for store receipts. */
    private static void signIn() {
        // Store purchase tests call this after any setPublicKey, so the session's setting already
        // carries the key the client checks receipts with.
        assertTrue(call("sakashoUserTokenCreatePlayer", "{}").startsWith("Sakasho OnSuccess"));
    }

    private static JSONObject body(String line) throws Exception {
        // Answer lines are a prefix then JSON, as in "Sakasho OnSuccess 7:{...}"; the prefix holds
        // no '{', so the first one starts the body.
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    private static GameServer.Request received(String method, String path) {
        // Walks a copy of the recorded requests and returns the first with that method and path,
        // or null when none matched, which the bad-signature test uses to show the receipt was
        // never posted.
        for (GameServer.Request request : new ArrayList<GameServer.Request>(server.received)) {
            if (request.method.equals(method) && request.path.equals(path)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void getProductsOfTheStoreAndOfAVirtualCurrency() throws Exception {
        String store = call("sakashoPaymentGetProducts", "{\"currencyId\":2,\"productType\":0,\"page\":1,\"ipp\":10}");
        // Client currency 2 reaches the server as currency_id=3 after the paging values, and its
        // products carry a platform_product_id.
        assertEquals("page=1&ipp=10&currency_id=3&type=0", server.last().query);
        assertEquals("coin_500", body(store).getJSONArray("products").getJSONObject(1).getString("platform_product_id"));

        // Currency 100 is a virtual currency; its product 101 is the one bought with it further
        // down.
        String virtual = call("sakashoPaymentGetProducts", "{\"currencyId\":100,\"productType\":0,\"page\":1,\"ipp\":10}");
        assertEquals(101, body(virtual).getJSONArray("products").getJSONObject(0).getInt("id"));
    }

    @Test
    public void getProductsUnderRalnevan() throws Exception {
        // Restarts the host with the ralnevan property on; products then come from the v1 path
        // with lot=false and no currency in the query.
        UnityHostExample.start("sakasho.ralnevan=true");
        String line = call("sakashoPaymentGetProducts", "{\"currencyId\":1,\"productType\":0,\"page\":1,\"ipp\":10}");
        assertEquals("/v1/payment/products", server.last().path);
        assertEquals("page=1&ipp=10&lot=false", server.last().query);
        assertEquals(11, body(line).getJSONArray("products").getJSONObject(0).getInt("id"));
    }

    @Test
    public void storePurchaseIsCancelledByTheUserAndReportedToTheServer() throws Exception {
        signIn();
        // With the unpaid store the buy screen ends without a purchase, but only after the
        // transaction was created on the server.
        String line = call("sakashoPaymentPurchase", STORE_PURCHASE);

        assertTrue(line, line.startsWith("Sakasho OnFailure 7:1002:"));
        JSONObject created = received("POST", "/v2/payment/transaction").json();
        assertEquals(120, created.getInt("price"));
        assertEquals("JPY", created.getString("currency_code"));
        // The cancel is reported as a PUT with action 0 on transaction t1, after which the
        // device's saved transaction map is empty.
        assertEquals("PUT /v2/payment/transaction/t1 {\"action\":0}", server.last().method + " " + server.last().path + " " + server.last().body);
        assertEquals("{\"transactions\":{}}", SakashoSystem.getFromDevice("SAKASHO_PAYMENT_TRANSACTION"));
    }

    @Test
    public void paidStorePurchaseSendsTheReceiptAndConsumesThePurchase() throws Exception {
        // Key and store are installed before signIn so that the session's setting and the store
        // use the same pair.
        PayingStore store = installPayingStore();
        signIn();
        String line = call("sakashoPaymentPurchase", STORE_PURCHASE);

        assertTrue(line, line.startsWith("Sakasho OnSuccess 7:"));
        assertEquals("completed", body(line).getString("status"));
        JSONObject iab = received("POST", "/v2/payment/transaction/t1").json().getJSONObject("iab");
        // The payload the client passed to getBuyIntent comes back inside the signed receipt,
        // carrying product 1, transaction t1, the price 120 and JPY.
        assertEquals("1:t1:120:120000000:JPY", new JSONObject(iab.getString("receipt")).getString("developerPayload"));
        // An empty owned map means the client consumed the purchase once the server accepted the
        // receipt.
        assertTrue(store.owned.isEmpty());
    }

    @Test
    public void storePurchaseWithABadSignatureIsRefused() throws Exception {
        // Two separate pairs: the setting holds one public key while the store signs with the
        // other, so the receipt fails its check before any post.
        setPublicKey(KeyPairGenerator.getInstance("RSA").generateKeyPair());
        DeviceStore.install(RuntimeEnvironment.getApplication(), new PayingStore(RuntimeEnvironment.getApplication(), KeyPairGenerator.getInstance("RSA").generateKeyPair()));
        signIn();
        String line = call("sakashoPaymentPurchase", STORE_PURCHASE);

        assertTrue(line, line.contains("\"code\":\"STORE_SERVER_ERROR\""));
        // Unlike the cancel case, the transaction t1 stays saved on the device.
        assertNull(received("POST", "/v2/payment/transaction/t1"));
        assertTrue(SakashoSystem.getFromDevice("SAKASHO_PAYMENT_TRANSACTION").contains("\"transactionId\":\"t1\""));
    }

    @Test
    public void purchaseWithVirtualCurrencyThenRemainingAndGroupedBoughtCount() throws Exception {
        // No sign-in here; the virtual currency purchase is one POST whose body carries the client
        // currency id.
        String line = call("sakashoPaymentPurchase", "{\"productId\":101,\"currencyId\":100,\"quantity\":2}");
        assertEquals("{\"product_id\":101,\"quantity\":2,\"client_virtual_currency_id\":100}", received("POST", "/v2/virtual_currency").body);
        assertEquals(900, body(line).getInt("remaining"));

        String remaining = call("sakashoPaymentGetRemainingForCurrencyIds", "{\"ids\":[100,101]}");
        // The ids become one comma-joined path segment, 100,101, in the order given; the group
        // keys below are joined the same way.
        assertEquals("/v2/virtual_currency/balances/100,101", server.last().path);
        assertEquals(500, body(remaining).getJSONArray("balances").getJSONObject(1).getInt("remaining"));

        String bought = call("sakashoPaymentGetGroupedProductBoughtCount", "{\"groupKeys\":[30,40]}");
        assertEquals("/v2/payment/products_bought_quantity_by_group/30,40", server.last().path);
        assertEquals(2, body(bought).getJSONArray("bought_quantities").getJSONObject(0).getInt("bought_quantity"));
    }

    @Test
    public void purchaseAndSave() throws Exception {
        // playerData is a JSON string inside the JSON argument, hence the double escaping; the
        // name picks the path segment, and with replace false the query carries dont_delete=true.
        String line = call("sakashoPaymentPurchaseAndSave",
                "{\"productId\":101,\"currencyId\":100,\"quantity\":1,\"names\":[\"deck\"],\"playerData\":\"{\\\"deck\\\":[3]}\",\"replace\":false}");
        assertEquals("PATCH /v2/virtual_currency/deck dont_delete=true", server.last().method + " " + server.last().path + " " + server.last().query);
        assertEquals(3, body(line).getJSONObject("player_saved_data").getJSONArray("deck").getInt(0));
    }

    @Test
    public void debitPurchaseUnderRalnevanIsCancelledByTheUser() throws Exception {
        UnityHostExample.start("sakasho.ralnevan=true");
        String line = call("sakashoPaymentPurchase", "{\"productId\":11,\"currencyId\":1,\"quantity\":1}");

        assertTrue(line, line.startsWith("Sakasho OnFailure 7:1002:"));
        assertEquals("{\"product_id\":11,\"quantity\":1}", received("POST", "/v1/payment/transaction").body);
    }

    @Test
    public void lotBoxMasterPlayerBoxAndUpgrade() throws Exception {
        // For the master, round is sent as a query value; the player's box starts at round 1 and
        // the upgrade, a PUT, moves it to 2.
        assertEquals(2, body(call("sakashoPaymentGetLotBoxMaster", "{\"id\":201,\"round\":2}")).getJSONArray("items").getJSONObject(0).getInt("quantity"));
        assertEquals("round=2", server.last().query);
        assertEquals(1, body(call("sakashoPaymentGetLotBoxForPlayer", "{\"id\":201}")).getInt("round"));
        assertEquals(2, body(call("sakashoPaymentUpgradeLotBoxForPlayer", "{\"id\":201}")).getInt("round"));
        assertEquals("PUT /v1/payment/lot_products/201/player_box/upgrade", server.last().method + " " + server.last().path);
    }

    @Test
    public void recoveryEndsATransactionLeftByACancelledPurchase() throws Exception {
        signIn();
        // The server is down when the cancel is reported, so the transaction stays saved.
        server.route("PUT", "/v2/payment/transaction/t1", request -> GameServer.Response.error(500, "INTERNAL_SERVER_ERROR", "down"));
        call("sakashoPaymentPurchase", STORE_PURCHASE);

        // With the cancel unreported, the status shows an aborted transaction, and nothing is
        // recoverable since the unpaid store owns no purchase.
        assertEquals("{\"aborted_transaction_exists\":true,\"recoverable_products\":[]}", body(call("sakashoPaymentGetPurchasingStatus", "{}")).toString());
        server.route("PUT", "/v2/payment/transaction/t1", GameServer::echo);
        // Recovery resends the cancel, checked next, and with no purchase to deliver it answers
        // empty success and error lists.
        assertEquals("{\"success\":[],\"error\":[]}", body(call("sakashoPaymentRunRecoveryProcess", "{}")).toString());
        assertEquals("PUT /v2/payment/transaction/t1 {\"action\":0}", server.last().method + " " + server.last().path + " " + server.last().body);
        // Once the cancel has gone through, the saved transaction is gone too.
        assertEquals("{\"aborted_transaction_exists\":false,\"recoverable_products\":[]}", body(call("sakashoPaymentGetPurchasingStatus", "{}")).toString());
    }

    @Test
    public void recoveryDeliversAPaidPurchaseTheServerMissed() throws Exception {
        PayingStore store = installPayingStore();
        signIn();
        // The receipt post fails, so the purchase is neither recorded by the server nor consumed,
        // and the store keeps owning it.
        server.route("POST", "/v2/payment/transaction/t1", request -> GameServer.Response.error(500, "INTERNAL_SERVER_ERROR", "down"));
        assertTrue(call("sakashoPaymentPurchase", STORE_PURCHASE).contains("\"code\":\"INTERNAL_SERVER_ERROR\""));
        // The still-owned purchase, listed by PayingStore.getPurchases, is what makes product 1
        // recoverable.
        assertEquals("{\"aborted_transaction_exists\":true,\"recoverable_products\":[{\"product_id\":1}]}", body(call("sakashoPaymentGetPurchasingStatus", "{}")).toString());

        server.route("POST", "/v2/payment/transaction/t1", GameServer::echo);
        // Recovery posts the owned purchase again; the echoed body shows the client flagged that
        // post with recovery true, and the purchase is then consumed.
        JSONObject recovered = body(call("sakashoPaymentRunRecoveryProcess", "{}")).getJSONArray("success").getJSONObject(0);
        assertEquals(1, recovered.getInt("product_id"));
        assertTrue(recovered.getJSONObject("response").getJSONObject("body").getBoolean("recovery"));
        assertTrue(store.owned.isEmpty());
    }

    @Test
    public void refusals() throws Exception {
        signIn();
        // Starts a purchase with id 8 without waiting, so it is still open when the next purchase
        // is refused; its own answer is awaited after and ends as the usual cancel.
        UnityHostExample.call("jp.obtarel.sakasho.core.PlatformBridge", "sakashoPaymentPurchase", 8, STORE_PURCHASE);
        assertTrue(call("sakashoPaymentPurchase", STORE_PURCHASE).contains("\"code\":\"ANOTHER_PROCESS_IN_PROGRESS\""));
        assertTrue(UnityHostExample.await(8).startsWith("Sakasho OnFailure 8:1002:"));

        // Currency 50 is unknown; 3, though it is the currency_id that client currency 2 is sent
        // as, is not accepted as a client id either; and a quantity of 2 for a store product is an
        // illegal argument.
        assertTrue(call("sakashoPaymentPurchase", "{\"productId\":1,\"currencyId\":50,\"quantity\":1}").contains("\"code\":\"CURRENCY_ID_NOT_FOUND\""));
        assertTrue(call("sakashoPaymentGetProducts", "{\"currencyId\":3,\"productType\":0,\"page\":1,\"ipp\":10}").contains("\"code\":\"CURRENCY_ID_NOT_FOUND\""));
        assertTrue(call("sakashoPaymentPurchase", "{\"productId\":1,\"currencyId\":2,\"quantity\":2}").contains("\"code\":\"ILLEGAL_ARGUMENT\""));
    }

    /** The device's store, paid, signing with the key that the server's setting gives the client. */
    private static PayingStore installPayingStore() throws Exception {
        // A fresh pair for each call; its public half goes into the server's setting, so signIn
        // has to follow for the client to receive it.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        setPublicKey(keys);
        PayingStore store = new PayingStore(RuntimeEnvironment.getApplication(), keys);
        DeviceStore.install(RuntimeEnvironment.getApplication(), store);
        return store;
    }

    private static void setPublicKey(KeyPair keys) throws Exception {
        // getEncoded gives the key's standard X.509 form, sent as standard Base64 under the
        // setting name the client reads.
        server.setting().put("android_game_base64_encoded_public_key",
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
    }

    /** The store, paid: the buy screen ends with a purchase signed with the app's key; it stays owned until consumed. */
    static final class PayingStore extends InAppBillingService.Store {
        /**
         * The private half signs each purchase; the public half is the one setPublicKey published.
         */
        final KeyPair keys;
        /** purchase token -> purchase data, signature */
        final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

        PayingStore(Context context, KeyPair keys) {
            super(context);
            this.keys = keys;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // The purchase token is "token-" plus the sku, so buying the same sku again replaces
            // its owned entry instead of adding one.
            String data = "{\"orderId\":\"o1\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                    + "\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"" + developerPayload + "\",\"purchaseToken\":\"token-" + sku + "\"}";
            try {
                // SHA1withRSA over the UTF-8 bytes of exactly this string; the same string goes to
                // the client and to owned, so the signature checks against the data it arrives
                // with.
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(keys.getPrivate());
                signature.update(data.getBytes(StandardCharsets.UTF_8));
                owned.put("token-" + sku, new String[] {data, Base64.getEncoder().encodeToString(signature.sign())});
            } catch (Exception e) {
                // This override declares no checked exceptions, so crypto failures are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            // The buy screen hands back RESULT_OK with response code 0, the purchase data and its
            // signature as its result.
            return buyScreen(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", owned.get("token-" + sku)[1]));
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Appends each still-owned purchase to the lists the base store answers, data and
            // signature at the same index, so recovery can find purchases not yet consumed.
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            for (String[] purchase : owned.values()) {
                answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase[0]);
                answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(purchase[1]);
            }
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Answers 0 when the token was owned and is now removed, and 8 for a token unknown or
            // already consumed.
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }
    }
}
