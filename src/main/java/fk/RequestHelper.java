package fk;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON helpers for the queued upload tasks.
 */
public final class RequestHelper {
  private RequestHelper() {
  }

  /**
   * True when both are null, or both hold the same keys with equal values (key order does not
   * matter, array order does).
   */
  public static boolean areEqual(JSONObject a, JSONObject b) {
    if (a == null || b == null) {
      return a == b;
    }
    if (a.length() != b.length()) {
      return false;
    }
    Iterator<String> keys = a.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (!b.has(key) || !valuesEqual(a.opt(key), b.opt(key))) {
        return false;
      }
    }
    return true;
  }

  private static boolean valuesEqual(Object a, Object b) {
    if (a instanceof JSONObject && b instanceof JSONObject) {
      return areEqual((JSONObject) a, (JSONObject) b);
    }
    if (a instanceof JSONArray && b instanceof JSONArray) {
      JSONArray left = (JSONArray) a;
      JSONArray right = (JSONArray) b;
      if (left.length() != right.length()) {
        return false;
      }
      for (int i = 0; i < left.length(); i++) {
        if (!valuesEqual(left.opt(i), right.opt(i))) {
          return false;
        }
      }
      return true;
    }
    return a == null ? b == null : a.equals(b);
  }
}
