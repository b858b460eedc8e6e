/*
 * Holds the device's inbox items in memory, newest first. addItem puts a single item at the front,
 * refresh replaces all items with the service's list through fetchInbox, and getItems hands out
 * copies. Each launch creates a new manager, so items do not survive a relaunch.
 */
package re.notifica.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.model.NotificareInboxItem;
import re.notifica.util.Log;

/**
 * The device's inbox, newest first.
 */
public class NotificareInboxManager {
    private static final String TAG = NotificareInboxManager.class.getSimpleName();

    private final List<NotificareInboxItem> mItems = new ArrayList<>();

    /**
     * Adds the item, replacing one with the same id.
     */
    public void addItem(NotificareInboxItem inboxItem) {
        // Removing before inserting means re-adding an id moves its item to the front instead of
        // adding a duplicate.
        mItems.removeIf(item -> Objects.equals(item.getItemId(), inboxItem.getItemId()));
        mItems.add(0, inboxItem);
    }

    /**
     * Replaces the items with the device's inbox from the service.
     */
    public void refresh() {
        Notificare.shared().fetchInbox(new NotificareCallback<List<NotificareInboxItem>>() {
            @Override
            public void onSuccess(List<NotificareInboxItem> items) {
                // Replaced only on success, in the service's order, on the main thread; on
                // failure, the current items stay.
                mItems.clear();
                mItems.addAll(items);
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "could not refresh the inbox: " + error.getMessage());
            }
        });
    }

    public List<NotificareInboxItem> getItems() {
        // A copy, so callers can iterate or change it without touching the manager's list.
        return new ArrayList<>(mItems);
    }
}
