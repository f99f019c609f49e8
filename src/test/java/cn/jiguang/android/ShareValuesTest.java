/*
 * Checks ShareValues as a typed key-value map: lookups with defaults, typed nulls, merging,
 * template filling, parcel round trips, and SharedPreferences save and load. Many tests build keys
 * holding typed nulls in two steps. They put placeholder values first, then call fillMissingFrom
 * with a map lacking those keys, which turns each such key into the null of its type. Equality
 * covers keys, values and the type of each null.
 */
package cn.jiguang.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BadParcelableException;
import android.os.Parcel;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareValuesTest {

    private static HashSet<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }

    /**
     * Writes the values, rewinds to position 0 and reads them back through CREATOR. The parcel is
     * recycled even when reading throws.
     */
    private static ShareValues roundTrip(ShareValues values) {
        Parcel parcel = Parcel.obtain();
        try {
            values.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return ShareValues.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void dictionaryGivesValuesAndDefaultsForTypedNulls() {
        ShareValues values = new ShareValues().putString("name", "a").putInt("count", 3)
                .putLong("id", 7L).putString("missing", null);

        assertEquals("a", values.getValueOrDefault("name", "x"));
        assertEquals(Integer.valueOf(3), values.getValueOrDefault("count", 0));
        assertEquals(Long.valueOf(7L), values.getValueOrDefault("id", 0L));
        // A typed null answers with the caller's default just as an absent key does, yet it still
        // makes allValuesSet false.
        assertEquals("x", values.getValueOrDefault("missing", "x"));
        assertEquals("x", values.getValueOrDefault("absent", "x"));
        assertFalse(values.allValuesSet());
        assertTrue(new ShareValues().putString("name", "a").allValuesSet());
        assertEquals(new ShareValues(values), values);
        // A typed string null is not equal to a string value under the same key.
        assertNotEquals(new ShareValues().putString("missing", "b"), new ShareValues().putString("missing", null));
    }

    @Test
    public void mergeFromOverwritesAndErasesNullsOnlyWhenAsked() {
        ShareValues other = new ShareValues().putString("a", "new").putString("b", null);

        // With erase false, other's null for b leaves the existing "old" in place, while a is
        // overwritten.
        ShareValues kept = new ShareValues().putString("a", "old").putString("b", "old").mergeFrom(other, false);
        assertEquals(new ShareValues().putString("a", "new").putString("b", "old"), kept);

        // With erase true, the same null removes b entirely. Merging from null afterwards changes
        // nothing.
        ShareValues erased = new ShareValues().putString("a", "old").putString("b", "old").mergeFrom(other, true);
        assertEquals(new ShareValues().putString("a", "new"), erased);
        assertEquals(erased, new ShareValues(erased).mergeFrom(null, true));
    }

    @Test
    public void fillMissingFromTakesOnlyOwnKeysAndNullsTheRestByType() {
        ShareValues template = new ShareValues().putString("a", "t").putInt("n", 1).putLong("l", 2L);
        ShareValues other = new ShareValues().putString("a", "o").putString("extra", "e");

        // Expected result: n and l keep their keys but not the template's values, becoming int and
        // long nulls. a takes other's value, and extra is not added because it is not a template
        // key.
        ShareValues expected = new ShareValues().putInt("n", 0).putLong("l", 0L).nullifyAll().putString("a", "o");
        assertEquals(expected, template.fillMissingFrom(other));
        // The same keys held as string nulls do not match, so the type of each null takes part in
        // equality.
        assertNotEquals(new ShareValues().putString("n", null).putString("l", null).putString("a", "o"), template);
    }

    @Test
    public void nullifyAllKeepsEachKeyAsTypedNull() {
        ShareValues values = new ShareValues().putString("s", "v").putInt("i", 1).putSerializable("set", set("x"))
                .nullifyAll();

        // nullifyAll keeps every key but swaps its value for the null of its type. The map is no
        // longer fully set, and a lookup gives the default.
        assertFalse(values.allValuesSet());
        assertNull(values.getValueOrDefault("s", null));
        // The values before nullifyAll do not matter: a string null, int 5 and an empty set
        // nullify to the same map.
        assertEquals(new ShareValues().putString("s", null).putInt("i", 5).putSerializable("set", set()).nullifyAll(),
                values);
        // String nulls for i and set differ from the int and string-set nulls that nullifyAll
        // produced.
        assertNotEquals(new ShareValues().putString("s", null).putString("i", null).putString("set", null), values);
    }

    @Test
    public void parcelRoundTripGivesEqualValues() {
        ShareValues present = new ShareValues().putString("s", "text").putInt("i", -4).putLong("l", 1L << 40)
                .putSerializable("b", Boolean.TRUE).putSerializable("f", 2.5f).putSerializable("set", set("x", "y"));
        // keys missing from `present` become typed nulls of each type
        ShareValues values = new ShareValues(present).putString("nullString", "").putInt("nullInt", 0)
                .putLong("nullLong", 0L).putSerializable("nullBool", false).putSerializable("nullFloat", 0f)
                .putSerializable("nullSet", set()).putSerializable("nullAny", null).fillMissingFrom(present);

        // The copy is equal, with the typed nulls of all seven types kept, and it still reports
        // unset values.
        ShareValues copy = roundTrip(values);
        assertEquals(values, copy);
        assertFalse(copy.allValuesSet());
        // An empty map survives the round trip as well.
        assertEquals(new ShareValues(), roundTrip(new ShareValues()));
    }

    @Test
    public void parcelCarriesOtherSerializablesAsTypedNullsAndKeepsTheEntriesAfterThem() {
        ShareValues values = new ShareValues().putSerializable("date", new Date(5L)).putString("s", "text")
                .putSerializable("mixed", new HashSet<Object>(Arrays.asList("a", 1))).putInt("i", 1);

        // A Date has no type of its own, so it comes back as a SERIALIZABLE null. A set holding a
        // non-string comes back as a STRING_SET null. s and i after them still read intact, so
        // skipping an unwritable value keeps the parcel in step.
        assertEquals(new ShareValues().putSerializable("date", NullValue.SERIALIZABLE).putString("s", "text")
                .putSerializable("mixed", NullValue.STRING_SET).putInt("i", 1), roundTrip(values));
    }

    @Test
    public void parcelWithBadLengthIsRefused() {
        // Three bad inputs are tried. The first is a negative entry count. The second is a count
        // of 1000 with no entries behind it. The third is one string-set entry (type code 6)
        // claiming 1000 elements that are not there. Each must end in BadParcelableException, not
        // a partial map.
        for (int[] lengths : new int[][] {{-1}, {1000}, {1, 1}}) {
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(lengths[0]);
            if (lengths.length > 1) {
                parcel.writeString("set");
                parcel.writeInt(6);
                parcel.writeInt(1000);
            }
            parcel.setDataPosition(0);
            try {
                ShareValues.CREATOR.createFromParcel(parcel);
                fail("length " + Arrays.toString(lengths) + " accepted");
            } catch (BadParcelableException expected) {
            } finally {
                parcel.recycle();
            }
        }
    }

    /**
     * Every test uses the same "test" preferences file of the Robolectric application.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
    }

    @Test
    public void saveToPreferencesWritesEachTypeAndRemovesTypedNulls() {
        SharedPreferences prefs = prefs();
        // gone is stored before saving, so the last assertion shows that a typed null removes a
        // stored key.
        prefs.edit().putString("gone", "old").commit();
        ShareValues values = new ShareValues().putString("s", "v").putInt("i", 2).putLong("l", 3L)
                .putSerializable("b", true).putSerializable("f", 1.5f).putSerializable("set", set("x"))
                .putString("gone", null);

        // Saving returns true with a preferences object and false for null.
        assertTrue(values.saveToPreferences(prefs, false));
        assertFalse(values.saveToPreferences(null, false));

        assertEquals("v", prefs.getString("s", null));
        assertEquals(2, prefs.getInt("i", 0));
        assertEquals(3L, prefs.getLong("l", 0L));
        assertTrue(prefs.getBoolean("b", false));
        assertEquals(1.5f, prefs.getFloat("f", 0f), 0f);
        assertEquals(set("x"), prefs.getStringSet("set", null));
        assertFalse(prefs.contains("gone"));
    }

    @Test
    public void readFromPreferencesFillsTemplateAndNullsMissingKeys() {
        SharedPreferences prefs = prefs();
        prefs.edit().clear().putString("s", "v").putInt("i", 2).putLong("typedNull", 9L)
                .putStringSet("set", set("a", "b")).putStringSet("nullSet", set("c")).putString("unknown", "u")
                .putStringSet("unknownSet", set("d")).commit();
        // The values d, 0 and the empty set are placeholders that the stored preferences must
        // replace.
        ShareValues stored = new ShareValues().putString("s", "d").putInt("i", 0).putSerializable("set", set());
        // typedNull, nullSet, unknown and unknownSet hold typed nulls: the stored value is read by the null's type
        ShareValues template = new ShareValues(stored).putLong("typedNull", 0L).putSerializable("nullSet", set())
                .putSerializable("unknown", null).putSerializable("unknownSet", null).fillMissingFrom(stored)
                .putString("absentString", "d").putInt("absentInt", 1);

        // Reads into the template in place. Keys with values are read by their value's type, and
        // keys with typed nulls by the null's type. A SERIALIZABLE null takes whatever the file
        // holds, so unknown reads a string and unknownSet a string set.
        template.readFromPreferences(prefs);

        ShareValues read = new ShareValues().putString("s", "v").putInt("i", 2).putSerializable("set", set("a", "b"))
                .putLong("typedNull", 9L).putSerializable("nullSet", set("c")).putString("unknown", "u")
                .putSerializable("unknownSet", set("d"));
        // absentString and absentInt are not in the file, so they end as string and int typed
        // nulls, whatever values the template gave them.
        ShareValues expected = new ShareValues(read).putString("absentString", "").putInt("absentInt", 0)
                .fillMissingFrom(read);
        assertEquals(expected, template);
    }
}
