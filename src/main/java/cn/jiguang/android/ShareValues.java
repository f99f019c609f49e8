/*
 * Holds a typed key-value map that can cross processes as a Parcel and be loaded from or saved to
 * SharedPreferences. String, Integer, Boolean, Long, Float and string HashSet values are carried
 * in full. An unset value is kept as a NullValue placeholder that remembers its type, because
 * ConcurrentHashMap accepts no nulls. The keys already present act as a schema:
 * readFromPreferences, fillMissingFrom and nullifyAll only update existing keys, while mergeFrom
 * and the put methods can add keys.
 */
package cn.jiguang.android;

import android.content.SharedPreferences;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import cn.jiguang.log.Logger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A dictionary of values. Designed for use in on-disk persistence and for efficient cross-process IPC.
 */
public class ShareValues
  implements Parcelable
{
  /**
   * Concurrent, so methods that replace entries while iterating over entrySet get no
   * ConcurrentModificationException.
   */
  private ConcurrentHashMap<String, Serializable> values;
  /**
   * Used by Parcel readers such as ShareServiceStub and ShareServiceProxy to rebuild instances.
   */
  public static final Creator<ShareValues> CREATOR = new ShareValuesCreator();

  /**
   * Decoded once at class load; index 1 is the first argument to Logger.info and the toString
   * prefix, index 0 is the second Logger.info argument.
   */
  private static final String[] decodedStrings = decode(new String[] { "", "" });

  public ShareValues()
  {
    this.values = new ConcurrentHashMap<>(5);
  }

  public ShareValues(ShareValues other) {
    // Copies the map, so later puts on either instance leave the other untouched; the values
    // themselves, including any HashSet, are shared.
    this.values = new ConcurrentHashMap<>(other.values);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    // The count comes first so the reading constructor knows how many entries follow.
    dest.writeInt(this.values.size());
    for (Map.Entry<String, Serializable> entry : this.values.entrySet()) {
      dest.writeString(entry.getKey());
      Serializable value = entry.getValue();
      // Tags 1 to 6 name the payload type, and the Parcel constructor switches on the same
      // numbers.
      if ((value instanceof String)) {
        dest.writeInt(1);
        dest.writeString((String)value);
      }
      else if ((value instanceof Integer)) {
        dest.writeInt(2);
        dest.writeInt(((Integer)value).intValue());
      }
      else if ((value instanceof Boolean)) {
        dest.writeInt(3);
        dest.writeByte((byte)(((Boolean)value).booleanValue() ? 1 : 0));
      }
      else if ((value instanceof Long)) {
        dest.writeInt(4);
        dest.writeLong(((Long)value).longValue());
      }
      else if ((value instanceof Float)) {
        dest.writeInt(5);
        dest.writeFloat(((Float)value).floatValue());
      }
      else if ((value instanceof HashSet)) {
        try {
          // toArray into a String array throws ArrayStoreException when the set holds a
          // non-String; the catch then writes a typed placeholder instead of a partial entry.
          String[] rawArray = (String[])((HashSet)value).toArray(new String[0]);
          dest.writeInt(6);
          // The reader uses this count to presize its array, and writeStringArray writes its own
          // length as well; readStringArray needs the two to agree.
          dest.writeInt(rawArray.length);
          dest.writeStringArray(rawArray);
        } catch (ClassCastException | ArrayStoreException e) {
          dest.writeInt(0);
          dest.writeInt(NullValue.STRING_SET.type);
        }
      }
      else {
        // Tag 0 sends no payload, only a NullValue type number, so the far side rebuilds a
        // placeholder rather than the value.
        dest.writeInt(0);
        dest.writeInt(NullValue.forValue(value).type);
      }
    }
  }

  protected ShareValues(Parcel in) {
    // Each entry needs at least 8 bytes (key length int plus tag int), so with 40 bytes left at
    // most 5 entries pass; a count of 6 throws BadParcelableException before any allocation.
    int size = readLength(in, 8);
    this.values = new ConcurrentHashMap<>(size);
    for (int i = 0; i < size; i++) {
      String key = in.readString();
      switch (in.readInt())
      {
      case 1:
        this.values.put(key, in.readString());
        break;
      case 2:
        this.values.put(key, Integer.valueOf(in.readInt()));
        break;
      case 3:
        this.values.put(key, Boolean.valueOf(in.readByte() != 0));
        break;
      case 4:
        this.values.put(key, Long.valueOf(in.readLong()));
        break;
      case 5:
        this.values.put(key, Float.valueOf(in.readFloat()));
        break;
      case 6:
        // Each string takes at least a 4-byte length int, hence a minimum of 4 bytes per element.
        int len = readLength(in, 4);
        String[] stringArray = new String[len];
        in.readStringArray(stringArray);
        this.values.put(key, new HashSet<>(Arrays.asList(stringArray)));
        break;
      case 0:
        this.values.put(key, NullValue.fromType(in.readInt()));
        break;
      // An unknown tag stores nothing for the key.
      default:
      }
    }
  }

  private static int readLength(Parcel in, int minBytesPerItem)
  {
    int length = in.readInt();
    // Rejects negative counts and counts the remaining bytes cannot hold, so a corrupt parcel
    // cannot request a huge allocation.
    if ((length < 0) || (length > in.dataAvail() / minBytesPerItem)) {
      throw new BadParcelableException("Invalid length in parcel: " + length);
    }
    return length;
  }

  private static void requireKey(String key)
  {
    // Only logs; a null key still reaches ConcurrentHashMap, which throws NullPointerException for
    // it.
    if (key == null) {
      Logger.info(decodedStrings[1], decodedStrings[0]);
    }
  }

  @SuppressWarnings("unchecked")
  private <T extends Serializable> T getValue(String key)
  {
    requireKey(key);
    Serializable value = this.values.get(key);
    // Placeholders read as missing, so callers see null both for absent keys and for stored
    // NullValue entries.
    if ((value == null) || ((value instanceof NullValue))) {
      return null;
    }
    // Unchecked cast: a value of another type shows up as ClassCastException at the caller's
    // assignment, not here.
    return (T) value;
  }

  public final <T extends Serializable> T getValueOrDefault(String key, T defaultValue)
  {
    T value = getValue(key);
    // A stored placeholder also yields the default; a key holding a string placeholder returns
    // defaultValue.
    return value != null ? value : defaultValue;
  }

  /**
   * For each key of this map only, takes other's value (a placeholder included) or, when other
   * lacks the key, swaps the current value for a placeholder of its type; keys found only in other
   * are ignored.
   */
  public final ShareValues fillMissingFrom(ShareValues other)
  {
    if ((other != null) && (other.values != null)) {
      for (Map.Entry<String, Serializable> thisEntry : this.values.entrySet()) {
        String key = thisEntry.getKey();
        Serializable value = other.values.get(key);
        if (value != null)
          this.values.put(key, value);
        else {
          this.values.put(key, NullValue.forValue(thisEntry.getValue()));
        }
      }
    }

    return this;
  }

  public final <T extends Serializable> ShareValues putSerializable(String key, T value) {
    requireKey(key);
    // Null becomes a placeholder because the map cannot hold null.
    this.values.put(key, value != null ? value : NullValue.SERIALIZABLE);
    return this;
  }

  public final ShareValues putString(String key, String value) {
    requireKey(key);
    this.values.put(key, value != null ? value : NullValue.STRING);
    return this;
  }

  public final ShareValues putInt(String key, int value) {
    requireKey(key);
    this.values.put(key, Integer.valueOf(value));
    return this;
  }

  public final ShareValues putLong(String key, long value) {
    requireKey(key);
    this.values.put(key, Long.valueOf(value));
    return this;
  }

  public final ShareValues nullifyAll() {
    // Replaces every value with a placeholder of its type while keeping the key, so the map keeps
    // its keys and types but no data.
    for (Map.Entry<String, Serializable> entry : this.values.entrySet()) {
      String key = entry.getKey();
      Serializable value = entry.getValue();
      this.values.put(key, NullValue.forValue(value));
    }
    return this;
  }

  public final ShareValues mergeFrom(ShareValues other, boolean erase)
  {
    if (other != null) {
      for (Map.Entry<String, Serializable> entry : other.values.entrySet()) {
        String key = entry.getKey();
        Serializable value = entry.getValue();
        // A placeholder in other removes the key here only when erase is true; otherwise the
        // existing value is kept.
        if ((value instanceof NullValue)) {
          if (erase) {
            this.values.remove(key);
          }
        }
        else
          this.values.put(key, value);
      }
    }
    return this;
  }

  public final ShareValues readFromPreferences(SharedPreferences prefs) {
    // Reads only keys already in the map, using each current value as both the default and the
    // hint for which getter to call.
    for (Map.Entry<String, Serializable> entry : this.values.entrySet()) {
      String key = entry.getKey();
      Serializable defaultValue = entry.getValue();
      if (prefs.contains(key)) {
        if ((defaultValue instanceof String))
          this.values.put(key, prefs.getString(key, (String)defaultValue));
        else if ((defaultValue instanceof Integer))
          this.values.put(key, Integer.valueOf(prefs.getInt(key, ((Integer)defaultValue).intValue())));
        else if ((defaultValue instanceof Boolean))
          this.values.put(key, Boolean.valueOf(prefs.getBoolean(key, ((Boolean)defaultValue).booleanValue())));
        else if ((defaultValue instanceof Long))
          this.values.put(key, Long.valueOf(prefs.getLong(key, ((Long)defaultValue).longValue())));
        else if ((defaultValue instanceof Float))
          this.values.put(key, Float.valueOf(prefs.getFloat(key, ((Float)defaultValue).floatValue())));
        else if ((defaultValue instanceof HashSet))
          loadStringSet(prefs, key, (HashSet)defaultValue);
        else if ((defaultValue instanceof NullValue))
          switch (((NullValue)defaultValue).type)
          {
          // A placeholder's type number picks the getter (1 string, 2 int, 3 boolean, 4 long, 5
          // float, 6 string set), each with a zero-like default.
          case 1:
            this.values.put(key, prefs.getString(key, ""));
            break;
          case 2:
            this.values.put(key, Integer.valueOf(prefs.getInt(key, 0)));
            break;
          case 3:
            this.values.put(key, Boolean.valueOf(prefs.getBoolean(key, false)));
            break;
          case 4:
            this.values.put(key, Long.valueOf(prefs.getLong(key, 0L)));
            break;
          case 5:
            this.values.put(key, Float.valueOf(prefs.getFloat(key, 0.0F)));
            break;
          case 6:
            loadStringSet(prefs, key, null);
            break;
          case 0:
            // Type unknown: try a string first, then a string set
            String stringValue = null;
            try {
              // getString throws ClassCastException when the stored value is not a string;
              // stringValue then stays null and the string-set lookup runs.
              stringValue = prefs.getString(key, null);
            } catch (ClassCastException e) {
            }
            if (stringValue != null)
            {
              this.values.put(key, stringValue);
            }
            else
            {
              loadStringSet(prefs, key, null);
            }
            break;
          }
      }
      else {
        // The key is absent from prefs, so a typed value becomes a placeholder of the same type;
        // placeholders and other types are left as they are.
        if ((defaultValue instanceof String)) {
          this.values.put(key, NullValue.STRING);
          continue;
        }if ((defaultValue instanceof Integer)) {
          this.values.put(key, NullValue.INTEGER);
          continue;
        }if ((defaultValue instanceof Boolean)) {
          this.values.put(key, NullValue.BOOLEAN);
          continue;
        }if ((defaultValue instanceof Long)) {
          this.values.put(key, NullValue.LONG);
          continue;
        }if ((defaultValue instanceof Float)) {
          this.values.put(key, NullValue.FLOAT);
          continue;
        }if ((defaultValue instanceof HashSet))
          this.values.put(key, NullValue.STRING_SET);
      }
    }
    return this;
  }

  private static HashSet<String> getStringSetCompat(SharedPreferences prefs, String key) {
    HashSet<String> stringSet = null;
    // getStringSet exists only from API level 11, so on older devices this always returns null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      try
      {
        Set<String> tmp = prefs.getStringSet(key, null);
        // A HashSet is kept as is and any other Set is copied, because the rest of this class
        // recognizes sets only by instanceof HashSet.
        if (tmp != null)
          if ((tmp instanceof HashSet))
          {
            stringSet = (HashSet<String>)tmp;
          }
          else {
            stringSet = new HashSet<>();
            for (String aTmp : tmp) {
              stringSet.add(aTmp);
            }
          }
      }
      catch (ClassCastException e)
      {
      }
    }
    return stringSet;
  }

  private void loadStringSet(SharedPreferences prefs, String key, HashSet<String> defValue)
  {
    // Order of preference: the stored set, then the given default, then a string-set placeholder.
    HashSet<String> stringSet = getStringSetCompat(prefs, key);
    if (stringSet != null)
    {
      this.values.put(key, stringSet);
    }
    else if (defValue != null)
    {
      this.values.put(key, defValue);
    }
    else this.values.put(key, NullValue.STRING_SET);
  }

  public final boolean saveToPreferences(SharedPreferences prefs, boolean clear)
  {
    boolean result = false;
    // Returns false only when prefs is null; otherwise true whatever was written.
    if (prefs != null) {
      result = true;
      SharedPreferences.Editor prefsEditor = prefs.edit();
      for (Map.Entry<String, Serializable> entry : this.values.entrySet()) {
        String key = entry.getKey();
        Serializable value = entry.getValue();
        // Placeholders delete their key; values of any other type are skipped and leave the stored
        // entry untouched.
        if ((value instanceof String))
          prefsEditor.putString(key, (String)value);
        else if ((value instanceof Integer))
          prefsEditor.putInt(key, ((Integer)value).intValue());
        else if ((value instanceof Boolean))
          prefsEditor.putBoolean(key, ((Boolean)value).booleanValue());
        else if ((value instanceof Long))
          prefsEditor.putLong(key, ((Long)value).longValue());
        else if ((value instanceof Float))
          prefsEditor.putFloat(key, ((Float)value).floatValue());
        else if (((value instanceof HashSet)) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
          try {
            prefsEditor.putStringSet(key, (HashSet)value);
          }
          catch (ClassCastException e)
          {
          }
        }

        else if ((value instanceof NullValue))
        {
          prefsEditor.remove(key);
        }
      }
      // apply updates memory at once and writes to disk asynchronously, so a write failure is not
      // reflected in result.
      prefsEditor.apply();
    }

    return result;
  }

  @Override
  public boolean equals(Object other)
  {
    boolean bool = false;
    if ((other instanceof ShareValues))
    {
      // Equality follows the maps, so placeholders are compared like any other value.
      bool = this.values.equals(((ShareValues)other).values);
    }
    return bool;
  }

  public final boolean allValuesSet() {
    for (Map.Entry<String, Serializable> entry : this.values.entrySet()) {
      Serializable value = entry.getValue();
      // Any placeholder means some key is unset; an empty map counts as fully set.
      if ((value instanceof NullValue)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    // The decoded prefix followed by the map's own toString.
    StringBuilder sb = new StringBuilder(decodedStrings[1]);
    sb.append(this.values);
    return sb.toString();
  }

  /** Reverses the XOR obfuscation of the string constants. */
  private static String[] decode(String[] data)
  {
    // Decodes each element in place, XORing every character with the key character at its index
    // modulo five, and returns the same array.
    for (int i = 0; i < data.length; i++) {
      char[] chars = data[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] = ((char)(chars[j] ^ "Qp9\022n".charAt(j % "Qp9\022n".length())));
      }
      data[i] = new String(chars).intern();
    }
    return data;
  }
}
