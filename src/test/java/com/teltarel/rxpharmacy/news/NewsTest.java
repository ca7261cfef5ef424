/*
 * Checks the news screen against the local PharmacyServer in two ways. In the first, the feed's
 * three articles are listed, and choosing the "Seasonal" category in the filter dialog narrows the
 * list to two. In the second, a row that showed a thumbnail is rebound to an article without a
 * photo, and its image is cleared. Each test launches NewsActivity under the Screens.app rule and
 * waits with until for both the adapter count and laid-out view holders before it reads any
 * titles.
 */
package com.teltarel.rxpharmacy.news;

import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.Screens;
import com.teltarel.medicap.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * A new server for each test instance, handed to the rule so that the launched app talks to
     * it.
     */
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
     * wait for the holder before reading its title.
     */
    private static String titleAt(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title))
                .getText().toString();
    }

    @Test
    public void articlesAreListedAndFilteredByTheChosenCategory() throws Exception {
        NewsActivity activity = launch(NewsActivity.class);
        final RecyclerView list = activity.findViewById(R.id.article_list);
        // Both conditions are needed: the count can reach 3 before row 0 is laid out, and titleAt
        // would then fail on a null holder.
        until(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Flu season is here", titleAt(list, 0));

        // the category list arrives with the feed; the dialog offers "All" and each category
        AlertDialog dialog = null;
        // The menu item is clicked again on each pass until a dialog exists: up to 100 passes,
        // each idling the main looper and sleeping 50 ms. If no dialog ever appears, dialog stays
        // null and getListView throws.
        for (int i = 0; i < 100 && dialog == null; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_filter);
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ListView rows = dialog.getListView();
        ListAdapter names = rows.getAdapter();
        int seasonal = -1;
        // Every entry is scanned, so a repeated name resolves to its last index.
        for (int i = 0; i < names.getCount(); i++) {
            if ("Seasonal".equals(names.getItem(i))) {
                seasonal = i;
            }
        }
        // Index 0 must be "All", so the categories come after it.
        assertEquals("All", names.getItem(0));
        // performItemClick takes the position and the id; both are the found index here, and the
        // row view is passed as null.
        rows.performItemClick(null, seasonal, seasonal);

        // The second holder must also be laid out before titleAt reads position 1.
        until(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Flu season is here", titleAt(list, 0));
        assertEquals("Sunscreen and your prescriptions", titleAt(list, 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowReboundToAnArticleWithoutAPhotoShowsNoThumbnail() throws Exception {
        NewsActivity activity = launch(NewsActivity.class);
        final RecyclerView list = activity.findViewById(R.id.article_list);
        until(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        ImageView thumbnail = holder.itemView.findViewById(R.id.thumbnail);
        // Waiting for the drawable first means that the later null comes from the rebind and not
        // from an image that never loaded.
        until(() -> thumbnail.getDrawable() != null);

        // the row of the article with a photo is bound to the next one, which has none, as a scroll does
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, 1);
        assertEquals("Storing medicines at home", ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        assertNull(thumbnail.getDrawable());
    }
}
