/*
 * Drives loaders without a LoaderManager: each gets a listener and is started directly, and its
 * first delivery from the empty database is awaited by pumping the main looper. Rows are then
 * saved, and RxDataLoader.refreshAll must make every started loader deliver again with them.
 */
package com.teltarel.rxpharmacy.db.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.loader.content.Loader;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.Order;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.data.Promotion;
import com.teltarel.rxpharmacy.db.OrderHistoryDb;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RxDataLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Deliveries are appended in arrival order, so index 0 is the initial load and later indexes
     * are reloads.
     */
    private final ArrayList<AccountLoadResult> results = new ArrayList<>();
    private final ArrayList<Object> others = new ArrayList<>();

    @Test
    public void startedLoaderDeliversTheAccountAndPharmacySavedAfterRefreshAll() throws Exception {
        RxDataLoader loader = new RxDataLoader(context);
        loader.registerListener(0, new Loader.OnLoadCompleteListener<AccountLoadResult>() {
            @Override
            public void onLoadComplete(Loader<AccountLoadResult> l, AccountLoadResult data) {
                results.add(data);
            }
        });
        loader.startLoading();
        // The first delivery comes from an empty database and is awaited only so that the next one
        // can be told apart.
        awaitResults(results, 1);

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        PharmacyInfo pharmacy = new PharmacyInfo("pharmacy-1");
        pharmacy.setName("Main Street Pharmacy");
        PharmacyDb.savePharmacy(context, db, pharmacy);
        RxQueries.saveAccount(db, new Account("pharmacy-1", "account-1"));
        RxDataLoader.refreshAll(context);
        awaitResults(results, 2);

        // Index 1 is the load that followed refreshAll.
        assertEquals("Main Street Pharmacy", results.get(1).getPharmacyInfo().getName());
        assertEquals("account-1", results.get(1).getAccount().getAccountId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refreshAllReloadsThePromotionListAndTheOrderHistory() throws Exception {
        // One listener serves two loaders with different result types, so it takes Object and each
        // loader is cast through Loader<?>, which the unchecked warning covers.
        Loader.OnLoadCompleteListener<Object> listener = new Loader.OnLoadCompleteListener<Object>() {
            @Override
            public void onLoadComplete(Loader<Object> l, Object data) {
                others.add(data);
            }
        };
        Loader<Object> promotions = (Loader<Object>) (Loader<?>) new PromotionListLoader(context);
        promotions.registerListener(0, listener);
        promotions.startLoading();
        // Each loader's first delivery is awaited before the next loader starts, so the counts 1
        // and 2 each belong to one loader.
        awaitResults(others, 1);
        Loader<Object> orders = (Loader<Object>) (Loader<?>) new OrderHistoryLoader(context);
        orders.registerListener(1, listener);
        orders.startLoading();
        awaitResults(others, 2);

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        PharmacyDb.savePharmacy(context, db, new PharmacyInfo("pharmacy-1"));
        Promotion promotion = new Promotion("promotion-1", "pharmacy-1");
        // A relevant date of 0 and an expiration of Long.MAX_VALUE keep the promotion current at
        // any clock time.
        promotion.setRelevantDate(0L);
        promotion.setExpirationDate(Long.MAX_VALUE);
        promotion.setActive(true);
        PharmacyDb.updatePromotion(db, promotion);
        RxQueries.saveAccount(db, new Account("pharmacy-1", "account-1"));
        Order order = new Order();
        order.orderId = "order-1";
        order.accountId = "account-1";
        OrderHistoryDb.saveOrderHistory(db, order);
        RxDataLoader.refreshAll(context);
        // Both loaders reload on refreshAll, which brings the total to 4.
        awaitResults(others, 4);

        // The two reloads can arrive in either order, so each is checked by its type: the Cursor
        // must hold the one saved order, and the other result is read as the promotion list.
        for (Object result : others.subList(2, 4)) {
            if (result instanceof Cursor) {
                assertEquals(1, ((Cursor) result).getCount());
            } else {
                assertEquals("promotion-1", ((List<Promotion>) result).get(0).getRecordId());
            }
        }
    }

    private void awaitResults(List<?> list, int count) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The loop stops once the count is reached, so this assertion catches a timeout and also
        // extra deliveries that arrived in the same round.
        assertEquals(count, list.size());
    }
}
