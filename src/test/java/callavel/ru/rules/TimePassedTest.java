package callavel.ru.rules;

import static org.junit.Assert.assertEquals;

import callavel.ru.App;
import callavel.ru.R;
import callavel.ru.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Utils.timePassed (the age of an object's last operation): whole minutes, hours, days, each up to its boundary. */
@RunWith(RobolectricTestRunner.class)
public class TimePassedTest {

    @Test
    public void unitChangesAtTheHourAndTheDay() {
        assertEquals(text(R.string.time_passed_minutes, 0), Utils.timePassed(59));
        assertEquals(text(R.string.time_passed_minutes, 59), Utils.timePassed(3599));
        assertEquals(text(R.string.time_passed_hours, 1), Utils.timePassed(3600));
        assertEquals(text(R.string.time_passed_hours, 23), Utils.timePassed(86399));
        assertEquals(text(R.string.time_passed_days, 1), Utils.timePassed(86400));
    }

    private static String text(int id, long n) {
        return App.appContext.getString(id, n);
    }
}
