package callavel.ru.features;

import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;

import callavel.ru.App;
import callavel.ru.Phone;
import callavel.ru.api.ApiDataManager;
import callavel.ru.api.ApiProfile;
import callavel.ru.managers.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * People as the server lists them are synced into the local store and read back whole;
 * a sync updates a person's row of that list instead of adding one, and the followers' and the
 * followings' rows of one person are kept apart.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleStoreTest {

    @Test
    public void syncedPeopleReadBackAndResyncUpdatesTheirRow() {
        Phone.User anna = Phone.newUser("Анна Хранитель");
        Phone.User boris = Phone.newUser("Борис Тверской"); // registered from Тверь, Россия
        Phone.api("follow/add", "app_token", boris.token, "uid", String.valueOf(anna.id));
        Phone.signIn(anna);
        ApiDataManager store = App.getDataManager();
        if (!store.isOpen()) store.open();

        store.syncPeople(followers(), "follower");
        ApiProfile stored = only(store.getFollowers(null), boris.id);
        assertEquals("Борис Тверской", stored.name);
        assertEquals("Тверь", stored.town);
        assertEquals("Россия", stored.country);
        // A person with no rating yet reads "0.0".
        assertEquals("0.0", stored.rating);

        // Anna rates Boris and follows him back: his follower row is updated, his following row is a new one
        Phone.api("user/toggleRate", "app_token", anna.token, "uid", String.valueOf(boris.id), "mark", "4");
        Phone.api("follow/add", "app_token", anna.token, "uid", String.valueOf(boris.id));
        // only() fails on two rows, so a resync that added Boris again instead of updating his row
        // would fail here.
        store.syncPeople(followers(), "follower");
        // Followings are stored under "following" and must not touch his follower row.
        store.syncPeople(followings(), "following");
        assertEquals("4.0", only(store.getFollowers(null), boris.id).rating);
        assertEquals("Тверь", only(store.getFollowings(null), boris.id).town);
    }

    @Test
    public void infoAndEmailAreStoredBySyncAndByInsert() {
        Phone.User anna = Phone.newUser("Анна Почтова");
        Phone.User boris = Phone.newUser("Борис Писатель");
        Phone.api("follow/add", "app_token", boris.token, "uid", String.valueOf(anna.id));
        Phone.signIn(anna);
        ApiDataManager store = App.getDataManager();
        if (!store.isOpen()) store.open();
        ArrayList<ApiProfile> people = followers();
        // Info and email are set on the server's list here, so the store's handling of both fields
        // is checked.
        people.get(0).info = "Держит пауков"; // a profile that carries info and email
        people.get(0).email = boris.email;
        store.syncPeople(people, "follower");
        // The same profile is stored by insert as a following, so both write paths are read back.
        store.insertPeople(people.get(0), "following");
        for (ApiProfile stored : new ApiProfile[] {only(store.getFollowers(null), boris.id), only(store.getFollowings(null), boris.id)}) {
            assertEquals("Держит пауков", stored.info);
            assertEquals(boris.email, stored.email);
        }
    }

    private static ArrayList<ApiProfile> followers() {
        Answer a = new Answer();
        App.getCallaVelAPI().requestGetFollowers(a);
        return a.await();
    }

    private static ArrayList<ApiProfile> followings() {
        Answer a = new Answer();
        App.getCallaVelAPI().requestGetFollowings(a);
        return a.await();
    }

    /** The one stored row of that person (fails on none or on two). */
    private static ApiProfile only(List<ApiProfile> rows, int id) {
        ApiProfile found = null;
        int n = 0;
        // A null list counts as empty, which fails with 0 rows.
        for (ApiProfile p : rows != null ? rows : new ArrayList<ApiProfile>()) {
            if (p.id == id) {
                found = p;
                n++;
            }
        }
        assertEquals("rows of person " + id, 1, n);
        return found;
    }

    private static class Answer implements NetworkManager.NetworkResponse {
        final AtomicReference<Object> got = new AtomicReference<>();

        @Override
        public void onResponse(Object result) {
            got.set(result);
        }

        @Override
        public void onError(Object err) {
            // The error is kept so that await throws it on the test thread rather than in the
            // callback.
            got.set(new AssertionError("people request failed: " + err));
        }

        @SuppressWarnings("unchecked")
        ArrayList<ApiProfile> await() {
            // Waits until either callback has stored something.
            waitFor("people list", () -> got.get() != null);
            if (got.get() instanceof AssertionError) throw (AssertionError) got.get();
            return (ArrayList<ApiProfile>) got.get();
        }
    }
}
