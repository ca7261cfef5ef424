package com.teltarel.rxpharmacy.db.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.loader.content.Loader;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RxDataLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<AccountLoadResult> results = new ArrayList<>();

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
        awaitResults(1);

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        PharmacyInfo pharmacy = new PharmacyInfo("pharmacy-1");
        pharmacy.setName("Main Street Pharmacy");
        PharmacyDb.savePharmacy(context, db, pharmacy);
        RxQueries.saveAccount(db, new Account("pharmacy-1", "account-1"));
        RxDataLoader.refreshAll(context);
        awaitResults(2);

        assertEquals("Main Street Pharmacy", results.get(1).getPharmacyInfo().getName());
        assertEquals("account-1", results.get(1).getAccount().getAccountId());
    }

    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, results.size());
    }
}
