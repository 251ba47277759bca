/*
 * Keeps the app's settings and per-user state in one private SharedPreferences file, "SisAppPref",
 * which is opened once when the class loads and reached through the single `instance`. Each getter
 * reads one fixed key and supplies a default when the key is missing, such as an empty string,
 * false, 0 or -1. Each setter sends its value through putValue, which picks the SharedPreferences
 * put method by the value's runtime type and applies each write on its own. Favorites, recommended
 * boards and comments, reported boards and meets, recent searches, the profile and the cover
 * images are stored as Gson JSON strings and parsed again on every read, so the add and remove
 * methods read the whole collection, change it and write it back. A key has to be read with the
 * same type it was written with, because SharedPreferences throws ClassCastException on a
 * mismatch. clearUserData, clearAccessTokens and clearLockBlock remove groups of keys.
 */
package com.dormetro.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dormetro.android.SisApp;
import com.dormetro.android.data.CoverImages;
import com.dormetro.android.data.UserProfile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import kotlin.text.StringsKt;

/**
 * Final, with a private empty constructor, so the static instance field is the only object of this
 * class. All state lives in the shared prefs file rather than in fields, so every caller of
 * instance reads and writes the same store, and a value written in one place is seen by the next
 * read anywhere in the process.
 */
public final class AppPref {
   /**
    * Created during class initialization, before the static block assigns prefs. The constructor
    * reads no field, so creating the object first has no effect on later calls, which run only
    * after initialization has finished.
    */
   public static final AppPref instance = new AppPref();
   /**
    * Assigned exactly once, in the static block, and never replaced. Every read and write in this
    * class goes to this one file, either directly or through getPrefs.
    */
   private static final SharedPreferences prefs;

   /**
    * Returns the same object as the prefs field. SharedPreferences updates its in-memory map
    * before apply finishes writing to disk, so a value written through putValue is returned by the
    * next read through this accessor.
    */
   public static final SharedPreferences getPrefs() {
      return prefs;
   }

   /**
    * Returns the recommended-board ids as a fresh mutable list parsed from the JSON under
    * "board_recommend_list". addBoardRecommend changes this copy and writes it back;
    * isBoardRecommended only searches it. Nothing is cached, so each call parses the stored string
    * again.
    */
   private final List getBoardRecommendList() {
      // type is the KClass of String, so the first comparison holds and the value comes from
      // getString, with an empty string when the key is missing.
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("board_recommend_list", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("board_recommend_list",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("board_recommend_list",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("board_recommend_list",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("board_recommend_list",
                  l != null ? l.longValue() : -1L));
         }
      }

      // Starts empty, so a missing or blank entry gives an empty list rather than null. Its class,
      // ArrayList, is also the target type handed to Gson below.
      List list = new ArrayList<>();
      // isBlank is true for "" and for whitespace-only text, so the missing-key default skips
      // parsing entirely.
      if (value != null && !StringsKt.isBlank(value)) {
         // Parsing into the raw ArrayList class gives Gson no element type, so JSON strings come
         // back as String. addBoardRecommend stores ids as strings, for example ["17","23"], so
         // the contains check with String.valueOf(idx) finds them.
         Object parsed = new Gson().fromJson(value, list.getClass());
         list = (List) parsed;
      }

      return list;
   }

   /**
    * Same read-and-parse steps as getBoardRecommendList, for "comment_recommend_list". The list
    * returned is a new object that addCommentRecommend may change before writing it back.
    */
   private final List getCommentRecommendList() {
      // The String KClass matches the first comparison, so the read is getString with an
      // empty-string default.
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("comment_recommend_list", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("comment_recommend_list",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("comment_recommend_list",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("comment_recommend_list",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("comment_recommend_list",
                  l != null ? l.longValue() : -1L));
         }
      }

      // An empty ArrayList is the result when nothing has been stored or the stored text is blank.
      List list = new ArrayList<>();
      if (value != null && !StringsKt.isBlank(value)) {
         // Entries written by addCommentRecommend are strings such as "5", so they come back as
         // String and match isCommentRecommended's String.valueOf lookup.
         Object parsed = new Gson().fromJson(value, list.getClass());
         list = (List) parsed;
      }

      return list;
   }

   /**
    * Parses "favorite_list" into a new mutable list. addFavorite and removeFavorite change it and
    * write it back, isFavorite searches it, and setFavorites replaces the stored JSON without
    * reading it first.
    */
   private final List getFavoriteList() {
      // The String KClass matches the first comparison, so the value is read with getString and
      // defaults to "".
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("favorite_list", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("favorite_list",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("favorite_list",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("favorite_list",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("favorite_list",
                  l != null ? l.longValue() : -1L));
         }
      }

      // Returned unchanged when the key is missing or blank, giving an empty favorites list after
      // clearUserData removes the key.
      List list = new ArrayList<>();
      if (value != null && !StringsKt.isBlank(value)) {
         // Elements are typed only by their JSON form: quoted entries become String, which is what
         // isFavorite compares against.
         Object parsed = new Gson().fromJson(value, list.getClass());
         list = (List) parsed;
      }

      return list;
   }

   /**
    * Exact, case-sensitive match against the stored favorites. It returns false when nothing is
    * stored, because getFavoriteList then returns an empty list. A null userUid throws before any
    * read.
    */
   public final boolean isFavorite(String userUid) {
      Intrinsics.checkNotNullParameter(userUid, "userUid");
      return this.getFavoriteList().contains(userUid);
   }

   /**
    * Reads "induce_push" as written by setInducePush. Kotlin treats the KClass of Boolean and of
    * the primitive boolean as equal, so the third comparison matches and the value comes from
    * getBoolean, with false when the key is absent.
    */
   public final boolean isInducePush() {
      Boolean defaultValue = Boolean.FALSE;
      KClass type = Reflection.getOrCreateKotlinClass(Boolean.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Float f = null;
      Long l = null;
      Boolean value;
      if (isString) {
         value = (Boolean) (Object) getPrefs()
               .getString("induce_push", (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Boolean) (Object) Integer.valueOf(preferences.getInt("induce_push",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         // This is the branch taken. The literal false matches defaultValue, and clearUserData
         // removing the key returns the result to false.
         value = getPrefs().getBoolean("induce_push", false);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Boolean) (Object) Float.valueOf(preferences.getFloat("induce_push",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Long) {
            l = (Long) (Object) defaultValue;
         }
         value = (Boolean) (Object) Long.valueOf(preferences.getLong("induce_push", l != null ? l.longValue() : -1L));
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * True only after setLockBlock stored true, and until clearLockBlock or a later
    * setLockBlock(false). clearUserData does not remove this key, so the flag outlives it. The
    * paired time is read separately by getLockBlockTime.
    */
   public final boolean isLockBlock() {
      Boolean defaultValue = Boolean.FALSE;
      KClass type = Reflection.getOrCreateKotlinClass(Boolean.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Float f = null;
      Long l = null;
      Boolean value;
      if (isString) {
         value = (Boolean) (Object) getPrefs()
               .getString("is_lock_block", (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Boolean) (Object) Integer.valueOf(preferences.getInt("is_lock_block",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         // Taken because the Boolean and boolean KClasses compare equal; a missing key reads as
         // false.
         value = getPrefs().getBoolean("is_lock_block", false);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Boolean) (Object) Float.valueOf(preferences.getFloat("is_lock_block",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Long) {
            l = (Long) (Object) defaultValue;
         }
         value = (Boolean) (Object) Long.valueOf(preferences.getLong("is_lock_block",
               l != null ? l.longValue() : -1L));
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Reads the start time written by setStartBackgroundTime and compares it with now. The KClass
    * of Long equals that of the primitive long, so the first four comparisons fail and the read
    * happens in the final branch through getLong, with 0 when the key is missing.
    */
   public final boolean isBackgroundTimeOver(long now) {
      Long defaultValue = 0L;
      KClass type = Reflection.getOrCreateKotlinClass(Long.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Boolean b = null;
      Float f = null;
      Number value;
      if (isString) {
         value = (Long) (Object) getPrefs()
               .getString("start_background_time", (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Long) (Object) Integer.valueOf(preferences.getInt("start_background_time",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Boolean) {
            b = (Boolean) (Object) defaultValue;
         }
         value = (Long) (Object) Boolean.valueOf(preferences.getBoolean("start_background_time",
               b != null ? b.booleanValue() : false));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Long) (Object) Float.valueOf(preferences.getFloat("start_background_time",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         // getLong throws ClassCastException if the key was stored with another type;
         // setStartBackgroundTime and resetStartBackgroundTime both write a Long, which keeps this
         // read valid.
         value = getPrefs().getLong("start_background_time", defaultValue != null ? defaultValue.longValue() : -1L);
      }

      Intrinsics.checkNotNull(value);
      // The division by 1000 and then by 60 treats both values as milliseconds, so now has to come
      // from the same millisecond clock that produced the stored start time.
      long startTime = value.longValue();
      // Minutes spent in the background since the stored start time
      long minutes = (now - startTime) / 1000 / 60;
      // A stored 0, meaning never set or reset by resetStartBackgroundTime, gives false. Otherwise
      // the result is true once 180 whole minutes have passed. With start 1,000,000 and now
      // 11,800,000 the gap is 10,800,000 ms, which is 180 minutes, so the result is true. One
      // millisecond less truncates to 179 minutes and gives false. A now earlier than start yields
      // negative minutes and false.
      return startTime != 0L && minutes >= 180L;
   }

   /**
    * Reads the flag written by setProfileRegistered. The boolean branch is the one taken, with
    * false for a missing key, which is also the state after clearUserData removes it.
    */
   public final boolean isProfileRegistered() {
      Boolean defaultValue = Boolean.FALSE;
      KClass type = Reflection.getOrCreateKotlinClass(Boolean.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Float f = null;
      Long l = null;
      Boolean value;
      if (isString) {
         value = (Boolean) (Object) getPrefs()
               .getString("is_profile_registered", (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Boolean) (Object) Integer.valueOf(preferences.getInt("is_profile_registered",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         value = getPrefs().getBoolean("is_profile_registered", false);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Boolean) (Object) Float.valueOf(preferences.getFloat("is_profile_registered",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Long) {
            l = (Long) (Object) defaultValue;
         }
         value = (Boolean) (Object) Long.valueOf(preferences.getLong("is_profile_registered",
               l != null ? l.longValue() : -1L));
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Reads the flag written by setProfileRegisteredRequireChecked. clearUserData does not list
    * this key, so its value survives that call, unlike is_profile_registered.
    */
   public final boolean isProfileRegisteredRequireChecked() {
      Boolean defaultValue = Boolean.FALSE;
      KClass type = Reflection.getOrCreateKotlinClass(Boolean.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Float f = null;
      Long l = null;
      Boolean value;
      if (isString) {
         value = (Boolean) (Object) getPrefs()
               .getString("is_profile_registered_require_checked",
               (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Boolean) (Object) Integer.valueOf(preferences.getInt("is_profile_registered_require_checked",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         // Taken because the Boolean and boolean KClasses are equal; absent means false.
         value = getPrefs().getBoolean("is_profile_registered_require_checked", false);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Boolean) (Object) Float.valueOf(preferences.getFloat("is_profile_registered_require_checked",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Long) {
            l = (Long) (Object) defaultValue;
         }
         value = (Boolean) (Object) Long.valueOf(preferences.getLong("is_profile_registered_require_checked",
               l != null ? l.longValue() : -1L));
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Reads "push_state", which both setPushState and setPushInfo write. Whichever of them ran last
    * decides the result, and clearUserData brings it back to false.
    */
   public final boolean isPushState() {
      Boolean defaultValue = Boolean.FALSE;
      KClass type = Reflection.getOrCreateKotlinClass(Boolean.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Float f = null;
      Long l = null;
      Boolean value;
      if (isString) {
         value = (Boolean) (Object) getPrefs()
               .getString("push_state", (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Boolean) (Object) Integer.valueOf(preferences.getInt("push_state",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         // The branch actually used: getBoolean with false when nothing is stored.
         value = getPrefs().getBoolean("push_state", false);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Boolean) (Object) Float.valueOf(preferences.getFloat("push_state",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Long) {
            l = (Long) (Object) defaultValue;
         }
         value = (Boolean) (Object) Long.valueOf(preferences.getLong("push_state", l != null ? l.longValue() : -1L));
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * String.valueOf turns 17 into "17", matching the string form addBoardRecommend stores. Each
    * call parses the whole stored list, so the cost grows with its length.
    */
   public final boolean isBoardRecommended(long idx) {
      return this.getBoardRecommendList().contains(String.valueOf(idx));
   }

   /**
    * Reads the flag written by setServiceBlock. It is false when the key is absent, including
    * after clearUserData.
    */
   public final boolean isServiceBlock() {
      Boolean defaultValue = Boolean.FALSE;
      KClass type = Reflection.getOrCreateKotlinClass(Boolean.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Float f = null;
      Long l = null;
      Boolean value;
      if (isString) {
         value = (Boolean) (Object) getPrefs()
               .getString("service_block", (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Boolean) (Object) Integer.valueOf(preferences.getInt("service_block",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         // Boolean and boolean share a KClass, so this getBoolean call is where the value is read.
         value = getPrefs().getBoolean("service_block", false);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Boolean) (Object) Float.valueOf(preferences.getFloat("service_block",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Long) {
            l = (Long) (Object) defaultValue;
         }
         value = (Boolean) (Object) Long.valueOf(preferences.getLong("service_block",
               l != null ? l.longValue() : -1L));
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Reads the flag written by setTempLogin. The flag is removed by clearUserData, after which
    * this returns false.
    */
   public final boolean isTempLogin() {
      Boolean defaultValue = Boolean.FALSE;
      KClass type = Reflection.getOrCreateKotlinClass(Boolean.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Float f = null;
      Long l = null;
      Boolean value;
      if (isString) {
         value = (Boolean) (Object) getPrefs()
               .getString("is_temp_login", (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Boolean) (Object) Integer.valueOf(preferences.getInt("is_temp_login",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         // The path taken for this Boolean key; a missing key reads as false.
         value = getPrefs().getBoolean("is_temp_login", false);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Boolean) (Object) Float.valueOf(preferences.getFloat("is_temp_login",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Long) {
            l = (Long) (Object) defaultValue;
         }
         value = (Boolean) (Object) Long.valueOf(preferences.getLong("is_temp_login",
               l != null ? l.longValue() : -1L));
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * General reader for any boolean key with the caller's own default. For example,
    * getBoolean("x", true) returns true when "x" is absent. A null key throws before any read, and
    * a key holding another type makes SharedPreferences throw ClassCastException.
    */
   public final boolean getBoolean(String key, boolean defaultValue) {
      Intrinsics.checkNotNullParameter(key, "key");
      Boolean boxedDefault = defaultValue;
      KClass type = Reflection.getOrCreateKotlinClass(Boolean.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Float f = null;
      Long l = null;
      Boolean value;
      if (isString) {
         value = (Boolean) (Object) getPrefs().getString(key, (Object) boxedDefault instanceof String ? (String) (Object) boxedDefault : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) boxedDefault instanceof Integer) {
            integer = (Integer) (Object) boxedDefault;
         }
         value = (Boolean) (Object) Integer.valueOf(preferences.getInt(key,
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         // This is the branch reached for the Boolean KClass. The caller's default is passed
         // through here, unlike the fixed false used by the dedicated flag readers.
         value = getPrefs().getBoolean(key, boxedDefault != null ? boxedDefault.booleanValue() : false);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) boxedDefault instanceof Float) {
            f = (Float) (Object) boxedDefault;
         }
         value = (Boolean) (Object) Float.valueOf(preferences.getFloat(key, f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         if ((Object) boxedDefault instanceof Long) {
            l = (Long) (Object) boxedDefault;
         }
         value = (Boolean) (Object) Long.valueOf(preferences.getLong(key, l != null ? l.longValue() : -1L));
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Removes the pair written by setAccessToken. Each removal is its own edit and apply, so the
    * keys are cleared in two commits, after which getAccessToken and getAccessRefreshToken return
    * empty strings. The login_token pair is left in place.
    */
   public final void clearAccessTokens() {
      SharedPreferences preferences = prefs;
      preferences.edit().remove("access_token").apply();
      preferences.edit().remove("access_refresh_token").apply();
   }

   /**
    * Removes both keys written by setLockBlock in two separate commits. Afterwards isLockBlock
    * returns false and getLockBlockTime returns 0.
    */
   public final void clearLockBlock() {
      SharedPreferences preferences = prefs;
      preferences.edit().remove("is_lock_block").apply();
      preferences.edit().remove("lock_block_time").apply();
   }

   /**
    * All removals are collected on one editor and committed together by the single apply at the
    * end, so a reader sees none or all of them. Keys written elsewhere in this class but not
    * listed here keep their values: device_uuid, device_push_token, notice_popup_confirm,
    * notice_last_read_idx, recent_search_text, start_background_time, is_lock_block,
    * lock_block_time, show_filter_tooltip and is_profile_registered_require_checked.
    */
   public final void clearUserData() {
      SharedPreferences.Editor editor = prefs.edit();
      // Removing this key returns hasNewActivity to its -1 default, so any id of 0 or more counts
      // as new again.
      editor.remove("activity_last_id");
      editor.remove("cert_userKey");
      editor.remove("cert_name");
      editor.remove("cert_birthday");
      editor.remove("cert_phone");
      editor.remove("push_info");
      editor.remove("push_state");
      editor.remove("push_preview");
      editor.remove("push_agree");
      editor.remove("info_is_push_agree_date");
      editor.remove("user_info");
      editor.remove("user_detail_info");
      editor.remove("user_cover_image");
      editor.remove("user_email");
      editor.remove("user_phone");
      editor.remove("user_chat_id");
      editor.remove("user_verify");
      // Clears the same pair as clearAccessTokens, but inside this single commit.
      editor.remove("access_token");
      editor.remove("access_refresh_token");
      editor.remove("login_token");
      editor.remove("login_refresh_token");
      editor.remove("is_temp_login");
      editor.remove("is_profile_registered");
      // After this removal, getFavoriteList returns an empty list and isFavorite returns false for
      // every id.
      editor.remove("favorite_list");
      editor.remove("block_list");
      editor.remove("people_near_filter");
      editor.remove("service_block");
      editor.remove("induce_push");
      editor.remove("board_recommend_list");
      editor.remove("comment_recommend_list");
      // The reported-board and reported-meet sets read back as empty after these two removals.
      editor.remove("report_board_list");
      editor.remove("report_meet_list");
      // Removing this makes shouldShowOnBoardingGuide return true again after logout.
      editor.remove("show_on_boarding_guide");
      // Without this apply none of the removals above take effect; apply updates memory at once
      // and writes the file later.
      editor.apply();
   }

   /**
    * The stored key records "hidden". It is written true by hideFilterTooltip and is absent
    * otherwise; the tooltip is to be shown while it is not.
    */
   public final boolean shouldShowFilterTooltip() {
      // The Boolean KClass equals the boolean one, so the value comes from the getBoolean branch
      // below, with false for a missing key.
      Boolean defaultValue = Boolean.FALSE;
      KClass type = Reflection.getOrCreateKotlinClass(Boolean.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Float f = null;
      Long l = null;
      Boolean value;
      if (isString) {
         value = (Boolean) (Object) getPrefs()
               .getString("show_filter_tooltip", (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Boolean) (Object) Integer.valueOf(preferences.getInt("show_filter_tooltip",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         // The branch used: the stored "hidden" flag, or false when nothing has been written.
         value = getPrefs().getBoolean("show_filter_tooltip", false);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Boolean) (Object) Float.valueOf(preferences.getFloat("show_filter_tooltip",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Long) {
            l = (Long) (Object) defaultValue;
         }
         value = (Boolean) (Object) Long.valueOf(preferences.getLong("show_filter_tooltip",
               l != null ? l.longValue() : -1L));
      }

      Intrinsics.checkNotNull(value);
      // The result is the inverse of the stored flag: an absent key (false) yields true, and after
      // hideFilterTooltip stores true it yields false.
      return !value;
   }

   /**
    * Reads "show_on_boarding_guide", which hideOnBoardingGuide sets to true; the guide is to be
    * shown while it is not.
    */
   public final boolean shouldShowOnBoardingGuide() {
      // Boolean matches the primitive boolean KClass, so the read below goes through getBoolean
      // with false as the missing-key default.
      Boolean defaultValue = Boolean.FALSE;
      KClass type = Reflection.getOrCreateKotlinClass(Boolean.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Float f = null;
      Long l = null;
      Boolean value;
      if (isString) {
         value = (Boolean) (Object) getPrefs()
               .getString("show_on_boarding_guide", (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Boolean) (Object) Integer.valueOf(preferences.getInt("show_on_boarding_guide",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         // The branch taken for this key; a missing key reads as false, so the negated result is
         // true.
         value = getPrefs().getBoolean("show_on_boarding_guide", false);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Boolean) (Object) Float.valueOf(preferences.getFloat("show_on_boarding_guide",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Long) {
            l = (Long) (Object) defaultValue;
         }
         value = (Boolean) (Object) Long.valueOf(preferences.getLong("show_on_boarding_guide",
               l != null ? l.longValue() : -1L));
      }

      Intrinsics.checkNotNull(value);
      // Negated like the filter tooltip read. A missing key gives true, and after
      // hideOnBoardingGuide it gives false until clearUserData removes the key.
      return !value;
   }

   /**
    * The long is boxed to Long, so putValue stores it with putLong, the type isBackgroundTimeOver
    * reads back. The value is taken as milliseconds by that check's division by 1000 and 60.
    */
   public final void setStartBackgroundTime(long time) {
      this.putValue("start_background_time", time);
   }

   /**
    * Replaces the whole stored list with its Gson JSON. getRecentSearchTexts parses it back into
    * an ArrayList, and an empty list is stored as [] and reads back empty. A null list throws
    * before anything is written.
    */
   public final void setRecentSearchTexts(List recentSearchTexts) {
      Intrinsics.checkNotNullParameter(recentSearchTexts, "recentSearchTexts");
      this.putValue("recent_search_text", (new Gson()).toJson(recentSearchTexts));
   }

   /**
    * toMutableSet copies the current ids into a LinkedHashSet, so an id already present is not
    * added twice and insertion order is kept. The set is then written back as a JSON number array
    * such as [5,9], which matches the Set<Long> type getReportingBoardIds parses with. Unlike
    * addBoardRecommend, this writes even when the id was already there.
    */
   public final void addReportBoard(long boardIdx) {
      Set ids = CollectionsKt.toMutableSet((Iterable) this.getReportingBoardIds());
      ids.add(boardIdx);
      this.putValue("report_board_list", (new Gson()).toJson(ids));
   }

   /**
    * Same read, add and write-back steps as addReportBoard, for "report_meet_list". Adding 9 to a
    * stored [5,9] leaves the set as [5,9].
    */
   public final void addReportMeet(long meetIdx) {
      Set ids = CollectionsKt.toMutableSet((Iterable) this.getReportingMeetIds());
      ids.add(meetIdx);
      this.putValue("report_meet_list", (new Gson()).toJson(ids));
   }

   /**
    * The only write path the setters use. Each call opens its own editor and applies it, so a
    * setter that calls putValue several times makes that many separate commits. A null key throws
    * before anything is written.
    */
   public final void putValue(String key, Object value) {
      Intrinsics.checkNotNullParameter(key, "key");
      // A null value is stored through putString
      if (value == null ? true : value instanceof String) {
         // Android treats putString with a null value as a removal, so putValue(key, null) deletes
         // the key and later reads fall back to their defaults.
         prefs.edit().putString(key, (String) value).apply();
      } else if (value instanceof Integer) {
         // Integer values are stored as int. A key written this way must be read with getInt, and
         // this class has no such reader for any of its keys.
         prefs.edit().putInt(key, ((Number) value).intValue()).apply();
      } else if (value instanceof Boolean) {
         prefs.edit().putBoolean(key, (Boolean) value).apply();
      } else if (value instanceof Float) {
         prefs.edit().putFloat(key, ((Number) value).floatValue()).apply();
      } else {
         // Reached for any value that is none of the accepted types, such as a Double; nothing is
         // written and UnsupportedOperationException is thrown. Long is the last type accepted.
         if (!(value instanceof Long)) {
            throw new UnsupportedOperationException("Not yet implemented");
         }

         // Long values, including every long passed by the setters here after boxing, end up
         // stored through putLong.
         prefs.edit().putLong(key, ((Number) value).longValue()).apply();
      }

   }

   /**
    * Stores true, which makes shouldShowFilterTooltip's negated read return false.
    */
   public final void hideFilterTooltip() {
      // Stored as Boolean, so putValue uses putBoolean, matching the getBoolean read in
      // shouldShowFilterTooltip. clearUserData does not remove this key, so the tooltip stays
      // hidden after it runs.
      this.putValue("show_filter_tooltip", Boolean.TRUE);
   }

   /**
    * Returns the phone written by setUserContact, or "" when nothing is stored, for example after
    * clearUserData. getString returns the default for a missing key, so the null check passes on
    * that path.
    */
   public final String getUserPhone() {
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         // The String KClass matches the first comparison, so this getString call is the read
         // performed.
         value = getPrefs().getString("user_phone", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("user_phone",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("user_phone",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("user_phone",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("user_phone",
                  l != null ? l.longValue() : -1L));
         }
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Sets the key that shouldShowOnBoardingGuide negates.
    */
   public final void hideOnBoardingGuide() {
      // Written as Boolean to match the getBoolean read. Unlike the filter tooltip flag, this key
      // is removed by clearUserData.
      this.putValue("show_on_boarding_guide", Boolean.TRUE);
   }

   /**
    * Boxed to Long and stored with putLong, which is the type hasNewActivity reads with getLong.
    */
   public final void setActivityLastId(long id) {
      this.putValue("activity_last_id", id);
   }

   /**
    * With nothing stored the default is -1, so every idx of 0 or more counts as new. With 42
    * stored, idx 43 is new while 42 and lower are not. clearUserData removes the key and returns
    * it to the -1 state.
    */
   public final boolean hasNewActivity(long idx) {
      long fallback = -1L;
      Long defaultValue = -1L;
      KClass type = Reflection.getOrCreateKotlinClass(Long.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Boolean b = null;
      Float f = null;
      Number value;
      if (isString) {
         value = (Long) (Object) getPrefs()
               .getString("activity_last_id", (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Long) (Object) Integer.valueOf(preferences.getInt("activity_last_id",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Boolean) {
            b = (Boolean) (Object) defaultValue;
         }
         value = (Long) (Object) Boolean.valueOf(preferences.getBoolean("activity_last_id",
               b != null ? b.booleanValue() : false));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Long) (Object) Float.valueOf(preferences.getFloat("activity_last_id",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         // The Long KClass equals the long one, so the earlier comparisons fail and the read
         // happens here, with -1 when no id has been stored.
         value = getPrefs().getLong("activity_last_id", defaultValue != null ? defaultValue.longValue() : fallback);
      }

      Intrinsics.checkNotNull(value);
      // A strict comparison, so the id that was last recorded does not count as new itself.
      return idx > value.longValue();
   }

   /**
    * Stored as Long for hasNewNotice's getLong read. The key is not removed by clearUserData, so
    * the last read notice carries over.
    */
   public final void setNoticeLastReadIdx(long idx) {
      this.putValue("notice_last_read_idx", idx);
   }

   /**
    * The default is -1, so with nothing stored any notice idx of 0 or more is new. With 10 stored,
    * idx 11 is new and idx 10 is not.
    */
   public final boolean hasNewNotice(long idx) {
      long fallback = -1L;
      Long defaultValue = -1L;
      KClass type = Reflection.getOrCreateKotlinClass(Long.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Boolean b = null;
      Float f = null;
      Number value;
      if (isString) {
         value = (Long) (Object) getPrefs()
               .getString("notice_last_read_idx", (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Long) (Object) Integer.valueOf(preferences.getInt("notice_last_read_idx",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Boolean) {
            b = (Boolean) (Object) defaultValue;
         }
         value = (Long) (Object) Boolean.valueOf(preferences.getBoolean("notice_last_read_idx",
               b != null ? b.booleanValue() : false));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Long) (Object) Float.valueOf(preferences.getFloat("notice_last_read_idx",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         // The branch taken for the Long KClass; missing key gives -1.
         value = getPrefs().getLong("notice_last_read_idx", defaultValue != null ? defaultValue.longValue() : fallback);
      }

      Intrinsics.checkNotNull(value);
      return idx > value.longValue();
   }

   /**
    * Both arguments are checked before either write, so a null refreshToken leaves the stored
    * token unchanged. The two values are then stored in two commits, and clearAccessTokens or
    * clearUserData removes them.
    */
   public final void setAccessToken(String token, String refreshToken) {
      Intrinsics.checkNotNullParameter(token, "token");
      Intrinsics.checkNotNullParameter(refreshToken, "refreshToken");
      this.putValue("access_token", token);
      this.putValue("access_refresh_token", refreshToken);
   }

   /**
    * Ids are kept as strings, so 17 becomes "17". If the id is already present nothing is written,
    * so calling this twice leaves a single entry.
    */
   public final void addBoardRecommend(long boardIdx) {
      List list = this.getBoardRecommendList();
      String idx = String.valueOf(boardIdx);
      if (!list.contains(idx)) {
         list.add(idx);
         // The whole list is serialized again, so the stored JSON grows by one quoted entry, for
         // example from ["17"] to ["17","23"].
         this.putValue("board_recommend_list", (new Gson()).toJson(list));
      }

   }

   /**
    * Stored as Boolean for isInducePush. clearUserData removes it, and the flag then reads false.
    */
   public final void setInducePush(boolean induce) {
      this.putValue("induce_push", induce);
   }

   /**
    * All four arguments are checked before any write, then stored under four keys in four separate
    * commits. clearUserData removes each of them, and this class has no reader for these keys.
    */
   public final void setCertInfo(String key, String name, String birth, String phone) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(birth, "birth");
      Intrinsics.checkNotNullParameter(phone, "phone");
      this.putValue("cert_userKey", key);
      this.putValue("cert_name", name);
      this.putValue("cert_birthday", birth);
      this.putValue("cert_phone", phone);
   }

   /**
    * Ids are stored as strings, and nothing is written when the id is already recommended, so the
    * stored list holds no duplicates added here.
    */
   public final void addCommentRecommend(long commentIdx) {
      List list = this.getCommentRecommendList();
      String idx = String.valueOf(commentIdx);
      if (!list.contains(idx)) {
         list.add(idx);
         this.putValue("comment_recommend_list", (new Gson()).toJson(list));
      }

   }

   /**
    * Stored as a String for getDeviceUuid. clearUserData does not list this key, so the value
    * survives that call.
    */
   public final void setDeviceUuid(String uuid) {
      Intrinsics.checkNotNullParameter(uuid, "uuid");
      this.putValue("device_uuid", uuid);
   }

   /**
    * Appends only when the exact uid is missing, so repeated calls keep one entry. The stored list
    * is rewritten only when it actually changes.
    */
   public final void addFavorite(String userUid) {
      Intrinsics.checkNotNullParameter(userUid, "userUid");
      List list = this.getFavoriteList();
      if (!list.contains(userUid)) {
         list.add(userUid);
         this.putValue("favorite_list", (new Gson()).toJson(list));
      }

   }

   /**
    * List.remove(Object) drops the first equal entry. addFavorite never adds duplicates, so that
    * is the only copy unless setFavorites stored some. Nothing is written when the uid is absent.
    */
   public final void removeFavorite(String userUid) {
      Intrinsics.checkNotNullParameter(userUid, "userUid");
      List list = this.getFavoriteList();
      if (list.contains(userUid)) {
         list.remove(userUid);
         this.putValue("favorite_list", (new Gson()).toJson(list));
      }

   }

   /**
    * Converts the id with String.valueOf, so 5 matches the "5" stored by addCommentRecommend. It
    * returns false when nothing has been recommended yet.
    */
   public final boolean isCommentRecommended(long commentIdx) {
      return this.getCommentRecommendList().contains(String.valueOf(commentIdx));
   }

   /**
    * Replaces the stored favorites wholesale without reading the old list. isFavorite compares
    * against String entries, so only string elements written here can later match a uid.
    */
   public final void setFavorites(List favList) {
      Intrinsics.checkNotNullParameter(favList, "favList");
      this.putValue("favorite_list", (new Gson()).toJson(favList));
   }

   /**
    * Serializes the profile's fields with Gson. getUserInfo parses the JSON back with the same
    * UserProfile class, and clearUserData removes it.
    */
   public final void setUserInfo(UserProfile user) {
      Intrinsics.checkNotNullParameter(user, "user");
      this.putValue("user_info", (new Gson()).toJson(user));
   }

   /**
    * All four arguments are checked before the first write. email and phone are read back by
    * getUserEmail and getUserPhone, while the chat id and verify values have no reader in this
    * class. clearUserData removes all four.
    */
   public final void setUserContact(String email, String phone, String chatId, String verify) {
      Intrinsics.checkNotNullParameter(email, "email");
      Intrinsics.checkNotNullParameter(phone, "phone");
      Intrinsics.checkNotNullParameter(chatId, "chatId");
      Intrinsics.checkNotNullParameter(verify, "verify");
      this.putValue("user_email", email);
      this.putValue("user_phone", phone);
      this.putValue("user_chat_id", chatId);
      this.putValue("user_verify", verify);
   }

   /**
    * Boxed to Boolean and read back by isProfileRegistered.
    */
   public final void setProfileRegistered(boolean registered) {
      this.putValue("is_profile_registered", registered);
   }

   /**
    * Stored under its own key, which clearUserData leaves in place.
    */
   public final void setProfileRegisteredRequireChecked(boolean registered) {
      this.putValue("is_profile_registered_require_checked", registered);
   }

   /**
    * Written as Boolean; setPushInfo writes the same key, so the later call wins.
    */
   public final void setPushPreview(boolean preview) {
      this.putValue("push_preview", preview);
   }

   /**
    * Written as Boolean and read by isPushState; setPushInfo also writes this key.
    */
   public final void setPushState(boolean state) {
      this.putValue("push_state", state);
   }

   /**
    * Both values are checked before writing. They are kept separately from the access_token pair,
    * so clearAccessTokens leaves them and only clearUserData removes them.
    */
   public final void setLoginToken(String token, String refreshToken) {
      Intrinsics.checkNotNullParameter(token, "token");
      Intrinsics.checkNotNullParameter(refreshToken, "refreshToken");
      this.putValue("login_token", token);
      this.putValue("login_refresh_token", refreshToken);
   }

   /**
    * The string is stored as given without parsing, and getNoticePopupConfirm returns it
    * unchanged. clearUserData does not remove it.
    */
   public final void setNoticePopupConfirm(String jsonStr) {
      Intrinsics.checkNotNullParameter(jsonStr, "jsonStr");
      this.putValue("notice_popup_confirm", jsonStr);
   }

   /**
    * The argument is stored under "device_push_token" and read by getDevicePushToken;
    * clearUserData leaves it in place.
    */
   public final void setDevicePushToken(String uuid) {
      Intrinsics.checkNotNullParameter(uuid, "uuid");
      this.putValue("device_push_token", uuid);
   }

   /**
    * Read back by isServiceBlock; clearUserData removes it.
    */
   public final void setServiceBlock(boolean block) {
      this.putValue("service_block", block);
   }

   /**
    * Read back by isTempLogin; clearUserData removes it.
    */
   public final void setTempLogin(boolean tempLogin) {
      this.putValue("is_temp_login", tempLogin);
   }

   /**
    * Writes the agreement flag and its time value in two commits. setPushInfo writes the same two
    * keys, so whichever runs later wins.
    */
   public final void setPushAgree(boolean agree, long nowDateValue) {
      this.putValue("push_agree", agree);
      this.putValue("info_is_push_agree_date", nowDateValue);
   }

   /**
    * The time is boxed to Long and stored with putLong, so getLockBlockTime can read it with
    * getLong. clearLockBlock removes both keys, and clearUserData leaves them.
    */
   public final void setLockBlock(boolean lockBlock, long lockBlockTime) {
      this.putValue("is_lock_block", lockBlock);
      this.putValue("lock_block_time", lockBlockTime);
   }

   /**
    * Serialized with Gson and parsed back by getUserCoverImages with the same class.
    */
   public final void setUserCoverImages(CoverImages coverImages) {
      Intrinsics.checkNotNullParameter(coverImages, "coverImages");
      this.putValue("user_cover_image", (new Gson()).toJson(coverImages));
   }

   /**
    * Writes five keys in five separate commits, in the order shown. push_state here is the same
    * key that isPushState reads and setPushState writes.
    */
   public final void setPushInfo(boolean pushInfo, boolean pushState, boolean pushPreview, boolean pushAgree, long nowDateValue) {
      this.putValue("push_info", pushInfo);
      this.putValue("push_state", pushState);
      this.putValue("push_preview", pushPreview);
      this.putValue("push_agree", pushAgree);
      this.putValue("info_is_push_agree_date", nowDateValue);
   }

   /**
    * Returns the uuid set by setDeviceUuid, or "" when none has been stored.
    */
   public final String getDeviceUuid() {
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      // The String KClass matches here, so the value comes from getString with an empty-string
      // default.
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("device_uuid", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("device_uuid",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("device_uuid",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("device_uuid",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("device_uuid",
                  l != null ? l.longValue() : -1L));
         }
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Returns the token stored by setLoginToken, or "" when missing; clearAccessTokens does not
    * affect it.
    */
   public final String getLoginToken() {
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("login_token", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("login_token",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("login_token",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("login_token",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("login_token",
                  l != null ? l.longValue() : -1L));
         }
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Returns the second value stored by setLoginToken, or "" when none is stored.
    */
   public final String getLoginRefreshToken() {
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("login_refresh_token", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("login_refresh_token",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("login_refresh_token",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("login_refresh_token",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("login_refresh_token",
                  l != null ? l.longValue() : -1L));
         }
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Returns the time stored by setLockBlock, or 0 when the key is missing, including after
    * clearLockBlock.
    */
   public final long getLockBlockTime() {
      Long defaultValue = 0L;
      KClass type = Reflection.getOrCreateKotlinClass(Long.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      String s = null;
      Integer integer = null;
      Boolean b = null;
      Float f = null;
      Number value;
      if (isString) {
         value = (Long) (Object) getPrefs()
               .getString("lock_block_time", (Object) defaultValue instanceof String ? (String) (Object) defaultValue : s);
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Integer) {
            integer = (Integer) (Object) defaultValue;
         }
         value = (Long) (Object) Integer.valueOf(preferences.getInt("lock_block_time",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Boolean) {
            b = (Boolean) (Object) defaultValue;
         }
         value = (Long) (Object) Boolean.valueOf(preferences.getBoolean("lock_block_time",
               b != null ? b.booleanValue() : false));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         if ((Object) defaultValue instanceof Float) {
            f = (Float) (Object) defaultValue;
         }
         value = (Long) (Object) Float.valueOf(preferences.getFloat("lock_block_time",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         // Long and long share a KClass, so this getLong branch is the one that reads the value.
         value = getPrefs().getLong("lock_block_time", defaultValue != null ? defaultValue.longValue() : -1L);
      }

      Intrinsics.checkNotNull(value);
      return value.longValue();
   }

   /**
    * Writes 0 rather than removing the key. isBackgroundTimeOver treats a stored 0 as having no
    * start time and returns false.
    */
   public final void resetStartBackgroundTime() {
      this.putValue("start_background_time", 0L);
   }

   /**
    * Returns the string from setNoticePopupConfirm unparsed, or "" when none is stored.
    */
   public final String getNoticePopupConfirm() {
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("notice_popup_confirm", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("notice_popup_confirm",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("notice_popup_confirm",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("notice_popup_confirm",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("notice_popup_confirm",
                  l != null ? l.longValue() : -1L));
         }
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Returns the value stored by setDevicePushToken, or "" when none is stored.
    */
   public final String getDevicePushToken() {
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("device_push_token", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("device_push_token",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("device_push_token",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("device_push_token",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("device_push_token",
                  l != null ? l.longValue() : -1L));
         }
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Returns the token from setAccessToken, or "" after clearAccessTokens or clearUserData.
    */
   public final String getAccessToken() {
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("access_token", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("access_token",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("access_token",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("access_token",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("access_token",
                  l != null ? l.longValue() : -1L));
         }
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Returns the refresh token from setAccessToken, or "" once it has been removed.
    */
   public final String getAccessRefreshToken() {
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("access_refresh_token", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("access_refresh_token",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("access_refresh_token",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("access_refresh_token",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("access_refresh_token",
                  l != null ? l.longValue() : -1L));
         }
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Parses the JSON written by setRecentSearchTexts. Unlike the board and favorite lists, it has
    * no blank check: the missing-key default "" goes to Gson, which returns null for empty input,
    * and the empty fallback list is returned instead.
    */
   public final List getRecentSearchTexts() {
      // The fallback result, and also the source of the ArrayList class handed to Gson.
      List list = new ArrayList<>();
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      List parsed = null;
      String value;
      if (isString) {
         value = getPrefs().getString("recent_search_text", "");
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         Integer integer;
         if ((Object) "" instanceof Integer) {
            integer = (Integer) (Object) "";
         } else {
            integer = null;
         }
         value = (String) (Object) Integer.valueOf(preferences.getInt("recent_search_text",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         SharedPreferences preferences = getPrefs();
         Boolean b;
         if ((Object) "" instanceof Boolean) {
            b = (Boolean) (Object) "";
         } else {
            b = null;
         }
         value = (String) (Object) Boolean.valueOf(preferences.getBoolean("recent_search_text",
               b != null ? b.booleanValue() : false));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         Float f;
         if ((Object) "" instanceof Float) {
            f = (Float) (Object) "";
         } else {
            f = null;
         }
         value = (String) (Object) Float.valueOf(preferences.getFloat("recent_search_text",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         Long l;
         if ((Object) "" instanceof Long) {
            l = (Long) (Object) "";
         } else {
            l = null;
         }
         value = (String) (Object) Long.valueOf(preferences.getLong("recent_search_text",
               l != null ? l.longValue() : -1L));
      }

      // For a stored list such as ["a","b"], Gson builds an ArrayList of two Strings, and that
      // list is returned.
      if (value != null) {
         parsed = new Gson().fromJson(value, list.getClass());
      }

      // Null appears only when Gson produced no object, as with empty input; the empty list is
      // then returned.
      return parsed != null ? parsed : list;
   }

   /**
    * Parses the JSON number array written by addReportBoard. The TypeToken carries the Set<Long>
    * element type, so entries come back as Long values that addReportBoard's boxed ids can match.
    */
   public final Set getReportingBoardIds() {
      // Empty fallback returned when the key is missing, so callers get a set rather than null.
      Set set = new LinkedHashSet<>();
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      Set parsed = null;
      String value;
      if (isString) {
         value = getPrefs().getString("report_board_list", "");
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         Integer integer;
         if ((Object) "" instanceof Integer) {
            integer = (Integer) (Object) "";
         } else {
            integer = null;
         }
         value = (String) (Object) Integer.valueOf(preferences.getInt("report_board_list",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         SharedPreferences preferences = getPrefs();
         Boolean b;
         if ((Object) "" instanceof Boolean) {
            b = (Boolean) (Object) "";
         } else {
            b = null;
         }
         value = (String) (Object) Boolean.valueOf(preferences.getBoolean("report_board_list",
               b != null ? b.booleanValue() : false));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         Float f;
         if ((Object) "" instanceof Float) {
            f = (Float) (Object) "";
         } else {
            f = null;
         }
         value = (String) (Object) Float.valueOf(preferences.getFloat("report_board_list",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         Long l;
         if ((Object) "" instanceof Long) {
            l = (Long) (Object) "";
         } else {
            l = null;
         }
         value = (String) (Object) Long.valueOf(preferences.getLong("report_board_list",
               l != null ? l.longValue() : -1L));
      }

      if (value != null) {
         // The anonymous TypeToken subclass keeps the generic type at runtime, which the plain
         // Class overload used for the lists cannot.
         parsed = (Set) new Gson().fromJson(value, (new TypeToken<Set<Long>>() {
         }).getType());
      }

      // An absent key reads as "", which Gson turns into null, so this yields the empty
      // LinkedHashSet.
      return parsed != null ? parsed : set;
   }

   /**
    * Same parsing as getReportingBoardIds, for the ids written by addReportMeet under
    * "report_meet_list".
    */
   public final Set getReportingMeetIds() {
      Set set = new LinkedHashSet<>();
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      Set parsed = null;
      String value;
      if (isString) {
         value = getPrefs().getString("report_meet_list", "");
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         Integer integer;
         if ((Object) "" instanceof Integer) {
            integer = (Integer) (Object) "";
         } else {
            integer = null;
         }
         value = (String) (Object) Integer.valueOf(preferences.getInt("report_meet_list",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         SharedPreferences preferences = getPrefs();
         Boolean b;
         if ((Object) "" instanceof Boolean) {
            b = (Boolean) (Object) "";
         } else {
            b = null;
         }
         value = (String) (Object) Boolean.valueOf(preferences.getBoolean("report_meet_list",
               b != null ? b.booleanValue() : false));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         Float f;
         if ((Object) "" instanceof Float) {
            f = (Float) (Object) "";
         } else {
            f = null;
         }
         value = (String) (Object) Float.valueOf(preferences.getFloat("report_meet_list",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         Long l;
         if ((Object) "" instanceof Long) {
            l = (Long) (Object) "";
         } else {
            l = null;
         }
         value = (String) (Object) Long.valueOf(preferences.getLong("report_meet_list",
               l != null ? l.longValue() : -1L));
      }

      if (value != null) {
         // The Set<Long> TypeToken gives Long elements, so a stored [5,9] becomes a two-element
         // set of Longs.
         parsed = (Set) new Gson().fromJson(value, (new TypeToken<Set<Long>>() {
         }).getType());
      }

      // Falls back to the empty set when Gson returned null for the missing-key default.
      return parsed != null ? parsed : set;
   }

   /**
    * Stores the list as Gson JSON. This class has no reader for "block_list", and clearUserData
    * removes it.
    */
   public final void setBlockList(List blockList) {
      Intrinsics.checkNotNullParameter(blockList, "blockList");
      this.putValue("block_list", (new Gson()).toJson(blockList));
   }

   /**
    * Stores the given JSON text as is; getPeopleNearFilter returns it unchanged and clearUserData
    * removes it.
    */
   public final void setPeopleNearFilter(String jsonString) {
      Intrinsics.checkNotNullParameter(jsonString, "jsonString");
      this.putValue("people_near_filter", jsonString);
   }

   /**
    * Returns the stored filter text, or "" when none has been set, so callers parsing it need to
    * handle the empty case.
    */
   public final String getPeopleNearFilter() {
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("people_near_filter", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("people_near_filter",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("people_near_filter",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("people_near_filter",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("people_near_filter",
                  l != null ? l.longValue() : -1L));
         }
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Returns the email written by setUserContact, or "" when none is stored.
    */
   public final String getUserEmail() {
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("user_email", "");
      } else {
         boolean isInt = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class));
         Integer integer = null;
         Boolean b = null;
         Float f = null;
         Long l = null;
         if (isInt) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Integer) {
               integer = (Integer) (Object) "";
            }
            value = (String) (Object) Integer.valueOf(preferences.getInt("user_email",
                  integer != null ? integer.intValue() : -1));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Boolean) {
               b = (Boolean) (Object) "";
            }
            value = (String) (Object) Boolean.valueOf(preferences.getBoolean("user_email",
                  b != null ? b.booleanValue() : false));
         } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Float) {
               f = (Float) (Object) "";
            }
            value = (String) (Object) Float.valueOf(preferences.getFloat("user_email",
                  f != null ? f.floatValue() : -1.0F));
         } else {
            if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
               throw new UnsupportedOperationException("Not yet implemented");
            }
            SharedPreferences preferences = getPrefs();
            if ((Object) "" instanceof Long) {
               l = (Long) (Object) "";
            }
            value = (String) (Object) Long.valueOf(preferences.getLong("user_email",
                  l != null ? l.longValue() : -1L));
         }
      }

      Intrinsics.checkNotNull(value);
      return value;
   }

   /**
    * Parses the JSON written by setUserInfo. A missing or blank entry does not lead to null: a new
    * UserProfile is built from SisApp.Companion.getUserId() instead.
    */
   public final UserProfile getUserInfo() {
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      boolean isString = Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class));
      Boolean isNotBlank = null;
      String value;
      if (isString) {
         value = getPrefs().getString("user_info", "");
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         Integer integer;
         if ((Object) "" instanceof Integer) {
            integer = (Integer) (Object) "";
         } else {
            integer = null;
         }
         value = (String) (Object) Integer.valueOf(preferences.getInt("user_info",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         SharedPreferences preferences = getPrefs();
         Boolean b;
         if ((Object) "" instanceof Boolean) {
            b = (Boolean) (Object) "";
         } else {
            b = null;
         }
         value = (String) (Object) Boolean.valueOf(preferences.getBoolean("user_info",
               b != null ? b.booleanValue() : false));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         Float f;
         if ((Object) "" instanceof Float) {
            f = (Float) (Object) "";
         } else {
            f = null;
         }
         value = (String) (Object) Float.valueOf(preferences.getFloat("user_info",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         Long l;
         if ((Object) "" instanceof Long) {
            l = (Long) (Object) "";
         } else {
            l = null;
         }
         value = (String) (Object) Long.valueOf(preferences.getLong("user_info", l != null ? l.longValue() : -1L));
      }

      // Writes the raw stored JSON to the debug log under the AppPref tag before parsing.
      LogUtil.instance.logDebugWithTag("AppPref", "getUserInfo(), jsonUserData : " + value);
      if (value != null) {
         isNotBlank = !StringsKt.isBlank(value);
      }

      // For a missing key getString returns "", so isNotBlank is set to false and this check
      // passes.
      Intrinsics.checkNotNull(isNotBlank);
      UserProfile profile;
      if (isNotBlank) {
         // Gson fills the UserProfile from the stored fields, and malformed JSON makes it throw
         // JsonSyntaxException.
         Object parsed = new Gson().fromJson(value, UserProfile.class);
         Intrinsics.checkNotNullExpressionValue(parsed, "{\n            Gson().fro\u2026le::class.java)\n        }");
         profile = (UserProfile) parsed;
      } else {
         // Fallback for a missing or blank entry, such as after clearUserData removes "user_info".
         profile = new UserProfile(SisApp.Companion.getUserId());
      }

      return profile;
   }

   /**
    * Parses the JSON written by setUserCoverImages. A missing or blank entry gives new
    * CoverImages(null) instead of null.
    */
   public final CoverImages getUserCoverImages() {
      KClass type = Reflection.getOrCreateKotlinClass(String.class);
      String value;
      if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(String.class))) {
         value = getPrefs().getString("user_cover_image", "");
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(int.class))) {
         SharedPreferences preferences = getPrefs();
         Integer integer;
         if ((Object) "" instanceof Integer) {
            integer = (Integer) (Object) "";
         } else {
            integer = null;
         }
         value = (String) (Object) Integer.valueOf(preferences.getInt("user_cover_image",
               integer != null ? integer.intValue() : -1));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(boolean.class))) {
         SharedPreferences preferences = getPrefs();
         Boolean b;
         if ((Object) "" instanceof Boolean) {
            b = (Boolean) (Object) "";
         } else {
            b = null;
         }
         value = (String) (Object) Boolean.valueOf(preferences.getBoolean("user_cover_image",
               b != null ? b.booleanValue() : false));
      } else if (Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(float.class))) {
         SharedPreferences preferences = getPrefs();
         Float f;
         if ((Object) "" instanceof Float) {
            f = (Float) (Object) "";
         } else {
            f = null;
         }
         value = (String) (Object) Float.valueOf(preferences.getFloat("user_cover_image",
               f != null ? f.floatValue() : -1.0F));
      } else {
         if (!Intrinsics.areEqual(type, Reflection.getOrCreateKotlinClass(long.class))) {
            throw new UnsupportedOperationException("Not yet implemented");
         }
         SharedPreferences preferences = getPrefs();
         Long l;
         if ((Object) "" instanceof Long) {
            l = (Long) (Object) "";
         } else {
            l = null;
         }
         value = (String) (Object) Long.valueOf(preferences.getLong("user_cover_image",
               l != null ? l.longValue() : -1L));
      }

      // Logs the stored JSON under the AppPref tag before it is checked and parsed.
      LogUtil.instance.logDebugWithTag("AppPref", "getUserCoverImages(), jsonData : " + value);
      Boolean isNotBlank;
      if (value != null) {
         isNotBlank = !StringsKt.isBlank(value);
      } else {
         isNotBlank = null;
      }

      // A missing key yields "" rather than null from getString, so isNotBlank is false here, not
      // null.
      Intrinsics.checkNotNull(isNotBlank);
      CoverImages images;
      if (isNotBlank) {
         // Gson builds a CoverImages from the stored fields; malformed JSON throws
         // JsonSyntaxException.
         Object parsed = new Gson().fromJson(value, CoverImages.class);
         Intrinsics.checkNotNullExpressionValue(parsed, "{\n            Gson().fro\u2026es::class.java)\n        }");
         images = (CoverImages) parsed;
      } else {
         // Fallback after clearUserData or before any cover images are saved.
         images = new CoverImages(null);
      }

      return images;
   }

   static {
      // Runs when the class first loads. SisApp's context must already be available, or this
      // throws.
      SharedPreferences sharedPreferences = SisApp.Companion.getContext().getSharedPreferences("SisAppPref", Context.MODE_PRIVATE);
      // Throws if getSharedPreferences returned null, so prefs is never left null once
      // initialization completes.
      Intrinsics.checkNotNullExpressionValue(sharedPreferences, "SisApp.getContext().getS\u2026f\", Context.MODE_PRIVATE)");
      prefs = sharedPreferences;
   }

   /**
    * Private, so instance is the only object of this class, and empty, so creating it before prefs
    * is assigned does not matter.
    */
   private AppPref() {
   }
}
